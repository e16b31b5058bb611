package nl.obbetix.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import nl.obbetix.ShellA4.R;

/**
 * Pages come prebuilt in mediaViews, keyed by position. The media type names the tab titles: for
 * "documents" page 0 is the documents and page 1 the folders.
 */
public class MediaViewpagerAdapter extends PagerAdapter {

	private static final String TYPE_DOCUMENTS = "documents";

	private SparseArray<RelativeLayout> mediaViews;
	private Context context;
	private String mediaType;

	public MediaViewpagerAdapter(Context context, SparseArray<RelativeLayout> mediaViews, String mediaType) {
		this.mediaViews = mediaViews;
		this.context = context;
		this.mediaType = mediaType;
	}

	// Create the page for the given position.
	@Override
	public Object instantiateItem(View container, int position) {
		RelativeLayout page = mediaViews.get(position);
		// The pages outlive the pager of an earlier view of the same screen; take them out of it.
		if (page.getParent() != null) {
			((ViewGroup) page.getParent()).removeView(page);
		}
		((ViewPager) container).addView(page, 0);
		return page;
	}

	@Override
	public int getCount() {
		return mediaViews.size();
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView(mediaViews.get(position));
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		return view == obj;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		if (TYPE_DOCUMENTS.equals(mediaType)) {
			return position == 0 ? context.getString(R.string.media_tab_documents)
					: position == 1 ? context.getString(R.string.media_tab_folders) : "";
		}
		return "";
	}
}
