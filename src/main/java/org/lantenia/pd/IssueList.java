/*
 * Shows the issues of the podcast named by the "podcast_id" intent extra. From here the user can
 * check issues and start their downloads, open one in IssueView, or edit, refresh or delete the
 * podcast. Podcasts are loaded in onResume and saved in onPause. update_list is registered with
 * Updater on resume, and Updater.clear runs on pause. Podcast data is read under podcast.lock,
 * while checkbox state lives only in the current IssuesAdapter rows and is lost whenever
 * update_list builds a new adapter.
 */
package org.lantenia.pd;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class IssueList extends ListActivity {
  private SharedPreferences pref = null;
  private String podcast_id = null;

  @Override
  public void onCreate(Bundle state) {
     super.onCreate(state);
     pref = PreferenceManager.getDefaultSharedPreferences(this);
     this.setContentView(R.layout.issue_list);
     this.getActionBar().setDisplayHomeAsUpEnabled(true);
  }

  @Override
  public void onResume() {
     podcast_id = this.getIntent().getStringExtra("podcast_id");
     // With no id there is nothing to show; super.onResume is still called before finish, as the
     // activity lifecycle requires.
     if (podcast_id == null) {
        super.onResume();
        finish();
        return;
     }
     podcast.load_podcasts(pref);
     update_list();
     super.onResume();
     Updater.register(this, new Runnable() {
        public void run() { update_list(); }
     });
  }

  @Override
  public void onPause() {
     podcast.save_podcasts(pref);
     Updater.clear();
     super.onPause();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
     MenuInflater inflater = getMenuInflater();
     inflater.inflate(R.menu.issues_menu, menu);
     return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
     int item_id = item.getItemId();
     if (item_id == R.id.edit) {
        Intent intent = new Intent(this, PodcastEdit.class);
        intent.putExtra("podcast_id", podcast_id);
        startActivity(intent);
        return true;
     }

     if (item_id == R.id.refresh) {
        synchronized(podcast.lock) {
           podcast p = podcast.get_by_id(podcast_id);
           if (p != null) p.refresh(this);
        }
        return true;
     }

     if (item_id == R.id.delete) {
        DialogInterface.OnClickListener clicker =
          new DialogInterface.OnClickListener() {
             // One listener serves both dialog buttons; only the positive one deletes the podcast
             // and closes the screen.
             public void onClick(DialogInterface dialog, int button) {
               if (button != DialogInterface.BUTTON_POSITIVE) return;
               synchronized(podcast.lock) {
                  podcast p = podcast.get_by_id(podcast_id);
                  if (p != null) p.delete(pref);
               }
               finish();
             }
          };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("DELETE: Are you sure?");
        builder.setPositiveButton("Yes", clicker);
        builder.setNegativeButton("No", clicker);
        builder.show();
        return true;
     }

     // Action Bar "Up"
     if (item_id == android.R.id.home) {
        finish();
        return true;
     }
     return super.onOptionsItemSelected(item);
  }

  private void update_list() {
     String label;
     String title;
     synchronized(podcast.lock) {
        podcast p = podcast.get_by_id(podcast_id);
        if (p != null) {
           label = p.label;
           title = p.title;
        } else label = title = null;
     }
     // For example, label "News" and title "Daily" give "Podcast: News - Daily", and a missing
     // podcast gives "Podcast: -".
     setTitle("Podcast: " +
        (label == null ? "-" : label) +
        (title == null ? "" : " - "+title));
     IssuesAdapter adapt;
     // The podcast is looked up again in a second locked section; if it is gone, the old adapter
     // stays in place.
     synchronized(podcast.lock) {
        podcast p = podcast.get_by_id(podcast_id);
        if (p == null) return;
        adapt = new IssuesAdapter(this, p.ordered_issues());
     }
     setListAdapter(adapt);
  }

  /**
   * Checks rows from the top until the first downloaded issue and leaves existing checks as they
   * are. With rows [not, not, downloaded, not], only the first two are checked.
   */
  public void selnewClicked(View view) {
     BaseAdapter adapt = (BaseAdapter)this.getListAdapter();
     int count = adapt.getCount();
     for (int i = 0; i < count; i++) {
        IssuesAdapter.issue_details details;
        details = (IssuesAdapter.issue_details)adapt.getItem(i);
        if (details == null) continue;
        if (details.downloaded) break;
        details.to_dl = true;
     }
     adapt.notifyDataSetChanged();
  }

  /**
   * First counts the checked rows, to report the number or reject an empty selection. Then, under
   * the lock, it starts each checked issue's download and clears its check.
   */
  public void downloadClicked(View view) {
     BaseAdapter adapt = (BaseAdapter)this.getListAdapter();
     int cnt = 0;
     for (int i = 0; i < adapt.getCount(); i++) {
        IssuesAdapter.issue_details details;
        details = (IssuesAdapter.issue_details)adapt.getItem(i);
        if (details == null) continue;
        if (details.to_dl) cnt++;
     }
     if (cnt == 0) {
        misc.toast(this, "Nothing selected to download");
        return;
     }
     misc.toast(this, "Starting " + cnt + " downloads");
     synchronized(podcast.lock) {
        podcast p = podcast.get_by_id(podcast_id);
        // If the podcast was deleted in the meantime, the list is rebuilt instead of starting any
        // download.
        if (p == null) { update_list(); return; }
        for (int i = 0; i < adapt.getCount(); i++) {
           IssuesAdapter.issue_details details;
           details = (IssuesAdapter.issue_details)adapt.getItem(i);
           if (details == null) continue;
           if (!details.to_dl) continue;
           p.issue_by_id(details.id).download(this);
           details.to_dl = false;
        }
     }
     adapt.notifyDataSetChanged();
  }

  @Override
  protected void onListItemClick(ListView l, View v, int pos, long id) {
     super.onListItemClick(l, v, pos, id);
     BaseAdapter adapt = (BaseAdapter)l.getAdapter();
     if (pos >= adapt.getCount()) return;
     IssuesAdapter.issue_details selected;
     selected = (IssuesAdapter.issue_details)adapt.getItem(pos);
     if (selected == null) return;
     // Passes both ids, since IssueView needs the podcast id and the issue id to find the issue.
     Intent intent = new Intent(this, IssueView.class);
     intent.putExtra("podcast_id", podcast_id);
     intent.putExtra("issue_id", selected.id);
     startActivity(intent);
  }
}
