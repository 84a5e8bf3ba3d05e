/*
 * Drives each job of the podcast app end to end. A test starts from the launcher or a view intent,
 * clicks labels and menu items, and follows the intents each screen starts. It waits on the local
 * feed server and on downloads before it checks rows, titles, toasts, files and stored
 * preferences. Screens are reached only through Harness's stack, so lifecycle calls come in device
 * order, and tests edit Harness's served map to make fetches fail.
 */
package org.lantenia.pd;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One test a job of the app, each run through the activities as the manifest joins them. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest extends Harness {
  private static void tap(ListView list, int pos) {
     // The row view comes from the adapter, and the position also serves as the row id.
     list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
  }

  /** Picks an options menu item through the activity's window, which inflates the menu first. */
  private static void menu(android.app.Activity a, int id) {
     // This returns false when no menu item has that id, and the assert turns that into a failure.
     assertTrue(a.getWindow().performPanelIdentifierAction(android.view.Window.FEATURE_OPTIONS_PANEL, id, 0));
  }

  private static void type(android.app.Activity a, int id, String text) {
     ((EditText)a.findViewById(id)).setText(text);
  }

  /** A podcast fetched through the launcher's auto-refresh, with its IssueList open. */
  private IssueList fetchedIssueList() throws Exception {
     // A last_checked of 0 makes the launcher fetch this feed on its own.
     stored("Mine", "/feed.xml", 0);
     PodcastList list = launch();
     // A row's second text is the feed title once the feed is fetched and "-" before.
     waitFor(() -> rows(list).get(0).get(1).equals("Test Feed"));
     tap(list.getListView(), 0);
     return next();
  }

  @Test
  public void podcastListShowsNewestFirstRefreshesStaleOnesAndOpensIssues() throws Exception {
     List<String> hits = new java.util.concurrent.CopyOnWriteArrayList<>();
     // This context is more specific than "/", so it takes these requests; hits records any fetch
     // of Quiet's feed.
     server.createContext("/quiet.xml", ex -> { hits.add("quiet"); ex.sendResponseHeaders(404, -1); ex.close(); });
     // Checked just now, so Quiet is not stale and must not be fetched.
     stored("Quiet", "/quiet.xml", System.currentTimeMillis());
     String fresh = stored("Fresh", "/feed.xml", 0);
     PodcastList list = launch();
     assertEquals("Podcast List", list.getTitle().toString());
     assertTrue(texts(list.getWindow().getDecorView()).containsAll(List.of("Add", "Refresh")));
     waitFor(() -> rows(list).get(0).get(1).equals("Test Feed"));
     // Fresh is stored after Quiet but comes first because its fetched issues are newer; both of
     // its episodes count as new.
     assertEquals(List.of("Fresh", "Test Feed", "Mar 3, 2020 (2 new)"), rows(list).get(0));
     // Quiet was never fetched, so its title shows "-"; only its first two texts are compared.
     assertEquals(List.of("Quiet", "-"), rows(list).get(1).subList(0, 2));
     assertTrue(hits.isEmpty());
     tap(list.getListView(), 0);
     Intent started = shadowOf(list).getNextStartedActivity();
     assertEquals(IssueList.class.getName(), started.getComponent().getClassName());
     assertEquals(fresh, started.getStringExtra("podcast_id"));
  }

  @Test
  public void addSavesThePodcastAndFetchesItsFeed() throws Exception {
     PodcastList list = launch();
     click(list, "Add");
     PodcastEdit edit = next();
     type(edit, R.id.label, "Mine");
     type(edit, R.id.url, base + "/feed.xml");
     click(edit, "Save");
     // The list stays paused until the feed is in, so only Save can have fetched it.
     stack.pop().pause().stop().destroy();
     // The test relies on the first podcast after reset getting id "1".
     waitFor(() -> "Test Feed".equals(podcast.get_by_id("1").title));
     // Only now is the list resumed, so the row it shows must come from what Save stored.
     stack.peek().resume();
     assertEquals(List.of("Mine", "Test Feed", "Mar 3, 2020 (2 new)"), rows(list).get(0));
     // The podcasts set holds one entry per saved podcast.
     assertEquals(1, pref.getStringSet("podcasts", null).size());
  }

  @Test
  public void emptyFieldsOrCancelSaveNothing() throws Exception {
     PodcastList list = launch();
     click(list, "Add");
     PodcastEdit edit = next();
     type(edit, R.id.url, base + "/feed.xml");
     // The label is left empty, so this Save must store nothing.
     click(edit, "Save");
     // settle closes the finished edit screen and resumes the list before the next Add.
     settle();
     click(list, "Add");
     edit = next();
     type(edit, R.id.label, "Mine");
     type(edit, R.id.url, base + "/feed.xml");
     click(edit, "Cancel");
     settle();
     assertTrue(rows(list).isEmpty());
     // Nothing was ever stored, so the key is absent rather than an empty set.
     assertNull(pref.getStringSet("podcasts", null));
  }

  @Test
  public void feedLinkOpensPodcastEditFilledInAndSaveSubscribes() throws Exception {
     Intent link = new Intent(Intent.ACTION_VIEW);
     // A browsable RSS link resolves to PodcastEdit, which open starts with the URL already filled
     // in.
     link.addCategory(Intent.CATEGORY_BROWSABLE);
     link.setDataAndType(Uri.parse(base + "/feed.xml"), "application/rss+xml");
     PodcastEdit edit = open(link);
     assertEquals(base + "/feed.xml", ((EditText)edit.findViewById(R.id.url)).getText().toString());
     type(edit, R.id.label, "Linked");
     click(edit, "Save");
     settle();
     waitFor(() -> "Test Feed".equals(podcast.get_by_id("1").title));
     assertEquals(1, podcast.all_podcasts.size());
  }

  @Test
  public void refreshFetchesTheFeedAndAddsNoIssueTwice() throws Exception {
     // The current time keeps the launcher from fetching, so only Refresh does; the "-" below
     // confirms it.
     String id = stored("Mine", "/feed.xml", System.currentTimeMillis());
     PodcastList list = launch();
     assertEquals("-", rows(list).get(0).get(1));
     for (int round = 0; round < 2; round++) {
        long checked = podcast.get_by_id(id).last_checked;
        // Lets the clock move so that the new last_checked is strictly greater than the old one.
        Thread.sleep(2);
        click(list, "Refresh");
        waitFor(() -> podcast.get_by_id(id).last_checked > checked);
     }
     assertEquals("Test Feed", rows(list).get(0).get(1));
     // Two fetches of the same two-item feed still leave two issues.
     assertEquals(2, podcast.get_by_id(id).ordered_issues().size());
     // The issues are stored under the podcast's own id key.
     assertTrue(pref.getString(id, null).contains("Episode Two"));
  }

  @Test
  public void feedFailuresToastAndLoseNothing() throws Exception {
     IssueList issues = fetchedIssueList();
     // Served with a 200, so this failure comes from parsing.
     served.put("/feed.xml", "not xml at all");
     menu(issues, R.id.refresh);
     waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
     assertTrue(ShadowToast.getTextOfLatestToast().startsWith("failed to process RSS: "));
     // Now a 404, so the download itself fails.
     served.remove("/feed.xml");
     menu(issues, R.id.refresh);
     // The first toast is still the latest, so this wait needs the exact text.
     waitFor(() -> "failed to download RSS".equals(ShadowToast.getTextOfLatestToast()));
     // Neither failure changed the title or the two issues.
     assertEquals("Podcast: Mine - Test Feed", issues.getTitle().toString());
     assertEquals(2, rows(issues).size());
  }

  @Test
  public void issueListShowsIssuesNewestFirstAndOpensIssueView() throws Exception {
     IssueList issues = fetchedIssueList();
     assertEquals("Podcast: Mine - Test Feed", issues.getTitle().toString());
     // Each row has four texts, with the newest issue first; both are new before any download.
     assertEquals(List.of(List.of("", "Episode Two", "Mar 3, 2020", "new"),
                          List.of("", "Episode One", "Mar 2, 2020", "new")), rows(issues));
     // Row 1 is Episode One, the older issue.
     tap(issues.getListView(), 1);
     IssueView view = next();
     assertTrue(((TextView)view.findViewById(R.id.text)).getText().toString().startsWith("Title: Episode One\n"));
     // Home finishes the issue list.
     assertTrue(shadowOf(issues).clickMenuItem(android.R.id.home));
     assertTrue(issues.isFinishing());
  }

  @Test
  public void selectNewThenDownloadStoresTheFilesAndMarksThemDownloaded() throws Exception {
     IssueList issues = fetchedIssueList();
     click(issues, "Download");
     // Shown at once, since nothing is selected and no download starts.
     assertEquals("Nothing selected to download", ShadowToast.getTextOfLatestToast());
     // With Episode One's audio gone, its download fails while Episode Two's succeeds.
     served.remove("/one.mp3");
     click(issues, "Select new");
     click(issues, "Download");
     // Both downloads start; the 404 only shows later as not-downloaded.
     assertEquals("Starting 2 downloads", ShadowToast.getTextOfLatestToast());
     // Row 0 is Episode Two, since rows are newest first.
     waitFor(() -> issue.pending_issue.isEmpty() && rows(issues).get(0).get(3).equals("downloaded"));
     assertEquals("not-downloaded", rows(issues).get(1).get(3));
     File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS), "Mine");
     // The file sits in the public Podcasts folder under the label, named by date and title, and
     // holds the served body.
     assertEquals("second episode's audio", Files.readString(new File(dir, "20200303-episode_two.mp3").toPath()));
  }

  @Test
  public void editMenuKeepsChangesOnSaveAndDropsThemOnCancel() throws Exception {
     IssueList issues = fetchedIssueList();
     menu(issues, R.id.edit);
     PodcastEdit edit = next();
     // The texts come in screen order: feed title, each field's caption and value, then the two
     // buttons.
     assertEquals(List.of("Test Feed", "Label", "Mine", "URL", base + "/feed.xml", "Save", "Cancel"),
                  texts(edit.findViewById(android.R.id.content)));
     type(edit, R.id.label, "Renamed");
     click(edit, "Save");
     // settle resumes IssueList, whose title then shows the new label.
     settle();
     assertEquals("Podcast: Renamed - Test Feed", issues.getTitle().toString());
     menu(issues, R.id.edit);
     edit = next();
     type(edit, R.id.label, "Dropped");
     click(edit, "Cancel");
     settle();
     // Cancel leaves the label from the last Save.
     assertEquals("Podcast: Renamed - Test Feed", issues.getTitle().toString());
  }

  @Test
  public void deleteAsksAndRemovesThePodcastOnYesOnly() throws Exception {
     IssueList issues = fetchedIssueList();
     menu(issues, R.id.delete);
     AlertDialog ask = (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
     assertEquals("DELETE: Are you sure?", shadowOf(ask).getMessage().toString());
     // No closes the dialog and leaves IssueList open.
     ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
     settle();
     assertFalse(issues.isFinishing());
     menu(issues, R.id.delete);
     ((AlertDialog)ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
     // Yes finishes IssueList; settle pops it and resumes PodcastList, which is then on top.
     settle();
     assertTrue(rows((PodcastList)stack.peek().get()).isEmpty());
     assertTrue(pref.getStringSet("podcasts", null).isEmpty());
     // The podcast's own key "1" goes, as well as its entry in the set.
     assertNull(pref.getString("1", null));
  }

  @Test
  public void issueViewDownloadsAndListenPlaysTheFileThroughTheProvider() throws Exception {
     IssueList issues = fetchedIssueList();
     tap(issues.getListView(), 0);
     IssueView view = next();
     TextView text = view.findViewById(R.id.text);
     // Episode Two is the top row and is not yet downloaded, so Listen starts disabled.
     assertTrue(text.getText().toString().startsWith("Title: Episode Two\nURL: " + base + "/two.mp3\nDate: "));
     assertFalse(view.findViewById(R.id.listen).isEnabled());
     click(view, "Download");
     waitFor(() -> view.findViewById(R.id.listen).isEnabled());
     // After the download, the text ends with the stored path and the length, 22 bytes of served
     // body.
     assertTrue(text.getText().toString().endsWith("/Mine/20200303-episode_two.mp3\nLength: 22"));
     click(view, "Listen");
     Intent play = shadowOf(view).getNextStartedActivity();
     assertEquals("audio/mpeg", play.getType());
     // The player gets a content URI with read permission rather than a file path.
     assertEquals("content", play.getData().getScheme());
     assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
     // Reading through the resolver shows that the provider serves the downloaded file.
     try (InputStream in = view.getContentResolver().openInputStream(play.getData())) {
        assertEquals("second episode's audio", new String(in.readAllBytes()));
     }
     click(view, "Cancel");
     assertTrue(view.isFinishing());
  }

  @Test
  public void podcastsAndIssuesAreReadBackInANewProcess() throws Exception {
     IssueList issues = fetchedIssueList();
     click(issues, "Select new");
     click(issues, "Download");
     waitFor(() -> issue.pending_issue.isEmpty());
     // Finishing and settling bring PodcastList back to the top.
     issues.finish();
     settle();
     stack.peek().pause();
     // The stored value for podcast "1" starts with a b, the URL's length, a space and the URL.
     assertTrue(pref.getString("1", null).startsWith("b" + (base + "/feed.xml").length() + " " + base + "/feed.xml"));
     // Clearing these statics acts like a new process, so launch has to read everything back from
     // preferences.
     podcast.all_podcasts = null;
     issue.last_used_id = 0;
     podcast.podcast_enum_counter = 0;
     PodcastList list = launch();
     // No "(n new)" appears once both issues are downloaded.
     assertEquals(List.of("Mine", "Test Feed", "Mar 3, 2020"), rows(list).get(0));
     tap(list.getListView(), 0);
     assertEquals(List.of(List.of("", "Episode Two", "Mar 3, 2020", "downloaded"),
                          List.of("", "Episode One", "Mar 2, 2020", "downloaded")), rows(next()));
  }
}
