// Stand-in for the vivo ad SDK's runnable that logs what its body throws.
package com.vivo.mobilead.util.thread;

import com.vivo.mobilead.util.VADLog;

public abstract class SafeRunnable implements Runnable {
    @Override
    public final void run() {
        try {
            safelyRun();
        } catch (Throwable t) {
            VADLog.print(t);
        }
    }

    public abstract void safelyRun();
}
