/*
 * Stand-in for the app's tops server (http://www.votes.example/auto/getJSonTops.php), run from the
 * project folder as: java stubs/ServidorTops.java [port]. The app reaches it through the JVM's
 * proxy setting, so each request line carries the whole URL. Without votar it answers the
 * catalogue of stubs/tops.tsv with the counts as they are now; with votar=1 or votar=0, device_id
 * and id_objeto it adds one to me_gusta or no_me_gusta of that item and answers the new count, or
 * 0 when that device already voted on that item; anything else answers a text that is no number.
 * It also serves the images of stubs/img that the catalogue names. State lives in memory.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServidorTops {
    private static final String[] CAMPOS = {"id", "titulo", "imagen", "url", "tipo", "visualizaciones", "me_gusta", "no_me_gusta"};
    private static final int ME_GUSTA = 7, NO_ME_GUSTA = 8;

    private static final List<String[]> filas = new ArrayList<String[]>();
    private static final Map<String, String[]> porId = new HashMap<String, String[]>();
    private static final Set<String> votos = new HashSet<String>();

    public static void main(String[] args) throws IOException {
        int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        for (String linea : Files.readAllLines(Paths.get("stubs/tops.tsv"), StandardCharsets.UTF_8)) {
            if (linea.isEmpty() || linea.startsWith("#"))
                continue;
            String[] fila = linea.split("\t", -1);
            filas.add(fila);
            if (fila[0].equals("multimedia"))
                porId.put(fila[1], fila);
        }
        HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        servidor.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange intercambio) throws IOException {
                String ruta = intercambio.getRequestURI().getPath();
                byte[] cuerpo;
                if (ruta.startsWith("/img/")) {
                    Path imagen = Paths.get("stubs/img").resolve(Paths.get(ruta).getFileName());
                    if (!Files.isRegularFile(imagen)) {
                        intercambio.sendResponseHeaders(404, -1);
                        intercambio.close();
                        return;
                    }
                    cuerpo = Files.readAllBytes(imagen);
                    intercambio.getResponseHeaders().set("Content-Type", "image/png");
                } else {
                    Map<String, String> parametros = parametros(intercambio.getRequestURI().getRawQuery());
                    String respuesta = parametros.containsKey("votar") ? votar(parametros) : catalogo();
                    cuerpo = respuesta.getBytes(StandardCharsets.UTF_8);
                    intercambio.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                }
                intercambio.sendResponseHeaders(200, cuerpo.length);
                OutputStream salida = intercambio.getResponseBody();
                salida.write(cuerpo);
                salida.close();
            }
        });
        servidor.start();
        System.out.println("ServidorTops en 127.0.0.1:" + puerto);
    }

    private static Map<String, String> parametros(String query) {
        Map<String, String> parametros = new HashMap<String, String>();
        if (query != null)
            for (String par : query.split("&")) {
                int igual = par.indexOf('=');
                if (igual > 0)
                    parametros.put(par.substring(0, igual), URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
            }
        return parametros;
    }

    private static synchronized String votar(Map<String, String> parametros) {
        String voto = parametros.get("votar"), dispositivo = parametros.get("device_id");
        String[] item = porId.get(parametros.get("id_objeto"));
        if (item == null || dispositivo == null || !(voto.equals("1") || voto.equals("0")))
            return "error: voto no valido";
        if (!votos.add(dispositivo + "/" + item[1]))
            return "0";
        int campo = voto.equals("1") ? ME_GUSTA : NO_ME_GUSTA;
        item[campo] = String.valueOf(Integer.parseInt(item[campo]) + 1);
        return item[campo];
    }

    private static synchronized String catalogo() {
        StringBuilder json = new StringBuilder("[");
        boolean primerItem = true;
        for (String[] fila : filas) {
            if (fila[0].equals("categoria")) {
                if (json.length() > 1)
                    json.append("]},");
                json.append("{\"nombre\":").append(texto(fila[1])).append(",\"imagen\":").append(texto(fila[2])).append(",\"multimedia\":[");
                primerItem = true;
            } else {
                json.append(primerItem ? "{" : ",{");
                for (int i = 0; i < CAMPOS.length; i++)
                    json.append(i > 0 ? "," : "").append('"').append(CAMPOS[i]).append("\":").append(texto(fila[i + 1]));
                json.append('}');
                primerItem = false;
            }
        }
        if (json.length() > 1)
            json.append("]}");
        return json.append(']').toString();
    }

    private static String texto(String valor) {
        return '"' + valor.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
