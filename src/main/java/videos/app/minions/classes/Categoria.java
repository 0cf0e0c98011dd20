/*
 * Builds one catalogue category from a JSON object and turns each element of its multimedia array
 * into a Multimedia.
 */
package videos.app.minions.classes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A category of the catalogue: its name, its image ("" when it has none) and its items.
 */
public class Categoria {
    private String nombre, imagen;
    private List<Multimedia> multimedia = new ArrayList<Multimedia>();

    public Categoria(JSONObject json) throws JSONException {
        // optString never answers null, so a missing name or image still leaves a string here.
        nombre = json.optString("nombre");
        imagen = json.optString("imagen");
        JSONArray items = json.optJSONArray("multimedia");
        // A multimedia key that is missing or not an array leaves the list empty. An element that
        // is not an object throws JSONException, which MainActivity turns into its load error.
        for (int i = 0; items != null && i < items.length(); i++)
            multimedia.add(new Multimedia(items.getJSONObject(i)));
    }

    public String getNombre() {
        return nombre;
    }

    public String getImagen() {
        return imagen;
    }

    public List<Multimedia> getMultimedia() {
        return multimedia;
    }
}
