// Stand-in for the support library's AlertDialog (c) and its builder (c.a): hands on to the framework AlertDialog.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

    protected c(Context context) {
        super(context);
    }

    /** The builder's parameters. */
    public static class Params {
        public Context a;
        /** Title. */
        public CharSequence f;
        /** Negative button text and listener. */
        public CharSequence k;
        public DialogInterface.OnClickListener l;
    }

    public static class a {

        public final Params a = new Params();
        private CharSequence message;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnCancelListener cancelListener;
        private View view;

        public a(Context context) {
            a.a = context;
        }

        /** Sets the message. */
        public a b(CharSequence message) {
            this.message = message;
            return this;
        }

        /** Sets the positive (OK) button. */
        public a a(DialogInterface.OnClickListener listener) {
            positiveText = a.a.getText(android.R.string.ok);
            positiveListener = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        /** Sets the content view. */
        public a a(View view) {
            this.view = view;
            return this;
        }

        /** Creates the dialog. */
        public c a() {
            final c dialog = new c(a.a);
            if (a.f != null) {
                dialog.setTitle(a.f);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (positiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
            }
            if (a.k != null) {
                dialog.setButton(BUTTON_NEGATIVE, a.k, a.l);
            }
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
