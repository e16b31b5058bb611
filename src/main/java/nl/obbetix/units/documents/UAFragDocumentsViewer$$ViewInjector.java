/*
 * Binds the viewer fragment's PDF view by id into the target's pdfView field, failing when the id
 * is absent, and reset clears that field again.
 */
package nl.obbetix.units.documents;

import android.view.View;

import butterknife.ButterKnife;

import com.joanzapata.pdfview.PDFView;

import nl.obbetix.ShellA4.R;

public class UAFragDocumentsViewer$$ViewInjector<T extends UAFragDocumentsViewer>
		implements ButterKnife.Injector<T> {

	@Override public void inject(final ButterKnife.Finder finder, final T target,
			Object source) {
		View view;
		view = finder.findRequiredView(source, R.id.pdfview, "field 'pdfView'");
		target.pdfView = finder.castView(view, R.id.pdfview, "field 'pdfView'");
	}

	@Override public void reset(T target) {
		target.pdfView = null;
	}

}
