/*
 * Gives each Robolectric test a fresh app: reset empties the app's static podcast and issue state
 * and starts an HTTP server on a free local port, seeded with a two-item feed and two audio
 * bodies. The server answers from the served map, which tests edit to make fetches fail. Tests
 * move through screens with open, launch and next, which push activity controllers on stack, and
 * with settle, which pops the finished ones and resumes the one below. waitFor and the view
 * helpers let them wait on background work and read or click what the screen shows.
 */
package org.lantenia.pd;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up for the Robolectric tests: resets the app's static state, serves feeds and audio
 * from an HTTP server on 127.0.0.1, and walks activities as the framework would.
 */
public abstract class Harness {
  /**
   * reset swaps BASE for the server's address, so each enclosure points at /one.mp3 or /two.mp3 on
   * this server; the later pubDate makes Episode Two the newest.
   */
  protected static final String FEED = "<rss><channel><title>Test Feed</title>"
     + "<item><title>Episode One</title><pubDate>Mon, 02 Mar 2020 10:00:00 GMT</pubDate>"
     + "<enclosure url=\"BASE/one.mp3\" type=\"audio/mpeg\"/></item>"
     + "<item><title>Episode Two</title><pubDate>Tue, 03 Mar 2020 10:00:00 GMT</pubDate>"
     + "<enclosure url=\"BASE/two.mp3\" type=\"audio/mpeg\"/></item>"
     + "</channel></rss>";

  /**
   * Maps a request path to its response body; a path that is missing gets a 404. It is concurrent
   * because the server's thread reads it while tests change it.
   */
  protected final Map<String, String> served = new ConcurrentHashMap<>();
  /**
   * The head is the activity on screen: open pushes there and settle pops from there.
   */
  protected final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
  protected HttpServer server;
  protected String base;
  protected SharedPreferences pref;

  @Before
  public void reset() throws Exception {
     // These statics can outlive a test within the same class loader, so each test resets them to
     // start from an empty app.
     podcast.all_podcasts = null;
     podcast.pending_rss.clear();
     podcast.podcast_enum_counter = 0;
     podcast.any_changed = false;
     issue.pending_issue.clear();
     issue.last_used_id = 0;
     Updater.clear();
     pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
     // Port 0 lets the system pick a free port, which is read back below into base.
     server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
     server.createContext("/", ex -> {
        String body = served.get(ex.getRequestURI().getPath());
        // getBytes uses the default charset, so lengths count bytes: "second episode's audio" is
        // 22, the Length an issue view shows.
        byte[] bytes = body == null ? new byte[0] : body.getBytes();
        ex.getResponseHeaders().add("Content-Type",
           ex.getRequestURI().getPath().endsWith(".mp3") ? "audio/mpeg" : "application/rss+xml");
        // A length of -1 sends no body, which suits the 404 case, where the array written is
        // empty.
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
     });
     server.start();
     base = "http://127.0.0.1:" + server.getAddress().getPort();
     served.put("/feed.xml", FEED.replace("BASE", base));
     served.put("/one.mp3", "first episode's audio");
     served.put("/two.mp3", "second episode's audio");
  }

  @After
  public void stopServer() {
     // A delay of 0 stops the server without waiting for exchanges still in progress.
     server.stop(0);
  }

  /** Stores a podcast as the app does and drops it from memory, as a new process would. */
  protected String stored(String label, String path, long last_checked) {
     // Loading first keeps podcasts stored by earlier calls, so two calls leave two podcasts, as
     // the first test in JobsTest needs.
     podcast.load_podcasts(pref);
     podcast p = new podcast();
     p.from_user(base + path, label);
     // Tests pass 0 to make the launcher fetch this podcast and the current time to keep it from
     // being fetched.
     p.last_checked = last_checked;
     podcast.save_podcasts(pref);
     // Dropping the in-memory set makes the next activity read the podcasts back from preferences.
     podcast.all_podcasts = null;
     return p.id;
  }

  /** Opens the activity that the package manager resolves the intent to, pausing the one on top. */
  @SuppressWarnings("unchecked")
  protected <T extends Activity> T open(Intent intent) throws Exception {
     ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
     assertNotNull("no activity for " + intent, info);
     // Pausing the top activity before the new one starts follows the order a device keeps when
     // one activity covers another.
     if (!stack.isEmpty()) stack.peek().pause();
     Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
     // setup takes the new activity through create, start and resume before it becomes the top.
     stack.push(Robolectric.buildActivity(cls, intent).setup());
     // The cast is unchecked, so asking for the wrong activity type fails with a
     // ClassCastException where the result is assigned.
     return (T)stack.peek().get();
  }

  protected <T extends Activity> T launch() throws Exception {
     return open(RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("org.lantenia.pd"));
  }

  /** Opens the activity that the top one started. */
  protected <T extends Activity> T next() throws Exception {
     // getNextStartedActivity removes the intent it returns, so each started activity is opened
     // only once.
     Intent intent = shadowOf(stack.peek().get()).getNextStartedActivity();
     assertNotNull("nothing started", intent);
     return open(intent);
  }

  /** Closes finished activities and resumes the one below, as the framework would. */
  protected void settle() {
     // Idling first runs work posted by finish or a dialog click before isFinishing is read.
     shadowOf(Looper.getMainLooper()).idle();
     // This loops because the activity resumed below may itself be finishing.
     while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
        stack.pop().pause().stop().destroy();
        if (!stack.isEmpty()) stack.peek().resume();
     }
     // Runs the work that the resume posted.
     shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until cond holds, while downloads and parsing go on in other threads. */
  protected void waitFor(BooleanSupplier cond) throws InterruptedException {
     long end = System.currentTimeMillis() + 10000;
     while (true) {
        // Idling each round runs callbacks that background threads post to the main thread, such
        // as broadcasts, before cond is checked.
        shadowOf(Looper.getMainLooper()).idle();
        if (cond.getAsBoolean()) return;
        // cond is checked before the deadline, so a cond that holds on the last round still
        // passes.
        assertTrue("timed out", System.currentTimeMillis() < end);
        Thread.sleep(20);
     }
  }

  protected static void click(Activity a, String label) {
     for (TextView v : textViews(a.getWindow().getDecorView())) {
        if (label.equals(v.getText().toString())) {
           // performClick returns true only when the view has a click listener, so a matching
           // label without one fails here.
           assertTrue(v.performClick());
           return;
        }
     }
     throw new AssertionError("no " + label + " on screen");
  }

  private static List<TextView> textViews(View v) {
     List<TextView> out = new ArrayList<>();
     // Buttons and EditTexts are TextViews too, so they are collected; a parent comes before its
     // children, which gives screen order.
     if (v instanceof TextView) out.add((TextView)v);
     if (v instanceof ViewGroup) {
        for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) out.addAll(textViews(((ViewGroup)v).getChildAt(i)));
     }
     return out;
  }

  /** Every text that a view and its children show, in order. */
  protected static List<String> texts(View v) {
     List<String> out = new ArrayList<>();
     for (TextView t : textViews(v)) out.add(t.getText().toString());
     return out;
  }

  /** The rows of a list screen, each as the texts it shows. */
  protected static List<List<String>> rows(ListActivity a) {
     List<List<String>> out = new ArrayList<>();
     ListAdapter adapter = a.getListAdapter();
     // A null convertView makes the adapter build a fresh row view for each position.
     for (int i = 0; i < adapter.getCount(); i++) out.add(texts(adapter.getView(i, null, a.getListView())));
     return out;
  }
}
