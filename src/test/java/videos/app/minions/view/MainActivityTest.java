/*
 * Tests MainActivity and the adapters it sets against an HttpServer that starts on a free loopback
 * port before each test. The server answers .png paths with the app's placeholder image. Queries
 * with votar= get respuestaVoto and are recorded in ultimoVoto, and every other request gets
 * CATALOGO. Each test waits with esperar until an adapter or an expected toast appears. Rows are
 * then read by asking the adapter for fresh views, which is what a redraw would show.
 */
package videos.app.minions.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import videos.app.minions.R;
import videos.app.minions.adapters.CategoriaAdapter;
import videos.app.minions.adapters.CategoriaConImagenAdapter;
import videos.app.minions.adapters.MultimediaAdapter;

/**
 * The app as MainActivity joins it, against this test's own tops server on loopback, reached
 * through the JVM's proxy setting as the app's www.votes.example URLs are.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Holds two categories: Clásicos, with a video (id 7, counts 10/2) and an image (id 8, counts
     * 5/1), and Gru, with no items. The tests' ids and expected counts come from here.
     */
    private static final String CATALOGO = "[{\"nombre\":\"Clásicos\",\"imagen\":\"\",\"multimedia\":["
            + "{\"id\":\"7\",\"titulo\":\"Banana\",\"imagen\":\"http://www.votes.example/img/a.png\",\"url\":\"http://v.example/7\","
            + "\"tipo\":\"0\",\"visualizaciones\":\"120\",\"me_gusta\":\"10\",\"no_me_gusta\":\"2\"},"
            + "{\"id\":\"8\",\"titulo\":\"Gafas\",\"imagen\":\"http://www.votes.example/img/b.png\",\"url\":\"\","
            + "\"tipo\":\"1\",\"visualizaciones\":\"30\",\"me_gusta\":\"5\",\"no_me_gusta\":\"1\"}]},"
            + "{\"nombre\":\"Gru\",\"imagen\":\"http://www.votes.example/img/c.png\",\"multimedia\":[]}]";

    private static final String TIENDA = "http://play.google.com/store/apps/details?id=videos.app.minions";

    private HttpServer servidor;
    /** What the server answers to a vote, and the query of the last vote that it got. */
    private String respuestaVoto;
    private String ultimoVoto;

    private MainActivity actividad;
    private ListView menu, lista;

    /**
     * esperar polls this between looper idles. It is package-visible so Lanzador can use it too.
     */
    interface Condicion {
        boolean cumple();
    }

    @Before
    public void arrancarServidor() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below for the proxy setting.
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange intercambio) throws IOException {
                String consulta = intercambio.getRequestURI().getQuery();
                byte[] cuerpo;
                if (intercambio.getRequestURI().getPath().endsWith(".png"))
                    cuerpo = Files.readAllBytes(Paths.get("src/main/res/drawable/sin_imagen.png"));
                else if (consulta.contains("votar=")) {
                    ultimoVoto = consulta;
                    cuerpo = respuestaVoto.getBytes(StandardCharsets.UTF_8);
                } else
                    cuerpo = CATALOGO.getBytes(StandardCharsets.UTF_8);
                intercambio.sendResponseHeaders(200, cuerpo.length);
                OutputStream salida = intercambio.getResponseBody();
                salida.write(cuerpo);
                salida.close();
            }
        });
        servidor.start();
        // The app's URLs name their own host. Routing plain HTTP through this proxy lets the
        // loopback server answer them, and getRequestURI still splits the full URL on the request
        // line into path and query.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + servidor.getAddress().getPort());
    }

    @After
    public void pararServidor() {
        // A delay of 0 closes the listener at once, without waiting for exchanges in progress.
        servidor.stop(0);
    }

    /**
     * Polls every 20 ms for up to ten seconds. Each round idles the main looper so Volley's
     * answers and the click handlers' toasts run, and the test fails with tiempo agotado once the
     * deadline passes.
     */
    static void esperar(Condicion condicion) throws InterruptedException {
        long fin = System.currentTimeMillis() + 10000;
        while (!condicion.cumple()) {
            assertTrue("tiempo agotado", System.currentTimeMillis() < fin);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Resetting the toast shadow after a match means a later wait for the same text cannot pass on
     * this toast.
     */
    private void esperarToast(final int texto) throws InterruptedException {
        esperar(new Condicion() {
            @Override
            public boolean cumple() {
                return actividad.getString(texto).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        ShadowToast.reset();
    }

    private void abrirCatalogo() throws InterruptedException {
        actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu = (ListView) actividad.findViewById(R.id.menu);
        lista = (ListView) actividad.findViewById(R.id.lista);
        esperar(new Condicion() {
            @Override
            public boolean cumple() {
                return menu.getAdapter() != null;
            }
        });
    }

    private static String texto(View fila, int id) {
        return ((TextView) fila.findViewById(id)).getText().toString();
    }

    /** The likes and dislikes that the row at posicion shows when the list redraws it. */
    private String cuentas(int posicion) {
        // A null convertView makes the adapter build a fresh row from the current item, so the
        // counts read are the ones a redraw would show.
        View fila = lista.getAdapter().getView(posicion, null, lista);
        return texto(fila, R.id.likes) + "/" + texto(fila, R.id.dislikes);
    }

    /** Opens the first category from the menu and answers the row of its item at posicion. */
    private View filaDeCategoria(int posicion) {
        // Tapping menu row 0 opens Clásicos in lista, with the video at position 0 and the image
        // at position 1.
        menu.performItemClick(null, 0, 0);
        return lista.getAdapter().getView(posicion, null, lista);
    }

    @Test
    public void muestraElCatalogoYUnaCategoriaConSusCuentas() throws Exception {
        abrirCatalogo();
        assertTrue(menu.getAdapter() instanceof CategoriaAdapter);
        assertEquals(2, menu.getAdapter().getCount());
        // Row 1 is Gru; menu rows show a title and an arrow glyph taken from a string resource.
        View fila = menu.getAdapter().getView(1, null, menu);
        assertEquals("Gru", texto(fila, R.id.titulo));
        assertEquals(actividad.getString(R.string.fa_flecha_derecha), texto(fila, R.id.flecha));
        assertTrue(lista.getAdapter() instanceof CategoriaConImagenAdapter);
        assertEquals("Clásicos", texto(lista.getAdapter().getView(0, null, lista), R.id.titulo));

        lista.performItemClick(null, 0, 0);
        assertTrue(lista.getAdapter() instanceof MultimediaAdapter);
        assertEquals(2, lista.getAdapter().getCount());
        fila = lista.getAdapter().getView(0, null, lista);
        assertEquals("Banana", texto(fila, R.id.titulo));
        assertEquals("120", texto(fila, R.id.views));
        assertEquals("10/2", cuentas(0));
        assertEquals(View.VISIBLE, fila.findViewById(R.id.play).getVisibility());
        // An image has no play glyph, and a tap on an item is no category.
        assertEquals(View.GONE, lista.getAdapter().getView(1, null, lista).findViewById(R.id.play).getVisibility());
        // Nor has a recycled video row that now shows an image.
        assertEquals(View.GONE, lista.getAdapter().getView(1, fila, lista).findViewById(R.id.play).getVisibility());
        lista.performItemClick(null, 1, 1);
        assertEquals(2, lista.getAdapter().getCount());
    }

    @Test
    public void unServidorInalcanzableMuestraErrorLoading() throws Exception {
        // The server stops before the activity exists, so the catalogue request itself fails and
        // the menu must keep no adapter.
        servidor.stop(0);
        actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
        esperarToast(R.string.error_loading);
        assertEquals(null, ((ListView) actividad.findViewById(R.id.menu)).getAdapter());
    }

    @Test
    public void unVotoMuestraLaCuentaDelServidorEnSuFilaTrasRedibujar() throws Exception {
        abrirCatalogo();
        // Both rows are built before any vote, so their buttons act on items 7 and 8 while the
        // test changes the server's answer between the clicks.
        View primera = filaDeCategoria(0);
        View segunda = lista.getAdapter().getView(1, null, lista);
        respuestaVoto = "11";
        primera.findViewById(R.id.like).performClick();
        esperarToast(R.string.voto_registrado);
        // A like is expected to send votar=1 with id_objeto 7, and the dislike below votar=0 with
        // id_objeto 8.
        assertTrue(ultimoVoto, ultimoVoto.endsWith("votar=1&device_id=null&id_objeto=7"));
        respuestaVoto = "3";
        segunda.findViewById(R.id.dislike).performClick();
        esperarToast(R.string.voto_registrado);
        assertTrue(ultimoVoto, ultimoVoto.endsWith("votar=0&device_id=null&id_objeto=8"));

        // Redrawn rows are expected to show the server's answers, 11 likes for item 7 and 3
        // dislikes for item 8, with the other count unchanged.
        assertEquals("11/2", cuentas(0));
        assertEquals("5/3", cuentas(1));
    }

    @Test
    public void unVotoRepetidoInvalidoOFallidoMuestraSuError() throws Exception {
        abrirCatalogo();
        View fila = filaDeCategoria(0);
        // An answer of 0 is expected to mean a repeated vote, and any non-numeric text a failed
        // vote. No server at all gives the loading error, and none of the three may change the
        // counts.
        respuestaVoto = "0";
        fila.findViewById(R.id.like).performClick();
        esperarToast(R.string.error_voto_repetido);
        respuestaVoto = "ya votado";
        fila.findViewById(R.id.dislike).performClick();
        esperarToast(R.string.error_votando);
        servidor.stop(0);
        fila.findViewById(R.id.like).performClick();
        esperarToast(R.string.error_loading);
        assertEquals("10/2", cuentas(0));
    }

    @Test
    public void compartirUnVideoAbreUnSelectorConSuTexto() throws Exception {
        abrirCatalogo();
        // Sharing a video starts the chooser at once, so the next started activity is read without
        // waiting.
        filaDeCategoria(0).findViewById(R.id.share).performClick();
        Intent selector = shadowOf(actividad).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        Intent envio = selector.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(actividad.getString(R.string.app_name), envio.getStringExtra(Intent.EXTRA_SUBJECT));
        // compartir_video is filled with the title, the item's url, the app name and the store
        // link, in that order.
        assertEquals(actividad.getString(R.string.compartir_video, "Banana", "http://v.example/7",
                actividad.getString(R.string.app_name), TIENDA),
                envio.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void compartirUnaImagenEscribeTempJpgYAbreUnSelector() throws Exception {
        abrirCatalogo();
        filaDeCategoria(1).findViewById(R.id.share).performClick();
        final Intent[] selector = new Intent[1];
        // Sharing an image starts its chooser only after some work off the main thread, so the
        // test polls for it. The stream it sends must be a non-empty temp.jpg under the package's
        // folder.
        esperar(new Condicion() {
            @Override
            public boolean cumple() {
                return (selector[0] = shadowOf(actividad).getNextStartedActivity()) != null;
            }
        });
        Intent envio = selector[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", envio.getType());
        assertEquals(actividad.getString(R.string.app_name), envio.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri imagen = envio.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(imagen.getPath(), imagen.getPath().endsWith("/videos.app.minions/temp.jpg"));
        assertTrue(new File(imagen.getPath()).length() > 0);
        assertEquals(actividad.getString(R.string.compartido_con, actividad.getString(R.string.app_name), TIENDA),
                envio.getStringExtra(Intent.EXTRA_TEXT));
    }
}
