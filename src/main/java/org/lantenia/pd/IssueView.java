/*
 * Shows the issue named by the "podcast_id" and "issue_id" intent extras, with buttons to listen,
 * download or close. update reads the issue under podcast.lock and fills the views after the lock
 * is released. It runs on resume and again whenever Updater runs the Runnable registered there.
 * onNewIntent only stores the intent, and its ids are read on the next onResume.
 */
package org.lantenia.pd;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;

public class IssueView extends Activity {
  private SharedPreferences pref = null;
  private String podcast_id = null;
  private int issue_id = 0;
  private TextView text = null;
  private Button listen_button = null;

  @Override
  public void onCreate(Bundle state) {
     super.onCreate(state);
     pref = PreferenceManager.getDefaultSharedPreferences(this);
     setContentView(R.layout.issue_view);
  }

  @Override
  public void onResume() {
     setTitle("Issue View");
     Intent intent = this.getIntent();
     podcast_id = intent.getStringExtra("podcast_id");
     // Issue id 0 is used when the extra is missing.
     issue_id = intent.getIntExtra("issue_id", 0);
     text = (TextView)findViewById(R.id.text);
     listen_button = (Button)findViewById(R.id.listen);
     update();
     Updater.register(this, new Runnable() {
        public void run() { update(); }
     });
     super.onResume();
  }

  public void update() {
     String title = null;
     String url = null;
     String dtext = null;
     File file = null;
     long flen = 0;
     boolean dl = false;
     boolean exists = false;
     synchronized(podcast.lock) {
        issue i = podcast.issue_by_ids(podcast_id, issue_id);
        if (i != null) {
           dl = false;
           // test_downloaded(this) runs before the downloaded flag is read, and the file length is
           // read only when that flag is set.
           i.test_downloaded(this);
           file = i.get_file();
           if (i.downloaded) {
              dl = true;
              flen = file.length();
           }
           title = i.title;
           url = i.url;
           // Uses SimpleDateFormat's default pattern for the default locale.
           dtext = new SimpleDateFormat().format(i.get_date().getTime());
           exists = true;
        }
     }
     // Do this outside the sync sec
     listen_button.setEnabled(dl);
     // A missing issue closes the screen; otherwise the path and length lines appear only for a
     // downloaded issue.
     if (exists) {
        text.setText(
           "Title: " + title + "\n" +
           "URL: " + url + "\n" +
           "Date: " + dtext + "\n" +
           "File: " + (dl ? file.getAbsolutePath() + "\nLength: " + flen : ""));
     } else {
        finish();
     }
  }

  @Override
  public void onNewIntent(Intent newIntent) {
     setIntent(newIntent);
  }

  @Override
  public void onPause() {
     podcast.save_podcasts(pref);
     // Cleared here as in the lists, so background updates leave a hidden screen alone.
     Updater.clear();
     super.onPause();
  }

  public void listenClicked(View view) {
     synchronized(podcast.lock) {
        issue i = podcast.issue_by_ids(podcast_id, issue_id);
        if (i != null) i.listen(this);
     }
  }

  public void downloadClicked(View view) {
     synchronized(podcast.lock) {
        issue i = podcast.issue_by_ids(podcast_id, issue_id);
        if (i != null) {
           misc.toast(this, "Starting download");
           i.download(this);
        }
     }
  }

  public void cancelClicked(View view) {
     finish();
  }
}
