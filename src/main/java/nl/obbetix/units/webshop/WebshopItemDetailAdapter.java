/*
 * Shows a fixed set of prebuilt layouts as ViewPager pages and gives a sliding tab strip a styled
 * tab for each page. Pages are looked up in the SparseArray by position, and the layout itself is
 * returned as the page key. Because of that, isViewFromObject is an identity test, and destroyItem
 * only detaches a layout, which stays in the array so it can be added again later. Tab titles come
 * from the language model for the first two positions.
 */
package nl.obbetix.units.webshop;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.astuetz.PagerSlidingTabStrip;
import com.balysv.materialripple.MaterialRippleLayout;

import nl.obbetix.ShellA4.R;
import nl.obbetix.custom.UATextView;
import nl.obbetix.model.UALanguage;
import nl.obbetix.model.UAModel;

public class WebshopItemDetailAdapter extends PagerAdapter implements PagerSlidingTabStrip.CustomTabProvider {

    private static final String TAG = WebshopItemDetailAdapter.class.getName();
    /**
     * Positions are used as keys, so the keys need to run from 0 to size()-1; a missing key makes
     * get return null.
     */
    private SparseArray<RelativeLayout> detailViews;
    private UALanguage language;
    private Context context;

    public WebshopItemDetailAdapter(Context context, SparseArray<RelativeLayout> detailViews) {
        this.detailViews = detailViews;
        this.context = context;
        // Read once here, so later language changes do not reach titles of this adapter.
        this.language = UAModel.getInstance(context).getLanguage();
    }

    public RelativeLayout getItem(int position) {
        return detailViews.get(position);
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView(detailViews.get(position));
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Position 0 gives the details label, 1 the information label, and any other position an
        // empty title.
        return (position == 0 ? language.getString(UALanguage.UALang.catalog_order_label_details) :
                (position == 1 ? language.getString(UALanguage.UALang.catalog_order_label_information) : ""));
    }

    @Override
    public Object instantiateItem(View container, int position) {
        ((ViewPager) container).addView(detailViews.get(position), 0);
        return detailViews.get(position);
    }

    @Override
    public int getCount() {
        return detailViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view == obj;
    }

    @Override
    public View getCustomTabView(ViewGroup parent, int position) {
        // Inflated without attaching to parent; the tab strip adds the returned view itself.
        MaterialRippleLayout materialRippleLayout = (MaterialRippleLayout) LayoutInflater.from(context).inflate(R.layout.custom_tab, parent, false);
        UATextView txt = (UATextView) materialRippleLayout.findViewById(R.id.tabText);
        // The text colour is the colour scheme's header foreground, read on each tab creation.
        txt.setTextColor(UAModel.getInstance(context).getColorSchemeModel().getHeaderFGColour());
        txt.setText(getPageTitle(position));
        return materialRippleLayout;
    }
}
