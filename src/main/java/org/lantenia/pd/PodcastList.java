/*
 * Lists every podcast with its label, title and update text. Tapping a row opens IssueList for
 * that podcast, and the add button opens PodcastEdit. update_list builds a new adapter and, under
 * podcast.lock, an id_list that maps each row position to a podcast id. It runs on resume and
 * whenever Updater calls it back. onResume also calls podcast.auto_refresh after registering that
 * callback.
 */
package org.lantenia.pd;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class PodcastList extends ListActivity {
  private SharedPreferences pref = null;
  private ArrayList<String> id_list = null;

  @Override
  public void onCreate(Bundle state) {
     super.onCreate(state);
     pref = PreferenceManager.getDefaultSharedPreferences(this);
     setContentView(R.layout.podcast_list);
  }

  @Override
  public void onResume() {
     setTitle("Podcast List");
     podcast.load_podcasts(pref);
     update_list();
     super.onResume();
     Updater.register(this, new Runnable() {
        public void run() { update_list(); }
     });
     podcast.auto_refresh(this);
  }

  @Override
  public void onPause() {
     podcast.save_podcasts(pref);
     Updater.clear();
     super.onPause();
  }

  private void update_list() {
     setListAdapter(new SimpleAdapter(this, podcast_list(), R.layout.podcast_listent,
        new String[] { "label", "title", "updated" },
        new int[] { R.id.podcast_label, R.id.podcast_title, R.id.podcast_updated }));
  }

  private ArrayList<HashMap<String, String>> podcast_list() {
     ArrayList<HashMap<String, String>> list;
     list = new ArrayList<HashMap<String, String>>();
     synchronized(podcast.lock) {
        // id_list is built in the same order as the rows, so a row position indexes its podcast
        // id.
        id_list = new ArrayList<String>();
        for (podcast p : podcast.ordered_podcasts()) {
           HashMap<String, String> map = new HashMap<String, String>();
           map.put("label", p.label);
           map.put("title", (p.title != null) ? p.title : "-");
           map.put("updated", p.updated_text());
           list.add(map);
           id_list.add(p.id);
        }
     }
     return list;
  }

  public void addClicked(View view) {
     Intent intent = new Intent(this, PodcastEdit.class);
     // The explicit null id makes PodcastEdit create a new podcast.
     intent.putExtra("podcast_id", (String)null);
     startActivity(intent);
  }

  public void refreshClicked(View view) {
     synchronized(podcast.lock) {
        for (podcast p : podcast.all_podcasts) p.refresh(this);
     }
  }

  @Override
  protected void onListItemClick(ListView l, View v, int pos, long id) {
     super.onListItemClick(l, v, pos, id);
     synchronized(podcast.lock) {
        if (id_list == null) return;
        // Rejects positions that fall outside the list built by the last update_list.
        if (pos < 0 || pos >= id_list.size()) return;
        String podcast_id = id_list.get(pos);
        if (podcast_id == null) return;
        Intent intent = new Intent(this, IssueList.class);
        intent.putExtra("podcast_id", podcast_id);
        startActivity(intent);
     }
  }
}
