/*
 * Holds one catalogue item read from a JSON object, with every field kept as the string that
 * optString gives, so the counts stay text. Only the two vote counts have setters, so only they
 * can change after construction.
 */
package videos.app.minions.classes;

import org.json.JSONObject;

/**
 * A video (tipo "0") or an image (tipo "1") with its counts, all kept as the server's text.
 */
public class Multimedia {
    private String id, titulo, imagen, url, tipo, visualizaciones, me_gusta, no_me_gusta;

    /**
     * Unlike Categoria, this constructor declares no JSONException. optString neither throws nor
     * answers null, so every field is set even when its key is missing.
     */
    public Multimedia(JSONObject json) {
        id = json.optString("id");
        titulo = json.optString("titulo");
        imagen = json.optString("imagen");
        url = json.optString("url");
        tipo = json.optString("tipo");
        visualizaciones = json.optString("visualizaciones");
        me_gusta = json.optString("me_gusta");
        no_me_gusta = json.optString("no_me_gusta");
    }

    public String getId() {
        return id;
    }

    public String getTitulo() {
        return titulo;
    }

    public String getImagen() {
        return imagen;
    }

    public String getUrl() {
        return url;
    }

    public String getTipo() {
        return tipo;
    }

    public String getVisualizaciones() {
        return visualizaciones;
    }

    public String getMe_gusta() {
        return me_gusta;
    }

    public void setMe_gusta(String me_gusta) {
        this.me_gusta = me_gusta;
    }

    public String getNo_me_gusta() {
        return no_me_gusta;
    }

    public void setNo_me_gusta(String no_me_gusta) {
        this.no_me_gusta = no_me_gusta;
    }
}
