/*
 * Binds each Categoria to a row that shows a remotely loaded picture and the name in a Novecento
 * face. The constructor configures the image loader once. getView recycles rows through a
 * ViewHolder kept in the view tag and then asks the loader to fill the ImageView asynchronously.
 */
package videos.app.minions.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

import videos.app.minions.R;
import videos.app.minions.classes.Categoria;

public class CategoriaConImagenAdapter extends ArrayAdapter<Categoria> {
    private Context context;
    private int resource;
    private Categoria categoria;
    static class ViewHolder {
        ImageView imagen;
        TextView titulo;
    }
    private ImageLoader imageLoader;

    public CategoriaConImagenAdapter(Context context, int resource, List<Categoria> items) {
        super(context, resource, items);
        this.context = context;
        this.resource = resource;

        // One white drawable is shown while loading, for an empty URI and when loading fails, so a
        // recycled row shows white instead of its previous picture until the new one arrives.
        Drawable d = new ColorDrawable(Color.WHITE);

        // getInstance returns the process-wide ImageLoader singleton, so this configuration is
        // shared with its other users, such as MultimediaAdapter.
        imageLoader = ImageLoader.getInstance();
        // Images are cached both in memory and on disk, so rows scrolled back into view can be
        // filled without downloading again.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(d)
                .showImageForEmptyUri(d)
                .showImageOnFail(d)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(options)
                .build();
        imageLoader.init(config);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(resource, parent, false);
            holder = new ViewHolder();

            holder.imagen = (ImageView)v.findViewById(R.id.image);
            holder.titulo = (TextView)v.findViewById(R.id.titulo);
            v.setTag(holder);
        } else
            holder = (ViewHolder) v.getTag();

        // Stores the latest bound item in a field that each call overwrites.
        categoria = getItem(position);

        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/NOVECENTOWIDE-BOOK_0-WEBFONT.ttf");
        String imagen = categoria.getImagen();
        if (imagen.equals("")) {
            // Fallback image from the app's drawable resources
            imagen = "drawable://" + R.drawable.sin_imagen;
        }
        imageLoader.displayImage(imagen, holder.imagen);
        holder.titulo.setTypeface(tf);
        holder.titulo.setText(categoria.getNombre());
        return v;
    }
}
