/*
 * Handles GCM intents handed over by GCMBroadcastReceiver, on the IntentService worker thread.
 * Each intent first reads AMPUSH_APP_ID from the bundled game.json asset; if that is missing or
 * empty, the wake lock is released and nothing else happens. Otherwise send-error and deleted
 * events become notifications that show the raw extras. A regular message is shown only when its
 * "recipient" extra equals the app ID, with the "msg" extra as its text. Each notification opens
 * the app's launch activity and reuses NOTIFICATION_ID, so it replaces the previous one.
 */
package com.dravaren.featurepack.ampush;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.dravaren.featurepack.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

/**
 * Receives GCM messages and shows them as notifications.
 */
public class GCMIntentService extends IntentService 
{
    /**
     * Assigned the most recent instance in onCreate; the shown code never clears it.
     */
    public static Service INJECT_SERVICE;
    /**
     * A single fixed ID means a new notification replaces the one already shown instead of
     * stacking.
     */
    public static final int NOTIFICATION_ID = 1;
    static final String TAG = "GCMIntentService";
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    public GCMIntentService() 
    {
        super("GCMIntentService");
    }
    
    /**
     * Re-reads and parses the whole asset on every call; lines are joined without newlines, which
     * JSON parsing tolerates. Any failure, such as a missing file, bad JSON or a missing key,
     * returns null.
     */
    private String resolveGameJsonKey(String key ) 
    {
        try 
        {        
            InputStream assets = getAssets().open("game.json");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader( assets, "UTF-8") );
            StringBuilder sb = new StringBuilder();
            String line;
            while( (line = bufferedReader.readLine()) != null) 
            {
                sb.append(line);
            }
            bufferedReader.close();
            JSONObject json = new JSONObject(sb.toString());
            // getString throws when the key is absent, which the catch below turns into null.
            return json.getString(key);
        }
        catch ( Exception ignore ) 
        {
        }
        return null;
    }    

    /**
     * Handles a received GCM message and shows it as a notification
     * if it is addressed to this app's AMPUSH_APP_ID.
     */
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        String amPushId = resolveGameJsonKey( "AMPUSH_APP_ID" );           
        // Both null and "" count as unset.
        if (amPushId==null || amPushId.length()==0) 
        {
            // No AMPUSH_APP_ID set. The wake lock is released all the same.
            GCMBroadcastReceiver.completeWakefulIntent(intent);
            return;
        }        

        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Empty extras produce no notification, but the wake lock is still released below.
        if ( !extras.isEmpty() ) 
        {  
            if ( GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals( messageType ) ) 
            {
                sendNotification("Send error: " + extras.toString());
            } 
            else if ( GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals( messageType ) ) 
            {
                sendNotification("Deleted messages on server: " + extras.toString());
            // If it's a regular GCM message, do some work.
            } 
            else if ( GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals( messageType ) ) 
            {
                String recipient = extras.getString("recipient");
                String message = extras.getString("msg");
                
                // Exact, case-sensitive match: recipient "abc" with app ID "abc" shows msg, while
                // "ABC" or a missing msg is silently dropped.
                if ( recipient!=null && message!=null &&                      
                     recipient.equals( amPushId ) )
                {
                    sendNotification( message );
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }
    @Override
    public void onCreate() 
    {
        super.onCreate();
        INJECT_SERVICE = this;
    }
    /*
     * Send the notification
    */
    private void sendNotification( String msg )
    {
        Intent startIntent = null;
        try
        {
            PackageManager manager = getPackageManager();
            // The launch intent for this package is what the notification opens when tapped.
            startIntent = manager.getLaunchIntentForPackage( getPackageName() );         
        }
        catch ( Exception e )
        {
             e.printStackTrace();                    
             return;
        }        
        mNotificationManager = ( NotificationManager ) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Request code 0 and no flags, so every notification shares one PendingIntent for the same
        // launch intent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, startIntent, 0);    
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        
        // BigTextStyle shows the full message when expanded, while setContentText gives the
        // collapsed single line.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
        .setSmallIcon( R.drawable.icon )
        .setContentTitle( getString( R.string.app_name ) )
        .setStyle(new NotificationCompat.BigTextStyle().bigText( msg ))
        .setContentText( msg )
        .setSound( sound );
        
        mBuilder.setContentIntent( contentIntent );        
        mNotificationManager.notify( NOTIFICATION_ID, mBuilder.build() );
    }    
    
}
