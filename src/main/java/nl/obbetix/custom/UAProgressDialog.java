package nl.obbetix.custom;

import android.app.ProgressDialog;
import android.content.Context;

import nl.obbetix.ShellA4.R;

/**
 * Makes the loading dialog of the unit screens. init keeps the context and message; each show()
 * opens a new spinning, non-cancelable ProgressDialog.
 */
public class UAProgressDialog {

    private final Context context;
    private final String message;

    private UAProgressDialog(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    /**
     * A null message shows the general_loading text.
     */
    public static UAProgressDialog init(Context context, String message) {
        return new UAProgressDialog(context, message);
    }

    public ProgressDialog show() {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setMessage(message != null ? message
                : context.getResources().getString(R.string.general_loading) + "...");
        dialog.show();
        return dialog;
    }
}
