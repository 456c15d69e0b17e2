// Stand-in for the Android support library's AlertDialog and its Builder: a framework
// android.app.AlertDialog with title, message, icon, up to three buttons (a click calls the
// listener with BUTTON_POSITIVE/NEGATIVE/NEUTRAL, then dismisses) and an optional layout inflated
// as its content.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;

/**
 * Unlike the library class, which is an AppCompat dialog with its own styling, this is the
 * framework AlertDialog.
 */
public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private static final int[] BUTTONS = {
                DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};

        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private int iconRes;
        private int layoutRes;
        private boolean cancelable = true;
        private final CharSequence[] buttonTexts = new CharSequence[3];
        private final DialogInterface.OnClickListener[] buttonListeners = new DialogInterface.OnClickListener[3];

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setIcon(int iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(0, text, listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(1, text, listener);
        }

        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(2, text, listener);
        }

        public Builder setView(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        private Builder button(int index, CharSequence text, DialogInterface.OnClickListener listener) {
            buttonTexts[index] = text;
            buttonListeners[index] = listener;
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(context);
            if (title != null) {
                dialog.setTitle(title);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (iconRes != 0) {
                dialog.setIcon(iconRes);
            }
            for (int k = 0; k < 3; k++) {
                if (buttonTexts[k] != null) {
                    dialog.setButton(BUTTONS[k], buttonTexts[k], buttonListeners[k]);
                }
            }
            if (layoutRes != 0) {
                // A null parent drops the root's layout attributes; the library inflates the
                // layout into its custom panel, so they apply there.
                dialog.setView(LayoutInflater.from(dialog.getContext()).inflate(layoutRes, null));
            }
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(cancelable);
            return dialog;
        }
    }
}
