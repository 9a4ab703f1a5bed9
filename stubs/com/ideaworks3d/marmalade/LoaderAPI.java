/*
 * Stand-in for Marmalade's loader API: tracing, settings (here Java system properties), the running
 * activity, the key listener stack and the device yield.
 */
package com.ideaworks3d.marmalade;

import android.util.Log;
import android.view.View;

import java.util.concurrent.ConcurrentLinkedDeque;

public class LoaderAPI {
    static final ConcurrentLinkedDeque<View.OnKeyListener> s_KeyListeners = new ConcurrentLinkedDeque<View.OnKeyListener>();

    public static void trace(String message) {
        Log.i("Marmalade", message);
    }

    public static int s3eConfigGet(String name, int defaultValue) {
        return Integer.getInteger(name, defaultValue);
    }

    public static LoaderActivity getActivity() {
        return LoaderActivity.m_Activity;
    }

    public static void pushKeyListener(View.OnKeyListener listener) {
        s_KeyListeners.push(listener);
    }

    public static void popKeyListener() {
        s_KeyListeners.pop();
    }

    public static void s3eDeviceYield(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
