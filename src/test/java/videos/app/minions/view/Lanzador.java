/*
 * Runs as a single Robolectric test whose only output is System.out. With the mensaje property it
 * delegates to GcmIntentServiceTest's helpers and returns. Otherwise it drives MainActivity, waits
 * with MainActivityTest.esperar, walks each list's laid-out rows and draws the window into a PNG.
 * It asserts nothing beyond esperar's ten-second timeout.
 */
package videos.app.minions.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import videos.app.minions.GcmIntentServiceTest;
import videos.app.minions.R;

/**
 * Starts the app with Robolectric as its host (the README's start command; surefire's default
 * includes leave it out of the tests). It builds MainActivity, waits for the catalogue, prints
 * each list's rows and saves the window as target/pantalla.png. Given -Dmensaje (and -Ddestino,
 * -Did_objeto, -Did_video, -Dmessage_type) it plays GCM's part instead: it sends the app that
 * push message and prints the notification and the intent that its tap starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Lanzador {
    @Test
    public void lanzar() throws Exception {
        // Only mensaje switches modes. The other properties are ignored without it, and each one
        // is sent only when it is set.
        if (System.getProperty("mensaje") != null) {
            List<String> extras = new ArrayList<String>();
            for (String nombre : new String[]{"mensaje", "destino", "id_objeto", "id_video", "message_type"})
                if (System.getProperty(nombre) != null) {
                    extras.add(nombre);
                    extras.add(System.getProperty(nombre));
                }
            Notification notificacion = GcmIntentServiceTest.recibir(extras.toArray(new String[0]));
            if (notificacion == null) {
                System.out.println("Sin notificación");
                return;
            }
            Intent pulsar = GcmIntentServiceTest.alPulsar(notificacion);
            System.out.println("Notificación: " + GcmIntentServiceTest.texto(notificacion));
            System.out.println("Al pulsarla: " + pulsar + (pulsar == null ? "" : " " + pulsar.getExtras()));
            return;
        }

        final MainActivity actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView menu = (ListView) actividad.findViewById(R.id.menu);
        // The wait stops on either an adapter or any toast, so an unreachable server ends it
        // instead of timing out.
        MainActivityTest.esperar(new MainActivityTest.Condicion() {
            @Override
            public boolean cumple() {
                return menu.getAdapter() != null || ShadowToast.getLatestToast() != null;
            }
        });
        // Printing the toast before the rows lets a failed load explain why the lists print empty.
        if (ShadowToast.getLatestToast() != null)
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        // Gives the row images a moment to load.
        for (int i = 0; i < 20; i++) {
            // Sleeping gives the image loads time to finish, and idling then delivers what they
            // posted to the main looper. Twenty rounds of 50 ms come to about one second.
            Thread.sleep(50);
            shadowOf(actividad.getMainLooper()).idle();
        }
        for (int id : new int[]{R.id.menu, R.id.lista}) {
            ListView lista = (ListView) actividad.findViewById(id);
            System.out.println(actividad.getResources().getResourceEntryName(id) + ":");
            // getChildCount counts only the rows that are laid out, not every adapter item, so a
            // long list prints just its visible part.
            for (int i = 0; i < lista.getChildCount(); i++) {
                StringBuilder fila = new StringBuilder("  ");
                textos(lista.getChildAt(i), fila);
                System.out.println(fila);
            }
        }

        // NATIVE graphics mode makes Bitmap and Canvas paint real pixels, so drawing the decor
        // view captures the whole window.
        View ventana = actividad.getWindow().getDecorView();
        Bitmap imagen = Bitmap.createBitmap(ventana.getWidth(), ventana.getHeight(), Bitmap.Config.ARGB_8888);
        ventana.draw(new Canvas(imagen));
        // The path is relative, so the file lands in target only when the test runs from the
        // project folder, and that folder must already exist or this throws FileNotFoundException.
        FileOutputStream salida = new FileOutputStream("target/pantalla.png");
        imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
        salida.close();
        System.out.println("Ventana: target/pantalla.png");
    }

    /**
     * Walks the view tree depth first and appends each TextView's text plus a space. Buttons count
     * too, since they extend TextView, and other leaf views add nothing.
     */
    private static void textos(View vista, StringBuilder fila) {
        if (vista instanceof TextView)
            fila.append(((TextView) vista).getText()).append(' ');
        else if (vista instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++)
                textos(((ViewGroup) vista).getChildAt(i), fila);
    }
}
