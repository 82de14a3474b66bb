package com.valtavo.app.Utility.keyguard;

import android.app.KeyguardManager;
import android.content.Context;

/**
 * Keeps the keyguard off while the app holds the lock.
 */
public class KeyguardWrapper {

    private final KeyguardManager.KeyguardLock keyguardLock;

    /**
     * Each wrapper makes its own KeyguardLock. reenableKeyguard undoes only a disable made through
     * that same lock.
     */
    private KeyguardWrapper(KeyguardManager keyguardManager) {
        keyguardLock = keyguardManager.newKeyguardLock("VPNKeyguard");
    }

    public static KeyguardWrapper getKeyguardManager(Context context) {
        return new KeyguardWrapper((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE));
    }

    /** Disables the keyguard. */
    public void lock() {
        keyguardLock.disableKeyguard();
    }

    /** Re-enables the keyguard. */
    public void unlock() {
        keyguardLock.reenableKeyguard();
    }
}
