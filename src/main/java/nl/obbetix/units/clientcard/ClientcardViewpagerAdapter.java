/*
 * Serves pre-built page layouts to a ViewPager and supplies the tab views for a
 * PagerSlidingTabStrip. instantiateItem adds the stored layout for a position into the pager and
 * returns that same view as the page key, so isViewFromObject only needs an identity check. Tab
 * titles come from the language object fetched once in the constructor. getCustomTabView inflates
 * the tab layout, colors its text with the scheme's header foreground color and reuses
 * getPageTitle for the label.
 */
package nl.obbetix.units.clientcard;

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
import nl.obbetix.custom.UATextViewResize;
import nl.obbetix.model.UALanguage;
import nl.obbetix.model.UAModel;

public class ClientcardViewpagerAdapter extends PagerAdapter implements PagerSlidingTabStrip.CustomTabProvider {

	/**
	 * getCount uses size() while lookups use get(position), so pages are expected to be keyed 0
	 * through size-1 with no gaps.
	 */
	private SparseArray<RelativeLayout> detailViews;
	private Context context;
	private UALanguage language;
	
	public ClientcardViewpagerAdapter(Context context, SparseArray<RelativeLayout> detailViews) {
		this.detailViews = detailViews;
		this.context = context;
		
		// Read once, so titles follow the language that was active when the adapter was built.
		this.language = UAModel.getInstance(context).getLanguage();
	}
	
	public RelativeLayout getItem(int position) {
		return detailViews.get(position);
	}
	
	// Create the page for the given position.
	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager) container).addView(detailViews.get(position), 0);
		// The page view itself is the key object that isViewFromObject compares against.
		return detailViews.get(position);
	}
	
	// Return the number of views available.
	@Override
	public int getCount() {
		return detailViews.size();
	}
	
	/**
	 * Only detaches the view from the pager; the layout stays in detailViews, so a later
	 * instantiateItem re-adds the same instance.
	 */
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView(detailViews.get(position));

	}

	// Return true if the value returned from
	// instantiateItem(View, int) is the same
	// object as the view.
	@Override
	public boolean isViewFromObject(View view, Object obj) {
		return view == obj;
	}

	@Override
	public CharSequence getPageTitle(int position)
	{
		// Only positions 0 and 1 have titles; any other position gets an empty string.
		return position == 0 ? language.getString(UALanguage.UALang.clientcard_tab_myclientcard) : position == 1 ? language.getString(UALanguage.UALang.clientcard_tab_deals) : "";
	}

	@Override
	public View getCustomTabView(ViewGroup parent, int position)
	{
		// Inflated with attachToRoot false because the returned view is handed back to the tab
		// strip, which places it.
		MaterialRippleLayout materialRippleLayout = (MaterialRippleLayout) LayoutInflater.from(context).inflate(R.layout.custom_tab_clientcard, parent, false);
		
		UATextViewResize txt = (UATextViewResize) materialRippleLayout.findViewById(R.id.tabTextResize);
		txt.setTextColor(UAModel.getInstance(context).getColorSchemeModel().getHeaderFGColour());
		txt.setText(getPageTitle(position));
		
		return materialRippleLayout;
	}

}
