package com.dravaren.spark.kernel;

import android.app.Activity;

/**
 * The Java half of the native Spark kernel in libTM2Activity: it hands the game activity's creation and each of its
 * lifecycle steps to the engine.
 */
public class Kernel
{
    private final Activity m_Activity;

    public Kernel(Activity activity)
    {
        m_Activity = activity;
        onCreate(m_Activity);
    }

    public void start()
    {
        onStart();
    }

    public void resume()
    {
        onResume();
    }

    public void pause()
    {
        onPause();
    }

    public void stop()
    {
        onStop();
    }

    public void destroy()
    {
        onDestroy();
    }

    // Native engine
    private native void onCreate(Activity activity);
    private native void onStart();
    private native void onResume();
    private native void onPause();
    private native void onStop();
    private native void onDestroy();
}
