/*
 * Binds each Multimedia item to a feed row that shows its picture, title and view, like and
 * dislike counts. Icon glyphs are drawn in FontAwesome, and the play glyph appears only on videos.
 * Each row's buttons act on the item bound to it. Like and dislike send a vote over HTTP through
 * Volley and, on a positive count from the server, store it in the item and redraw the list
 * through plusOne. Share either sends a text link through compartirVideo or, for images, loads the
 * bitmap and hands it to compartirImagen, which saves it as a JPEG and offers it to other apps.
 */
package videos.app.minions.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import videos.app.minions.R;
import videos.app.minions.classes.Multimedia;

public class MultimediaAdapter extends ArrayAdapter<Multimedia> {
    private Context context;
    private int resource;

    /**
     * This is a field, not a local. It holds the holder of the row bound by the latest getView
     * call.
     */
    private ViewHolder holder;
    private ImageLoader imageLoader;


    static class ViewHolder {
        TextView play, titulo, dislike, share, like, views, likes, dislikes, fa_eye, fa_likes, fa_dislikes;
        ImageView imagen;
        RelativeLayout video;

    }

    /**
     * Configures the shared ImageLoader singleton with the same white placeholder and memory and
     * disk caching used by CategoriaConImagenAdapter.
     */
    public MultimediaAdapter(Context context, int resource, List<Multimedia> items) {
        super(context, resource, items);
        this.context = context;
        this.resource = resource;

        Drawable d = new ColorDrawable(Color.WHITE);

        imageLoader = ImageLoader.getInstance();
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A null convertView means a fresh row: the layout is inflated, twelve of its views are
        // looked up once and cached in the tag; a recycled row reuses them from the tag.
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(resource, parent, false);
            holder = new ViewHolder();
            holder.play = (TextView)v.findViewById(R.id.play);
            holder.imagen = (ImageView)v.findViewById(R.id.image);
            holder.titulo = (TextView)v.findViewById(R.id.titulo);
            holder.views = (TextView)v.findViewById(R.id.views);
            holder.likes = (TextView)v.findViewById(R.id.likes);
            holder.dislikes = (TextView)v.findViewById(R.id.dislikes);
            holder.fa_eye = (TextView)v.findViewById(R.id.fa_eye);
            holder.fa_likes = (TextView)v.findViewById(R.id.fa_likes);
            holder.fa_dislikes = (TextView)v.findViewById(R.id.fa_dislikes);
            holder.share = (TextView)v.findViewById(R.id.share);
            holder.like = (TextView)v.findViewById(R.id.like);
            holder.dislike = (TextView)v.findViewById(R.id.dislike);
            v.setTag(holder);
        }
        else
            holder = (ViewHolder) v.getTag();

        // Final so the click listeners below capture this row's item; since the listeners are
        // replaced on every bind, a recycled row acts on its current item, not on the one it
        // showed before.
        final Multimedia multimedia = getItem(position);

        // Typefaces are created from the assets on every bind.
        Typeface tf1 = Typeface.createFromAsset(context.getAssets(), "fonts/RALEWAY-LIGHT.ttf");
        Typeface tf2 = Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat-Bold.ttf");
        imageLoader.displayImage(multimedia.getImagen(), holder.imagen);
        holder.titulo.setTypeface(tf1);
        holder.titulo.setText(multimedia.getTitulo());
        holder.views.setTypeface(tf2);
        holder.views.setText(multimedia.getVisualizaciones());
        holder.likes.setTypeface(tf2);
        holder.likes.setText(multimedia.getMe_gusta());
        holder.dislikes.setTypeface(tf2);
        holder.dislikes.setText(multimedia.getNo_me_gusta());

        Typeface fa = Typeface.createFromAsset(context.getAssets(), "fonts/fontawesome-webfont.ttf");
        // Tipo "0" marks a video and gets the play glyph; any other tipo hides it, as a recycled
        // row may have shown it. The share button treats tipo "1" as an image.
        if (multimedia.getTipo().equals("0")) {
            holder.play.setVisibility(View.VISIBLE);
            holder.play.setTypeface(fa);
            holder.play.setText(context.getString(R.string.fa_play));
        } else
            holder.play.setVisibility(View.GONE);
        holder.like.setTypeface(fa);
        holder.like.setText(context.getString(R.string.img_like));
        holder.dislike.setTypeface(fa);
        holder.dislike.setText(context.getString(R.string.img_dislike));
        holder.share.setTypeface(fa);
        holder.share.setText(context.getString(R.string.img_share));
        holder.fa_eye.setTypeface(fa);
        holder.fa_eye.setText(context.getString(R.string.fa_eye));
        holder.fa_likes.setTypeface(fa);
        holder.fa_likes.setText(context.getString(R.string.fa_like));
        holder.fa_dislikes.setTypeface(fa);
        holder.fa_dislikes.setText(context.getString(R.string.fa_dislike));


