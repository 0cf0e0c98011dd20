/*
 * Binds each Categoria of a list to a row that shows its name in a Raleway face next to a
 * right-arrow glyph drawn with the FontAwesome font. Rows are recycled. A new row is inflated from
 * the given layout, and its two TextViews are cached in a ViewHolder stored as the view's tag, so
 * later binds skip the lookups.
 */
package videos.app.minions.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import videos.app.minions.R;
import videos.app.minions.classes.Categoria;

public class CategoriaAdapter extends ArrayAdapter<Categoria> {
    private Context context;
    private int resource;
    /**
     * Holds only the item of the latest bind; each getView overwrites it.
     */
    private Categoria categoria;
    static class ViewHolder {
        TextView flecha, titulo;
    }

    public CategoriaAdapter(Context context, int resource, List<Categoria> items) {
        super(context, resource, items);
        this.context = context;
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(resource, parent, false);
            holder = new ViewHolder();

            holder.titulo = (TextView)v.findViewById(R.id.titulo);
            holder.flecha = (TextView)v.findViewById(R.id.flecha);
            v.setTag(holder);
        } else
            holder = (ViewHolder) v.getTag();

        categoria = getItem(position);

        // Both typefaces are read from the assets again on every bind.
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/RALEWAY-LIGHT.ttf");
        Typeface fa = Typeface.createFromAsset(context.getAssets(), "fonts/fontawesome-webfont.ttf");
        holder.titulo.setTypeface(tf);
        holder.titulo.setText(categoria.getNombre());
        holder.flecha.setTypeface(fa);
        holder.flecha.setText(context.getString(R.string.fa_flecha_derecha));
        return v;
    }
}
