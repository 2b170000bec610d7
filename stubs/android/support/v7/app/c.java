/*
 * Stand-in for the support library's activity base class, which the app calls under its minified
 * name c. It hands everything on to the framework's Activity.
 */
package android.support.v7.app;

import android.app.Activity;

public class c extends Activity
{
}
