/*
 * Static entry point that passes each runnable to ThreadUtils.runOnExecutor.
 */
package com.gardalor.WebRTCModule;

public final class GdWebRTCExecutor {
    private GdWebRTCExecutor() {}

    public static void run(Runnable runnable) {
        ThreadUtils.runOnExecutor(runnable);
    }
}
