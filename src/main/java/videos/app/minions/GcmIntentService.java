/*
 * Turns incoming push messages into status-bar notifications that open a video detail screen, a
 * store page or the main screen when tapped. onHandleIntent reads the message type and ignores
 * empty extras and unknown types. It hands the extras to sendNotification, which reads the
 * mensaje, destino, id_objeto and id_video keys. Ordinary messages are held back by about 25
 * seconds of logged waiting before they are posted. Every notification uses one id, so a newer one
 * replaces the one already shown.
 */
package videos.app.minions;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import videos.app.minions.view.DetailActivity;
import videos.app.minions.view.MainActivity;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a partial wake lock for
 * this service while the service does its work. When the service is finished, it
 * calls {@code completeWakefulIntent()} to release the wake lock.
 */
public class GcmIntentService extends IntentService {
    /**
     * Computed once when the class loads, from the clock taken modulo Integer.MAX_VALUE so it fits
     * an int; every notification in this process reuses it, so each new one replaces the previous
     * one.
     */
    public static final int NOTIFICATION_ID = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type; any other message type is ignored.
             **/
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // Send-error and deleted-message types go through the same notification path, so
                // they only show something when their extras carry a mensaje key.
                sendNotification(extras, 1);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification(extras, 2);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // This loop represents the service doing some work.
                for (int i = 0; i < 5; i++) {
                    Log.i("videosdeminions", "Working... " + (i + 1) + "/5 @ " + SystemClock.elapsedRealtime());
                    // Five sleeps of 5000 ms delay the notification by about 25 seconds; this runs
                    // on the IntentService worker thread, so the UI is not blocked, and an
                    // interrupt only cuts the current sleep short.
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                    }
                }
                Log.i("videosdeminions", "Completed work @ " + SystemClock.elapsedRealtime());
                // Post notification of received message.
                sendNotification(extras, 0);
                Log.i("videosdeminions", "Received: " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }


    /**
     * Picks the tap target from destino: "video" opens DetailActivity with the numeric object id
     * and id_video, "descarga" opens the store listing named by id_objeto, and no destino at all
     * opens MainActivity.
     */
    private void sendNotification(Bundle extras, int error) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        String mensaje = extras.getString("mensaje");
        if (mensaje != null) {
            // An empty text is shown as Error rather than as a blank notification.
            if (mensaje.equals(""))
                mensaje = "Error";
            String destino = extras.getString("destino");
            String strObjeto = extras.getString("id_objeto");
            String id_video = extras.getString("id_video");

            Log.e("destino", String.valueOf(destino));
            Log.e("strObjeto", String.valueOf(strObjeto));
            Log.e("id_video", String.valueOf(id_video));
            PendingIntent contentIntent = null;

            // A missing or non-numeric id_objeto leaves idObjeto at 0, so for example "abc" passes
            // id 0 to DetailActivity.
            int idObjeto = 0;
            try {
                idObjeto = Integer.parseInt(strObjeto);
            } catch (Exception exc) {
            }
            // A destino other than "video" or "descarga" leaves contentIntent null, and the
            // notification is then posted with no tap action.
            if (destino != null) {
                if (destino.equals("video")) {
                    Intent caller = new Intent(this, DetailActivity.class);
                    caller.putExtra("id", idObjeto);
                    caller.putExtra("id_video", id_video);
                    // Request code 0 with FLAG_UPDATE_CURRENT means a later pending intent for the
                    // same activity overwrites the extras of an earlier one, so an older
                    // notification would open the newest id.
                    contentIntent = PendingIntent.getActivity(this, 0, caller, PendingIntent.FLAG_UPDATE_CURRENT);
                } else if (destino.equals("descarga")) {
                    // Here id_objeto is taken as-is as the package name in the market URI, not as
                    // the number parsed above.
                    Uri uri = Uri.parse("market://details?id=" + strObjeto);
                    Intent caller = new Intent(Intent.ACTION_VIEW, uri);
                    contentIntent = PendingIntent.getActivity(this, 0, caller, PendingIntent.FLAG_UPDATE_CURRENT);
                }
            } else {
                Intent caller = new Intent(this, MainActivity.class);
                contentIntent = PendingIntent.getActivity(this, 0, caller, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // BigTextStyle lets long text expand when the notification is opened out, and
            // auto-cancel removes it once it is tapped.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentTitle(getString(R.string.app_name))
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(mensaje))
                            .setAutoCancel(true)
                            .setContentText(mensaje);

            mBuilder.setContentIntent(contentIntent);
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        } else
            Log.e("videosdeminions", "Error sending nofification");
    }
}