        // ANDROID_ID is sent as device_id with each vote; a reply of 0 or less is reported with
        // the repeated-vote message.
        final String android_id = Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        holder.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only tipo "1" shares the picture itself; any other tipo shares a text link. The
                // bitmap arrives asynchronously, and a failed or cancelled load shares nothing.
                if (multimedia.getTipo().equals("1")) {
                    imageLoader.loadImage(multimedia.getImagen(), new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String arg0, View arg1) {}
                        @Override
                        public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {}
                        @Override
                        public void onLoadingComplete(String arg0, View arg1, Bitmap bmp) {
                            compartirImagen(bmp);
                        }

                        @Override
                        public void onLoadingCancelled(String arg0, View arg1) {

                        }
                    });
                } else {
                    compartirVideo(multimedia);
                }
            }
        });
        holder.like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // votar=1 records a like; the reply body is read as the new like count in plain
                // text.
                StringRequest req = new StringRequest("http://www.votes.example/auto/getJSonTops.php?app=videosdeminions&votar=1&device_id=" + android_id + "&id_objeto=" + multimedia.getId(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                // For example, "42" stores "42" as me_gusta and redraws; "0" or
                                // "-1" shows the repeated-vote message; "abc" throws
                                // NumberFormatException and shows the voting error.
                                int current = Integer.parseInt(response);
                                if (current > 0) {
                                    multimedia.setMe_gusta("" + current);
                                    plusOne(current, 1);
                                } else
                                    Toast.makeText(context, context.getString(R.string.error_voto_repetido), Toast.LENGTH_SHORT).show();
                            } catch(Exception e) {
                                Toast.makeText(context, context.getString(R.string.error_votando), Toast.LENGTH_SHORT).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network or server errors only log and show a loading-error toast;
                            // the stored counts stay unchanged.
                            Log.e("videosdeminions", "Load data error: " + error.toString());
                            Toast.makeText(context, context.getString(R.string.error_loading), Toast.LENGTH_SHORT).show();
                        }
                    }
                );
                // A fresh queue is created on each click, and stopping it once its only request
                // finishes ends its worker threads instead of leaving them running.
                final RequestQueue queue = Volley.newRequestQueue(context);
                queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<String>() {
                    @Override
                    public void onRequestFinished(Request<String> request) {
                        queue.stop();
                    }
                });
                queue.add(req);
            }
        });
        holder.dislike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the like flow with votar=0; a positive reply becomes no_me_gusta.
                StringRequest req = new StringRequest("http://www.votes.example/auto/getJSonTops.php?app=videosdeminions&votar=0&device_id=" + android_id + "&id_objeto=" + multimedia.getId(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                // Same parsing as for likes: a positive number is stored, 0 or
                                // less means a repeated vote, and non-numeric text ends in the
                                // voting-error toast.
                                int current = Integer.parseInt(response);
                                if (current > 0) {
                                    multimedia.setNo_me_gusta("" + current);
                                    plusOne(current, 0);
                                } else
                                    Toast.makeText(context, context.getString(R.string.error_voto_repetido), Toast.LENGTH_SHORT).show();
                            } catch(Exception e) {
                                Toast.makeText(context, context.getString(R.string.error_votando), Toast.LENGTH_SHORT).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("videosdeminions", "Load data error: " + error.toString());
                            Toast.makeText(context, context.getString(R.string.error_loading), Toast.LENGTH_SHORT).show();
                        }

                    }
                );
                final RequestQueue queue = Volley.newRequestQueue(context);
                queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<String>() {
                    @Override
                    public void onRequestFinished(Request<String> request) {
                        queue.stop();
                    }
                });
                queue.add(req);
            }
        });

        return v;
    }

    /**
     * current is the count returned by the server, already put into the voted row's Multimedia
     * (likes for voto 1, dislikes for any other value): every row is redrawn from its Multimedia.
     */
    public void plusOne(int current, int voto) {
        // Rebinds every visible row from its Multimedia, which already holds the new count, and
        // then confirms the vote.
        this.notifyDataSetChanged();
        Toast.makeText(context, context.getString(R.string.voto_registrado), Toast.LENGTH_SHORT).show();
    }

    public void compartirVideo(Multimedia m) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/*");
        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        // The compartir_video template is filled in order with the title, the media URL, the app
        // name and this app's Play Store link.
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                String.format(
                        context.getString(R.string.compartir_video),
                        m.getTitulo(),
                        m.getUrl(),
                        context.getString(R.string.app_name),
                        "http://play.google.com/store/apps/details?id="+ context.getPackageName()
                )
        );
        // Needed because context need not be an Activity, and starting an activity from a
        // non-Activity context without a new task fails.
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.compartir_con)));
    }

    public void compartirImagen(Bitmap bmp) {
        try {
            // The image goes to a folder named after the package inside the public Pictures
            // directory.
            File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), context.getPackageName());
            Uri uri;

            // mkdirs returns false when the folder already exists, so the error branch runs only
            // when the folder could not be created and is still missing.
            if (folder != null && !folder.mkdirs() && !folder.exists()) {
                Log.e("Mkdir fails", "Failed to create directory");
            } else {
                // Every share uses the same file name, so each share overwrites the previous
                // image.
                File file = new File(folder, "temp.jpg");
                FileOutputStream out = new FileOutputStream(file);
                // JPEG at quality 80; the stream is flushed and closed before the URI is handed
                // out, so the receiving app reads the whole file.
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
                out.flush();
                out.close();

                uri = Uri.parse("file://" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + context.getPackageName() + "/" + "temp.jpg");

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("image/jpeg");
                sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                        String.format(
                                context.getString(R.string.compartido_con),
                                context.getString(R.string.app_name),
                                "http://play.google.com/store/apps/details?id="+ context.getPackageName()
                        )
                );
                // EXTRA_STREAM carries the image, while EXTRA_TEXT adds the compartido_con line
                // with the app name and store link.
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.compartir_con)));
            }

 } catch (Exception e) {
            // Any exception while writing or sharing, such as an IOException from the file write,
            // ends here with an error toast and no chooser.
            Toast.makeText(context, context.getString(R.string.error_sending),Toast.LENGTH_SHORT).show();
        }
    }
}
