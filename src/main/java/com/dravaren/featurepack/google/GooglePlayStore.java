/*
 * Bridges in-app billing between the BillingController library and native code. The constructor
 * records this object as the static instance, configures BillingController with a salt and a
 * public key, and registers as its observer until destroy unregisters it. purchase,
 * checkServiceStatus, isPurchased and restorePurchases forward to BillingController. The library's
 * answers come back through the on* overrides, which pass tokens, product IDs and response-code
 * ordinals to native notify methods. restorePurchases skips the library call when transactions are
 * already restored and reports completion from a background task instead.
 */
package com.dravaren.featurepack.google;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.dravaren.security.Security;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.Token;
import net.robotmedia.billing.helper.AbstractBillingObserver;

import org.json.JSONObject;

public class GooglePlayStore extends AbstractBillingObserver
{
    private final Activity        m_Activity;
    final private String TAG = "GooglePlayStore"; 
    /**
     * Static and overwritten by every construction; a previous instance is only logged, not
     * unregistered.
     */
    private static GooglePlayStore m_Instance = null; 

    public GooglePlayStore( final Activity inActivity )
    {
        super( inActivity );

        m_Activity = inActivity;

        if ( m_Instance != null )
        {
            Log.e( TAG, "Instance o purchase observer already exists!" );
        }
        m_Instance = this;
        // Configuration is global to BillingController, so a second instance replaces the first
        // one's settings.
        BillingController.setDebug( false );
        BillingController.setConfiguration( new BillingController.IConfiguration()
        {

            @Override
            public byte[] getObfuscationSalt()
            {
                return Security.getSalt();
            }

            @Override
            public String getPublicKey()
            {
                // Lookup order: the RSA_KEY field of the app's STORE_CONFIG metadata, then the key
                // built into Security.
                String key = null;
                try
                {
                    // Prefer the RSA key from the STORE_CONFIG metadata,
                    // fall back to the built-in key otherwise.
                    Bundle bundle = inActivity.getPackageManager()
                            .getApplicationInfo( 
                                    inActivity.getPackageName(), 
                                    PackageManager.GET_META_DATA).metaData;

                    if ( bundle != null )
                    {
                        // The metadata name is the package name plus ".STORE_CONFIG", e.g.
                        // "a.b.STORE_CONFIG" for package "a.b", and its value must be a JSON
                        // object string.
                        Object rawConfig = bundle.get(inActivity.getPackageName() + ".STORE_CONFIG");
                        if ( rawConfig != null )
                        {
                            JSONObject jsonConfig     = new JSONObject( rawConfig.toString() );
                            key = jsonConfig.getString( "RSA_KEY" );
                            if ( key != null )
                            {
                                return key;
                            }                             
                        }
                    }
                }
                catch (Throwable astException)
                {
                }

                key = Security.getEncodedPublicKey();
                return key;
            }

        });
        // Registered last, after configuration; it stays registered until destroy.
        BillingController.registerObserver( this );
    }

    public Token purchase( String productId )
    {
        // The returned Token identifies the request; its outcome arrives later through one of the
        // onPurchase callbacks.
        return BillingController.requestPurchase( m_Activity, productId );
    }

    public void checkServiceStatus()
    {
        // The answer arrives asynchronously through onBillingChecked.
        BillingController.checkBillingSupported( m_Activity );
    }

    public boolean isPurchased( String itemId )
    {
        return BillingController.isPurchased( m_Activity, itemId );
    }

    public void destroy()
    {
        BillingController.unregisterObserver( this );
    }

    public Token restorePurchases() 
    {
        Token token;
        // When transactions are already restored, no library request is made; a new Token is built
        // and completion is reported from an AsyncTask, so the native callback runs on a
        // background thread.
        if ( isTransactionsRestored() )
        {
           token = new Token( this.m_Activity );
           // A final copy is needed for the anonymous task to capture it.
           final Token t = token;
           new AsyncTask< Void, Void, Void >()
           {
               @Override
               protected Void doInBackground( Void... var ) 
               {
                   onRestorePurchaseCompleted( t );
                   return null;
               }
           }.execute();            
        }
        else
        {
            // Otherwise the library performs the restore and answers through
            // onRestorePurchaseCompleted or onRestorePurchaseFailed.
            token = BillingController.restoreTransactions( m_Activity );  
        }
        return token;
    }

    @Override
    public void onBillingChecked( boolean supported )
    {
        if ( supported )
        {
            notifyServiceReady();
        }
        else
        {
            notifyServiceNotSupported();
        }
    }

    /**
     * Subscription support results are ignored; nothing reaches native code.
     */
    @Override
    public void onSubscriptionChecked( boolean supported )
    {

    }

    @Override
    public void onPurchaseCancelled( Token token, String productId )
    {
        notifyPurchaseCancelled( token, productId );
    }

    @Override
    public void onPurchaseFailed( Token token, String productId, BillingRequest.ResponseCode responseCode )
    {
        // Only the enum ordinal crosses to native code, so native code must follow ResponseCode's
        // declaration order; e.g. the third constant arrives as 2.
        notifyPurchaseFailed( token, productId, responseCode.ordinal() );
    }

    @Override
    public void onPurchaseRefunded( Token token, String productId )
    {
        notifyPurchaseRefunded( token, productId );
    }

    @Override
    public void onPurchaseRejected( Token token, String productId )
    {
        notifyPurchaseRejected( token, productId );
    }

    @Override
    public void onPurchaseSucceeded( Token token, String productId )
    {
        notifyPurchaseSucceeded( token, productId );
    }

    @Override
    public void onRestorePurchaseCompleted( Token token )
    {
        // The base observer's handler runs before native code is notified.
        super.onRestorePurchaseCompleted( token );
        notifyRestorePurchaseCompleted( token );
    }

    @Override
    public void onRestorePurchaseFailed( Token token, BillingRequest.ResponseCode responseCode )
    {
        super.onRestorePurchaseFailed( token, responseCode );
        notifyRestorePurchaseFailed( token, responseCode.ordinal() );
    }

    /**
     * The notify methods are implemented in native code and called from the library callbacks
     * above.
     */
    private native void notifyServiceReady(); // no error code

    private native void notifyServiceNotSupported(); // no error code

    private native void notifyPurchaseCancelled( Token token, String productId );

    private native void notifyPurchaseRejected( Token token, String productId );

    private native void notifyPurchaseFailed( Token token, String productId, int responseCode );

    private native void notifyPurchaseRefunded( Token token, String productId );

    private native void notifyPurchaseSucceeded( Token token, String productId );

    private native void notifyRestorePurchaseCompleted( Token token );

    private native void notifyRestorePurchaseFailed( Token token, int responseCode );
}
