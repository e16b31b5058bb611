/*
 * Binds the folder fragment's views from a root. It finds the grid, the empty-items label and the
 * processing overlay by id, stores them in the target's fields, and routes grid item taps to the
 * target's onItemClick. reset clears the same three fields so the target keeps no views once they
 * are released.
 */
package nl.obbetix.units.documents;

import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import butterknife.ButterKnife;

import nl.obbetix.ShellA4.R;
import nl.obbetix.custom.UATextView;

public class UAFragDocumentsFolderItems$$ViewInjector<T extends UAFragDocumentsFolderItems>
		implements ButterKnife.Injector<T> {

	@Override public void inject(final ButterKnife.Finder finder, final T target,
			Object source) {
		View view;
		view = finder.findRequiredView(source, R.id.media_gridview,
				"field 'folderGrid' and method 'onItemClick'");
		target.folderGrid = finder.castView(view, R.id.media_gridview,
				"field 'folderGrid'");
		((AdapterView<?>) view)
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override public void onItemClick(AdapterView<?> p0,
							View p1, int p2, long p3) {
						// Only the position is passed on; the parent, row view and id are dropped.
						target.onItemClick(p2);
					}
				});
		view = finder.findRequiredView(source, R.id.media_no_items_label,
				"field 'noItemsText'");
		target.noItemsText = finder.castView(view, R.id.media_no_items_label,
				"field 'noItemsText'");
		view = finder.findRequiredView(source, R.id.processing_overlay,
				"field 'processingOverlay'");
		target.processingOverlay = view;
	}

	@Override public void reset(T target) {
		target.folderGrid = null;
		target.noItemsText = null;
		target.processingOverlay = null;
	}

}
