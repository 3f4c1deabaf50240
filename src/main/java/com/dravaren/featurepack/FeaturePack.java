/*
 * Creates the push feature and the store once from the game activity, then forwards the activity's
 * events to them. Activity results go only to the store, new intents only to push, and resume,
 * pause and destroy go to both, push first each time.
 */
package com.dravaren.featurepack;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dravaren.featurepack.ampush.AMPush;
import com.dravaren.sparkpromo.IStoreEventListener;
import com.dravaren.sparkpromo.google.store.GooglePlayStore;

/**
 * The Java features that the native engine calls: push and the store. It passes them the game activity's lifecycle.
 */
public class FeaturePack
{
    private final AMPush m_AMPush;
    private final IStoreEventListener m_Store;

    public FeaturePack(Activity activity, Bundle bundle)
    {
        // Both fields are final, so one FeaturePack serves a single activity for its whole life; a
        // new activity needs a new instance.
        m_AMPush = new AMPush(activity, bundle);
        m_Store = new GooglePlayStore(activity);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        m_Store.onActivityResult(requestCode, resultCode, data);
    }

    public void onNewIntent(Intent intent)
    {
        m_AMPush.onNewIntent(intent);
    }

    public void onSaveInstanceState(Bundle outState)
    {
    }

    public void start()
    {
    }

    public void resume()
    {
        m_AMPush.resume();
        m_Store.resume();
    }

    public void pause()
    {
        m_AMPush.pause();
        m_Store.pause();
    }

    public void stop()
    {
    }

    public void destroy()
    {
        m_AMPush.destroy();
        m_Store.destroy();
    }
}
