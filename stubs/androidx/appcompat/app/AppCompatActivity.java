/*
 * Stand-in for androidx.appcompat's AppCompatActivity, which no registry here serves: only the
 * members that the app calls, handed on to the framework's android.app.Activity.
 */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    /**
     * The framework's action bar, or null when the window has none.
     */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        return actionBar == null ? null : new ActionBar(actionBar);
    }
}
