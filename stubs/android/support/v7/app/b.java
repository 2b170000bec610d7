/*
 * Stand-in for the support library's alert dialog, which the app calls under its minified names:
 * b is the dialog, b.a its builder. It hands on to the framework's AlertDialog.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class b extends AlertDialog
{
    protected b(Context context)
    {
        super(context);
    }

    /** The dialog's message. */
    public void a(CharSequence message)
    {
        setMessage(message);
    }

    /** A button: which one (BUTTON_POSITIVE and the like), its text and what a click does. */
    public void a(int whichButton, CharSequence text, DialogInterface.OnClickListener listener)
    {
        setButton(whichButton, text, listener);
    }

    /** The builder. */
    public static class a
    {
        private final Context context;

        public a(Context context)
        {
            this.context = context;
        }

        /** Creates the dialog. */
        public b b()
        {
            return new b(context);
        }
    }
}
