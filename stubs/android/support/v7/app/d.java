// Stand-in for the Android support library's AlertDialog (shrunk name d) and its Builder (d.a): a
// framework android.app.AlertDialog with title, message, icon, up to three buttons (a click calls
// the listener with BUTTON_POSITIVE/NEGATIVE/NEUTRAL, then dismisses) and an optional layout
// inflated as its content.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;

public class d extends android.app.AlertDialog {

    protected d(Context context) {
        super(context);
    }

    public static class a {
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

        public a(Context context) {
            this.context = context;
        }

        /** setTitle */
        public a a(CharSequence title) {
            this.title = title;
            return this;
        }

        /** setMessage */
        public a b(CharSequence message) {
            this.message = message;
            return this;
        }

        /** setIcon */
        public a a(int iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        /** setCancelable */
        public a a(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** setPositiveButton */
        public a a(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(0, text, listener);
        }

        /** setNegativeButton */
        public a b(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(1, text, listener);
        }

        /** setNeutralButton */
        public a c(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(2, text, listener);
        }

        /** setView(layout) */
        public a b(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        private a button(int index, CharSequence text, DialogInterface.OnClickListener listener) {
            buttonTexts[index] = text;
            buttonListeners[index] = listener;
            return this;
        }

        d newDialog(Context context) {
            return new d(context);
        }

        /** create */
        public d b() {
            d dialog = newDialog(context);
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
                dialog.setView(LayoutInflater.from(dialog.getContext()).inflate(layoutRes, null));
            }
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(cancelable);
            return dialog;
        }
    }
}
