/*
 * Stand-in for Google Play services' GoogleCloudMessaging (play-services-gcm is not served), with
 * only what GcmIntentService calls. It is compiled into the app.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    public static GoogleCloudMessaging getInstance(Context context) {
        // Builds a new instance on every call, unlike Play services, which returns one shared
        // instance.
        return new GoogleCloudMessaging();
    }

    /** The type comes in the message's "message_type" extra; a plain message has none. */
    public String getMessageType(Intent intent) {
        String tipo = intent.getStringExtra("message_type");
        return tipo == null ? MESSAGE_TYPE_MESSAGE : tipo;
    }
}
