/*
 * Checks for Google Play services once at construction, then gets a GCM registration ID and hands
 * it to native code through setRegistrationId. The ID is cached in private SharedPreferences
 * together with the app's version code, and getRegistrationId returns the cached ID only while
 * that stored version matches the current one. requestRegistrationId registers in the background
 * through an AsyncTask and stores the result. It then passes the ID, or "" on failure, back to
 * native code. The resume, pause, destroy and onNewIntent hooks do nothing.
 */
package com.dravaren.featurepack.ampush;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class AMPush 
{ 
    /**
     * Fixed at construction; when false, getRegistrationId returns "" and requestRegistrationId
     * logs and returns without registering.
     */
    private     final boolean     m_HaveGoogleServices;
    private     static final String TAG = "AMPush";
    private     final Activity      m_Activity;  
    
    /**
     * Set before a background registration starts and cleared when it ends or fails to start;
     * while true, further requestRegistrationId calls are skipped.
     */
    private boolean m_RequestInProgress = false;
    
    public AMPush( Activity inActivity, Bundle bundle )
    {
        m_Activity = inActivity;
        
        // Runs once, so an error dialog may appear during construction, and a later fix by the
        // user does not change this instance's result.
        m_HaveGoogleServices = checkPlayServices();        
    }    

    public void resume() 
    {
        
    }

    public void pause()
    {
        
    }

    public void destroy()
    {
        
    }

    public void onNewIntent( Intent intent )
    {
        
    }    

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private boolean checkPlayServices() 
    {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(m_Activity);
        // Any non-success code gives false; a recoverable error also shows the Play services
        // dialog, but the answer stays false for this object.
        if (resultCode != ConnectionResult.SUCCESS) 
        {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) 
            {
                GooglePlayServicesUtil.getErrorDialog(resultCode, m_Activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } 
            else 
            {
                Log.i(TAG, "This device is not supported.");            
            }
            return false;
        }
        return true;
    }    

    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * @return Application's version code from the {@code PackageManager}.
    */
    private static int getAppVersion(Context context) 
    {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } 
        catch (PackageManager.NameNotFoundException e) 
        {
            // Wraps the checked exception; neither getRegistrationId nor storeRegistrationId
            // catches it.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }   
    
    public String getRegistrationId()
    {        
        return m_HaveGoogleServices ? getRegistrationId(m_Activity) : "";
    }    
    
    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId(Context context)
    {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if ( registrationId.isEmpty() ) 
        {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        
        // Example: ID saved under version 3, app now at 4, so "" is returned; the old ID stays in
        // the preferences until a new registration overwrites it.
        if (registeredVersion != currentVersion) 
        {
            Log.i(TAG, "App version changed.");
            return "";
        }        
        
        return registrationId;
    }   
    
    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences(Context context) 
    {
        // Always uses m_Activity, whatever context is passed, with a file named after this class.
        return m_Activity.getSharedPreferences( AMPush.class.getSimpleName(), Context.MODE_PRIVATE);
    }   
    
    /**
     * Implemented in native code; receives the new ID, or "" when registration failed.
     */
    public native void setRegistrationId(String registrationId);

    public void requestRegistrationId( final String senderId )
    {
        // A request already running or missing Play services both end the call here, so there is
        // no queueing and no callback to native code.
        if ( m_RequestInProgress || !m_HaveGoogleServices )
        {
            if ( !m_HaveGoogleServices ) Log.e(TAG, "Error: GoogleServices not available in requestRegistrationId" ); 
            Log.e(TAG, "Info: Skipping requestRegistrationId " );
            return; 
        }

        m_RequestInProgress = true;

        // The AsyncTask is created and executed on the UI thread, so onPostExecute also runs
        // there.
        m_Activity.runOnUiThread( new Runnable(){

            @Override
            public void run() 
            {
                try
                {
                    new AsyncTask<Void, Void, String>(){

                        @Override
                        protected String doInBackground(Void... params) 
                        {
                            String msg = "";
                            try 
                            {
                                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance( m_Activity );
                                // register blocks on the network, which is why it runs in
                                // doInBackground rather than on the UI thread.
                                msg = gcm.register( senderId );
                                // A failure while storing is caught below as well and resets msg
                                // to "", even if register itself succeeded.
                                storeRegistrationId( m_Activity, msg );
                            } 
                            catch ( Exception ex ) 
                            {
                                msg = "";
                                Log.e( TAG, "Error: " + ex.getMessage() );                            
                            }
                            finally
                            {
                                // Cleared in finally so that any outcome allows a new request;
                                // this happens before onPostExecute delivers the ID.
                                m_RequestInProgress = false;
                            }

                            return msg;
                        }
                        @Override
                        protected void onPostExecute(  String nativeRegistrationId  ) 
                        {
                            setRegistrationId( nativeRegistrationId );
                        }
                    }.execute( null, null, null );
                }
                catch( Throwable exception )
                {
                    // Covers failures in creating or starting the task; native code still gets ""
                    // and the flag is reset, so a later request can run.
                    Log.e(TAG, "Error: " + exception.getMessage() );
                    setRegistrationId( "" );
                    m_RequestInProgress = false;
                }
            }

        });
    }      

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private void storeRegistrationId(Context context, String regId) 
    {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously, which here happens on the background thread.
        editor.commit();
    }           
    
}
