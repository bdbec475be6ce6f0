/*
 * Stand-in for androidx.appcompat's ActionBar, which no registry here serves: only the members
 * that the app calls, handed on to the framework's android.app.ActionBar.
 */
package androidx.appcompat.app;

public class ActionBar {

    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void hide() {
        actionBar.hide();
    }
}
