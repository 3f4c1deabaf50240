package com.dravaren.sparkpromo;

import android.content.Intent;

/**
 * The activity events that a store takes.
 */
public interface IStoreEventListener
{
    void destroy();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void pause();

    void resume();
}
