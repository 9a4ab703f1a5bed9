/*
 * Stand-in for Marmalade's loader activity (the engine that runs the native app is not rebuilt here):
 * it keeps the running activity in m_Activity, runs code on the UI thread, and hands key events to the
 * listener on top of LoaderAPI's stack first.
 */
package com.ideaworks3d.marmalade;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

public class LoaderActivity extends Activity {
    public static LoaderActivity m_Activity;
    private final LoaderThread m_LoaderThread = new LoaderThread();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_Activity = this;
    }

    public LoaderThread LoaderThread() {
        return m_LoaderThread;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        View.OnKeyListener listener = LoaderAPI.s_KeyListeners.peek();
        if (listener != null && listener.onKey(getWindow().getDecorView(), event.getKeyCode(), event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
