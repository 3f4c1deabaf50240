/*
 * Stand-in for Google Cloud Messaging (com.google.android.gms.gcm): play-services-gcm is not served and its server
 * can't be had. A registration id is computed from the sender id, the package and the device.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private final Context m_Context;

    private GoogleCloudMessaging(Context context) {
        m_Context = context.getApplicationContext();
    }

    /**
     * A new object each call; Play services returns one shared instance.
     */
    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty())
            throw new IOException("INVALID_SENDER");

        // Unlike Play services, no server is asked: the id hashes sender ids, package and
        // ANDROID_ID, so it repeats.
        String device = Settings.Secure.getString(m_Context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String registration = String.join(",", senderIds) + "|" + m_Context.getPackageName() + "|" + device;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(registration.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * The message's message_type, MESSAGE_TYPE_MESSAGE when it has none.
     */
    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}
