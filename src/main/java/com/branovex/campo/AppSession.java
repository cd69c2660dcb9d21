/*
 * Whether this process holds an unlocked session. It starts locked; lock ends the session and drops
 * the stored token, so MainActivity asks for the login again.
 */
package com.branovex.campo;

import android.content.Context;

final class AppSession {
    static volatile boolean unlocked;

    static void lock(Context context) { unlocked = false; new Vault(context).put("token", ""); }

    private AppSession() {}
}
