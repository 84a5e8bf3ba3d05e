/*
 * Models a subscribed feed and holds the process-wide set of podcasts, guarded by the shared lock
 * object during loading, saving, deleting and listing. Each podcast's settings text is stored in
 * SharedPreferences under its id, with the set of ids under "podcasts". load_podcasts fills
 * all_podcasts once, and save_podcasts rewrites only podcasts flagged through set_changed. refresh
 * enqueues a download of the feed URL and records it in pending_rss. Issues are kept in a set
 * keyed by URL, so a URL already present is not added twice.
 */
package org.lantenia.pd;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.text.DateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class podcast {
    public String id = null;
    public String url = null;
    public String label = null;
    public String title = null;
    public long last_checked = 0;
    /* Date of the newest issue. */
    public long last_updated = 0;
    public long last_downloaded = 0;
    /**
     * Ordered by URL, so add_issue rejects an issue whose URL is already present.
     */
    private SortedSet<issue> issues = null;
    public boolean changed = false;

    /**
     * Null until load_podcasts runs. get_by_id and save_podcasts treat null as no podcasts.
     */
    public static Set<podcast> all_podcasts = null;
    /**
     * Maps a feed download request id to the id of the podcast being refreshed.
     */
    public static HashMap<Long, String> pending_rss =
	new HashMap<Long, String>();
    /**
     * Highest numeric podcast id seen; from_user assigns the next one.
     */
    public static int podcast_enum_counter = 0;
    public static boolean any_changed = false;
    public static Object lock = new Object();

    private static final long REFRESH_INTERVAL = 24; /* hours */

    public podcast() {
	issues = new TreeSet<issue>(new Comparator<issue>() {
		public int compare(issue a, issue b) {
		    return a.url.compareTo(b.url);
		}
	    });
    }

    /**
     * Reads fields in to_setting's order: url, label, title, last_checked, issue count, then each
     * issue.
     */
    public void from_setting(String s, String id_in) {
	bytereader br = new bytereader(s);
	url = br.getString();
	label = br.getString();
	title = br.getString();
	// to_setting writes a missing title as "", so that reads back as no title.
	if ("".equals(title)) title = null;
	id = id_in;
	try {
	    // Example: loading ids "3" and "7" leaves the counter at 7, so the next new podcast gets
	    // "8".
	    int thisid = Integer.parseInt(id);
	    if (thisid > podcast_enum_counter) {
		podcast_enum_counter = thisid;
	    }
	} catch (NumberFormatException e) {
	    /* Non-numeric ids don't affect the counter. */
	}
	last_checked = br.getLong();
	long count = br.getLong();
	while (count-- > 0) {
	    issue i = new issue(br);
	    // add_issue sets the owner and marks this podcast changed, so a freshly loaded podcast is
	    // written again on the next save.
	    add_issue(i);
	}
	find_last_updated();
    }

    public void from_user(String url_in, String label_in) {
	url = url_in;
	label = label_in;
	set_changed();
	// Only a podcast without an id gets one and joins all_podcasts. Editing an existing podcast
	// just replaces url and label.
	if (id == null) {
	    id = Integer.toString(++podcast_enum_counter);
	    all_podcasts.add(this);
	}
    }

    public String to_setting() {
	bytewriter bw = new bytewriter();
	bw.putString(url);
	bw.putString(label);
	bw.putString(title);
	bw.putLong(last_checked);
	/* last_updated is recalculated. */
	bw.putLong(issues.size());
	for (issue i : issues) {
	    i.to_setting(bw);
	}
	return bw.toString();
    }

    public void refresh(Context context) {
	DownloadManager dm = (DownloadManager)
	    context.getSystemService
	    (Context.DOWNLOAD_SERVICE);
	try {
	    Uri uri = Uri.parse(url);
	    DownloadManager.Request r =
		new DownloadManager.Request(uri);
	    r.setNotificationVisibility
		(DownloadManager.Request
		 .VISIBILITY_VISIBLE);
	    // Lets the request id be resolved back to this podcast through get_by_id.
	    long dl_id = dm.enqueue(r);
	    pending_rss.put(dl_id, id);
	} catch (Exception e) {
	    misc.toast(context,
		       "failure downloading \"" + url
		       + "\": " + e.getMessage());
	}
    }

    public void set_changed() {
	this.changed = true;
	any_changed = true;
    }

    public boolean add_issue(issue i) {
	i.owner = this;
	boolean result = issues.add(i);
	if (result)
	    set_changed();
	return result;
    }

    public void new_issues() {
	find_last_updated();
	// Records the check time used by auto_refresh's 24-hour test.
	last_checked = new Date().getTime();
	set_changed();
    }

    /**
     * Only ever raises last_updated.
     */
    private void find_last_updated() {
	for (issue i : issues) {
	    if (i.pubDate > last_updated)
		last_updated = i.pubDate;
	}
    }

    private void find_last_downloaded() {
	for (issue i : issues) {
	    if (i.downloaded) {
		if (i.pubDate > last_downloaded)
		    last_downloaded = i.pubDate;
	    }
	}
    }

    public issue issue_by_id(int id) {
	for (issue i : issues) {
	    if (i.id == id)
		return i;
	}
	return null;
    }

    public static issue issue_by_ids(String p_id, int i_id) {
	podcast p = get_by_id(p_id);
	if (p != null)
	    return p.issue_by_id(i_id);
	return null;
    }

    public String updated_text() {
	Date d = new Date(last_updated);
	DateFormat df = DateFormat.getDateInstance();
	String s = df.format(d);
	int newcount = 0;
	find_last_downloaded();

	// Counts issues not yet downloaded whose date is at or after the newest downloaded one. With
	// nothing downloaded, last_downloaded is 0 and every undownloaded issue counts.
	for (issue i : issues) {
	    if (!i.downloaded && i.pubDate >= last_downloaded)
		++newcount;
	}
	if (newcount != 0)
	    s += " (" + Integer.toString(newcount) + " new)";
	return s;
    }

    public boolean equals(podcast other) {
	// Compares by id only, as an overload of Object.equals.
	return id.equals(other.id);
    }

    public void delete(SharedPreferences
		       shared_prefs) {
	// Removes both the in-memory entry and its stored settings. The save that follows rewrites the
	// id set without this id.
	synchronized (lock) {
	    podcast.all_podcasts.remove(this);
	    SharedPreferences.Editor e = shared_prefs.edit();
	    e.remove(id);
	    e.apply();
	    any_changed = true;
	}
	podcast.save_podcasts(shared_prefs);
    }	    

    public static void load_podcasts(SharedPreferences
				     shared_prefs) {
	synchronized (lock) {
	    // Loads only once; later calls keep the in-memory set.
	    if (podcast.all_podcasts != null) return;
	    podcast.all_podcasts = new HashSet<podcast>();

	    Set<String> pls =
		shared_prefs.getStringSet("podcasts", null);
	    if (pls == null)
		return;

	    for (String id : pls) {
		if (id == null) continue;
		String in = shared_prefs.getString(id, null);
		if (in == null) continue;
		podcast p = new podcast();
		p.from_setting(in, id);
		podcast.all_podcasts.add(p);
	    }
	}
    }
    
    public static void save_podcasts(SharedPreferences
				     shared_prefs) {
	SharedPreferences.Editor e = shared_prefs.edit();
	Set<String> pls =
	    new HashSet<String>();
	synchronized (lock) {
	    if (podcast.all_podcasts == null)
		return;

	    // Returns without writing when nothing changed since the last save.
	    if (!podcast.any_changed)
		return;

	    for (podcast p : podcast.all_podcasts) {
		pls.add(p.id);
		if (p.changed) {
		    e.remove(p.id);
		    String s = p.to_setting();
		    e.putString(p.id, s);
		    p.changed = false;
		}
	    }
	    any_changed = false;
	}

	// The id set is rebuilt from the current podcasts, so deleted ids drop out.
	e.remove("podcasts");
	e.putStringSet("podcasts", pls);
	e.apply();
    }

    public static podcast get_by_id(String id) {
	if (podcast.all_podcasts == null)
	    return null;
	for (podcast p : podcast.all_podcasts) {
	    if (p.id.equals(id)) {
		return p;
	    }
	}
	return null;
    }

    public static SortedSet<podcast> ordered_podcasts() {
	SortedSet<podcast> result =
	    new TreeSet<podcast>(new Comparator<podcast>() {
		    public int compare(podcast a, podcast b) {
			// Newest last_updated comes first. Equal times return 1 unless the ids match, so no
			// podcast is dropped from the set.
			if (a.equals(b))
			    return 0;
			if (a.last_updated > b.last_updated)
			    return -1;
			return 1;
		    }
		});
	synchronized (lock) {
	    for (podcast p : podcast.all_podcasts) {
		result.add(p);
	    }
	}
	return result;
    }

    public SortedSet<issue> ordered_issues() {
	SortedSet<issue> result =
	    new TreeSet<issue>(new Comparator<issue>() {
		    public int compare(issue a, issue b) {
			// Newest pubDate comes first. Only issues with the same URL can compare equal, and
			// URLs are already unique in issues, so every issue is kept.
			if (a.pubDate > b.pubDate)
			    return -1;
			if (a.equals(b))
			    return 0;
			return 1;
		    }
		});
	synchronized (lock) {
	    for (issue i : issues) {
		result.add(i);
	    }
	}
        return result;
    }

    public static void auto_refresh(Context context) {
	synchronized (lock) {
	    // 24 * 60 * 60000 = 86,400,000 ms. Podcasts last checked at or before that point are
	    // refreshed.
	    long long_ago =
		new Date().getTime() - (REFRESH_INTERVAL * 60 * 60000);
	    for (podcast p: podcast.all_podcasts) {
		if (p.last_checked <= long_ago) {
		    p.refresh(context);
		}
	    }
	}
    }

    /**
     * A directory named by label under the public podcasts folder. Issue files are named and
     * downloaded into it.
     */
    public File dl_path() {
	return new File(Environment.
			getExternalStoragePublicDirectory
			(Environment.DIRECTORY_PODCASTS),
			label);
    }
}
