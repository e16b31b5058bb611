/*
 * Stand-in for uk.me.lewisdeane.ldialogs.BaseDialog (L Dialogs, not served by a registry). Only
 * what the app uses: the Dialog base of CustomDialog and its Alignment enum.
 */
package uk.me.lewisdeane.ldialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;

public class BaseDialog extends Dialog {

    public enum Alignment {
        LEFT(Gravity.LEFT);

        private final int gravity;

        Alignment(int gravity) {
            this.gravity = gravity;
        }

        int getGravity() {
            return gravity;
        }
    }

    public BaseDialog(Context context) {
        super(context);
    }
}
