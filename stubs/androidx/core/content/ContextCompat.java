/*
 * Stand-in for androidx.core's ContextCompat, which no registry here serves: only the members
 * that the app calls, handed on to the framework's android.content.Context.
 */
package androidx.core.content;

import android.content.Context;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
