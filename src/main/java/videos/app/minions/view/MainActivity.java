/*
 * Builds the home screen from a single catalogue request. Volley runs the request off the main
 * thread and delivers its answer on it; there each array element becomes a Categoria, and both
 * lists get adapters over that same list. A tap on a category row in either list swaps lista's
 * adapter for that category's items, while the menu keeps its categories. Every failure, from the
 * network or from parsing, ends in one error listener, which logs, shows a toast and leaves the
 * adapters unset.
 */
package videos.app.minions.view;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import videos.app.minions.R;
import videos.app.minions.adapters.CategoriaAdapter;
import videos.app.minions.adapters.CategoriaConImagenAdapter;
import videos.app.minions.adapters.MultimediaAdapter;
import videos.app.minions.classes.Categoria;

/**
 * Loads the catalogue from the tops server and shows its categories in the menu and, with their
 * images, in the list. A tap on a category shows its items in the list.
 */
public class MainActivity extends Activity {
    /**
     * The listeners below share these fields, and the lists have no adapter until the request
     * answers.
     */
    private ListView menu, lista;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        menu = (ListView) findViewById(R.id.menu);
        lista = (ListView) findViewById(R.id.lista);

        AdapterView.OnItemClickListener abrirCategoria = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Once lista shows items, its rows are no categories.
                Object item = parent.getItemAtPosition(position);
                if (item instanceof Categoria)
                    lista.setAdapter(new MultimediaAdapter(MainActivity.this, R.layout.fila_multimedia,
                            ((Categoria) item).getMultimedia()));
            }
        };
        // Both lists share one listener, so a category tapped in either of them opens in lista.
        menu.setOnItemClickListener(abrirCategoria);
        lista.setOnItemClickListener(abrirCategoria);

        // A failed request, or an answer that is no catalogue, shows the loading error.
        final Response.ErrorListener errorCarga = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("videosdeminions", "Load data error: " + error.toString());
                Toast.makeText(MainActivity.this, getString(R.string.error_loading), Toast.LENGTH_SHORT).show();
            }
        };
        JsonArrayRequest req = new JsonArrayRequest("http://www.votes.example/auto/getJSonTops.php?app=videosdeminions",
            new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    List<Categoria> categorias = new ArrayList<Categoria>();
                    // Parsing stops at the first bad element and then sets no adapter, so a partly
                    // bad catalogue shows nothing rather than its good categories.
                    try {
                        for (int i = 0; i < response.length(); i++)
                            categorias.add(new Categoria(response.getJSONObject(i)));
                    } catch (JSONException e) {
                        // Wraps the parse failure in a Volley ParseError so it takes the same path
                        // as a network error.
                        errorCarga.onErrorResponse(new ParseError(e));
                        return;
                    }
                    menu.setAdapter(new CategoriaAdapter(MainActivity.this, R.layout.fila_categoria, categorias));
                    lista.setAdapter(new CategoriaConImagenAdapter(MainActivity.this, R.layout.fila_categoria_imagen, categorias));
                }
            },
            errorCarga
        );
        // Adding the request starts it. onCreate does not wait for it, so it returns with both
        // lists still empty.
        Volley.newRequestQueue(this).add(req);
    }
}
