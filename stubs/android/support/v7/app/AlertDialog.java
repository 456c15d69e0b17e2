// Stand-in for the Android support library's AlertDialog and AlertDialog.Builder under their real
// names: the same dialog and builder as the shrunk d / d.a, with the chains returning
// AlertDialog.Builder and b()/create() returning AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

public class AlertDialog extends d {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder extends d.a {

        public Builder(Context context) {
            super(context);
        }

        @Override
        d newDialog(Context context) {
            return new AlertDialog(context);
        }

        @Override
        public Builder a(CharSequence title) {
            super.a(title);
            return this;
        }

        @Override
        public Builder b(CharSequence message) {
            super.b(message);
            return this;
        }

        @Override
        public Builder a(int iconRes) {
            super.a(iconRes);
            return this;
        }

        @Override
        public Builder a(boolean cancelable) {
            super.a(cancelable);
            return this;
        }

        @Override
        public Builder a(CharSequence text, DialogInterface.OnClickListener listener) {
            super.a(text, listener);
            return this;
        }

        @Override
        public Builder b(CharSequence text, DialogInterface.OnClickListener listener) {
            super.b(text, listener);
            return this;
        }

        @Override
        public Builder c(CharSequence text, DialogInterface.OnClickListener listener) {
            super.c(text, listener);
            return this;
        }

        @Override
        public Builder b(int layoutRes) {
            super.b(layoutRes);
            return this;
        }

        @Override
        public AlertDialog b() {
            return (AlertDialog) super.b();
        }

        public Builder setTitle(CharSequence title) {
            return a(title);
        }

        public Builder setMessage(CharSequence message) {
            return b(message);
        }

        public Builder setIcon(int iconRes) {
            return a(iconRes);
        }

        public Builder setCancelable(boolean cancelable) {
            return a(cancelable);
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return a(text, listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return b(text, listener);
        }

        public AlertDialog create() {
            return b();
        }
    }
}
