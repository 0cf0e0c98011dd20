/*
 * Tests GcmIntentService end to end under Robolectric. recibir builds a push intent, broadcasts it
 * so the receiver starts the service, then runs the service's handler itself and reads back the
 * notification. texto and alPulsar pull the text and the tap intent out of that notification, and
 * Lanzador reuses all three helpers. The tests cover the video path into DetailActivity and how
 * each destino, or an empty message, maps to a notification.
 */
package videos.app.minions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import videos.app.minions.view.DetailActivity;
import videos.app.minions.view.MainActivity;

/**
 * Push messages through GcmBroadcastReceiver as the manifest registers it.
 */
@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {
    /** A type that GcmIntentService posts at once, without the wait of a plain message. */
    private static final String SIN_ESPERA = "deleted_messages";

    /**
     * Sends the app the push message with these extras (name, value, ...) as GCM would, runs the
     * service that the receiver started and answers the notification that it posted, or null.
     */
    public static Notification recibir(String... extras) {
        Application app = RuntimeEnvironment.getApplication();
        // The action plus the package category lets the broadcast pass the receiver's intent
        // filter as a real push would.
        Intent mensaje = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        // Extras come as name and value pairs; an odd count makes extras[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2)
            mensaje.putExtra(extras[i], extras[i + 1]);
        app.sendOrderedBroadcast(mensaje, null);
        // Idling the main looper delivers the queued broadcast, so the receiver has called
        // startWakefulService before the next line looks for the service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent servicio = shadowOf(app).getNextStartedService();
        // Robolectric only records a started service, so the test builds it and calls
        // onHandleIntent itself.
        Robolectric.buildService(GcmIntentService.class, servicio).create().get().onHandleIntent(servicio);
        NotificationManager notificaciones = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are kept by id for the whole test. A call that posts nothing therefore
        // still sees an earlier call's notification, and gives null only when none was posted yet.
        return shadowOf(notificaciones).getNotification(GcmIntentService.NOTIFICATION_ID);
    }

    public static String texto(Notification notificacion) {
        return notificacion.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** The intent that a tap starts, or null where the notification has no tap action. */
    public static Intent alPulsar(Notification notificacion) {
        return notificacion.contentIntent == null ? null : shadowOf(notificacion.contentIntent).getSavedIntent();
    }

    @Test
    public void unMensajeDeVideoAbreDetailActivityQueMuestraElVideo() {
        Notification notificacion = recibir("mensaje", "Nuevo vídeo", "destino", "video", "id_objeto", "12", "id_video", "abc123");
        assertEquals("Nuevo vídeo", texto(notificacion));
        Intent pulsar = alPulsar(notificacion);
        assertEquals(DetailActivity.class.getName(), pulsar.getComponent().getClassName());
        // The test expects id_objeto, sent as text, to arrive as the int extra id.
        assertEquals(12, pulsar.getIntExtra("id", -1));

        DetailActivity detalle = Robolectric.buildActivity(DetailActivity.class, pulsar).setup().get();
        WebView video = (WebView) detalle.findViewById(R.id.video);
        assertEquals("http://www.youtube.com/embed/abc123", shadowOf(video).getLastLoadedUrl());
    }

    @Test
    public void cadaDestinoYMensajeDaSuNotificacion() {
        // A SIN_ESPERA message with no mensaje is expected to post no notification at all.
        assertNull(recibir("message_type", SIN_ESPERA, "destino", "video"));

        // destino descarga is expected to open a VIEW intent on the market URI for id_objeto.
        Intent pulsar = alPulsar(recibir("message_type", SIN_ESPERA, "mensaje", "Nueva app", "destino", "descarga", "id_objeto", "otra.app"));
        assertEquals(Intent.ACTION_VIEW, pulsar.getAction());
        assertEquals("market://details?id=otra.app", pulsar.getDataString());

        // An empty mensaje is expected to show Error and to open MainActivity.
        Notification notificacion = recibir("message_type", SIN_ESPERA, "mensaje", "");
        assertEquals("Error", texto(notificacion));
        assertEquals(MainActivity.class.getName(), alPulsar(notificacion).getComponent().getClassName());

        // A non-numeric id_objeto is expected to give id 0 rather than fail.
        pulsar = alPulsar(recibir("message_type", SIN_ESPERA, "mensaje", "Hola", "destino", "video", "id_objeto", "x1", "id_video", "v"));
        assertEquals(0, pulsar.getIntExtra("id", -1));
    }
}
