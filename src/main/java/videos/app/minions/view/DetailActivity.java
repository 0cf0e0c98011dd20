/*
 * Plays one video by loading the embed page for the starting intent's id_video extra into the
 * layout's WebView.
 */
package videos.app.minions.view;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import videos.app.minions.R;

/**
 * Shows the video that a push message names in its id_video extra.
 */
public class DetailActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        WebView video = (WebView) findViewById(R.id.video);
        // The embedded player runs on JavaScript.
        video.getSettings().setJavaScriptEnabled(true);
        // With no id_video extra, the concatenation appends the text null.
        video.loadUrl("http://www.youtube.com/embed/" + getIntent().getStringExtra("id_video"));
    }
}
