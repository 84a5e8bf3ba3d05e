/*
 * Edits the podcast named by the "podcast_id" extra, or creates a new podcast whose url is
 * prefilled from the intent's data URI. The fields are filled in onResume and saved in onPause
 * unless Cancel was pressed. The Save button only finishes the activity, and the pause that
 * follows does the saving.
 */
package org.lantenia.pd;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class PodcastEdit extends Activity {
  private SharedPreferences pref = null;
  private String podcast_id = null;
  private TextView title_widget = null;
  private EditText label_widget = null;
  private EditText url_widget = null;
  private boolean canceled = false;

  @Override
  public void onCreate(Bundle state) {
     super.onCreate(state);
     pref = PreferenceManager.getDefaultSharedPreferences(this);
     setContentView(R.layout.podcast_edit);
  }

  @Override
  public void onResume() {
     String label = "";
     String title = null;
     String url = "";
     Intent intent = getIntent();
     setTitle("Edit Podcast");
     title_widget = (TextView)findViewById(R.id.title);
     label_widget = (EditText)findViewById(R.id.label);
     url_widget = (EditText)findViewById(R.id.url);
     // Reset on each resume, so a cancel applies only to the pause it triggered.
     canceled = false;
     podcast.load_podcasts(pref);
     Uri uri = intent.getData();
     // A data URI takes precedence: the id is cleared, so saving creates a new podcast.
     if (uri == null) {
        podcast_id = intent.getStringExtra("podcast_id");
     } else {
        podcast_id = null;
        url = uri.toString();
     }
     if (podcast_id != null) {
        synchronized(podcast.lock) {
           podcast p = podcast.get_by_id(podcast_id);
           if (p != null) {
              label = p.label;
              url = p.url;
              title = p.title;
           }
        }
     }
     // The feed title row is hidden unless a podcast with a title was found.
     if (title != null) {
        title_widget.setVisibility(View.VISIBLE);
        title_widget.setText(title);
     } else {
        title_widget.setVisibility(View.GONE);
     }
     label_widget.setText(label);
     url_widget.setText(url);
     super.onResume();
     Updater.register(this, null);
  }

  @Override
  public void onNewIntent(Intent newIntent) {
     setIntent(newIntent);
     // nothing needs to actually happen here
  }

  private void save_results() {
     String label = label_widget.getText().toString();
     String url = url_widget.getText().toString();
     // An empty label or url saves nothing.
     if (label.equals("")) return;
     if (url.equals("")) return;
     synchronized(podcast.lock) {
        podcast p = podcast_id != null ? podcast.get_by_id(podcast_id) : null;
        // An id that no longer matches a podcast is treated as new, and only a new podcast is
        // refreshed right away.
        boolean is_new_podcast = (p == null);
        if (is_new_podcast) p = new podcast();
        p.from_user(url, label);
        if (is_new_podcast) p.refresh(this);
     }
     podcast.save_podcasts(pref);
  }

  @Override
  public void onPause() {
     if (!canceled) save_results();
     super.onPause();
  }

  public void saveClicked(View view) {
     finish();
  }

  public void cancelClicked(View view) {
     canceled = true;
     finish();
  }
}
