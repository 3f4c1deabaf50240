/*
 * Hosts the native game in a NativeActivity: the static block loads the native libraries once,
 * before any instance exists, and the lifecycle callbacks forward to a Kernel and a FeaturePack
 * built in onCreate. Start and resume reach the Kernel before the FeaturePack, while stop and
 * destroy reverse that order. Both fields are null until onCreate runs, so every forwarding
 * callback relies on it having run first.
 */
package com.dravaren.timemysteries2.gp.free;

import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import java.lang.reflect.Method;

import com.dravaren.featurepack.FeaturePack;
import com.dravaren.spark.kernel.Kernel;

public class TM2Activity extends NativeActivity
{
	static
	{
		System.out.println("Loading Spark CE libraries...");
		
		// The activity's own library loads last, after the four listed before it; a missing
		// library makes class initialisation fail.
		System.loadLibrary("ogg");
		System.loadLibrary("openal");
		System.loadLibrary("theora");
		System.loadLibrary("tremor");
		System.loadLibrary("TM2Activity");
		
		System.out.println("Spark CE libraries loaded.");
	}
	
	private FeaturePack m_FeaturePack = null;
	private Kernel m_Kernel = null;
	
	
	/**
	 * Looks up getBaseContext by reflection and returns that context's resources; if the lookup or
	 * call throws, it prints the stack trace and falls back to the superclass resources.
	 */
	public Resources getResources()
	{
		Resources out = null;
		try
		{
			Method method = getClass().getMethod("getBaseContext");
			Context context = (Context)method.invoke(this);

			out = context.getResources();
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
			out = super.getResources();
		}
		
		return out;
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		m_FeaturePack.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Empty body, so the back button never finishes the activity.
	 */
	@Override
    public void onBackPressed()
	{
	}

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_Kernel = new Kernel(this);
		m_FeaturePack = new FeaturePack(this, savedInstanceState);
	}

	
	protected void onDestroy()
	{
		m_FeaturePack.destroy();
		m_Kernel.destroy();
		super.onDestroy();
	}
	

	protected void onNewIntent(Intent newIntent)
	{
		super.onNewIntent(newIntent);
		m_FeaturePack.onNewIntent(newIntent);
	}

	
	protected void onPause()
	{
		super.onPause();
		m_Kernel.pause();
		m_FeaturePack.pause();
	}
	

	protected void onResume()
	{
		super.onResume();
		m_Kernel.resume();
		m_FeaturePack.resume();
	}
	
	
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		m_FeaturePack.onSaveInstanceState(outState);
	}

	
	protected void onStart()
	{
		super.onStart();
		m_Kernel.start();
		m_FeaturePack.start();
	}
	

	protected void onStop()
	{
		super.onStop();
		m_FeaturePack.stop();
		m_Kernel.stop();
	}
}
