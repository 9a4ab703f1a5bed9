/*
 * Stand-in for Marmalade's loader thread: runOnOSThread runs a task on the UI thread and returns once it
 * has run (at once when called there).
 */
package com.ideaworks3d.marmalade;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.FutureTask;

public class LoaderThread {
    public void runOnOSThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
            return;
        }
        FutureTask<Void> task = new FutureTask<Void>(r, null);
        new Handler(Looper.getMainLooper()).post(task);
        try {
            task.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
