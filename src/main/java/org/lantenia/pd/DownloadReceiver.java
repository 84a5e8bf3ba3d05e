/*
 * Handles DownloadManager broadcasts by matching the download id against two pending tables kept
 * under podcast.lock, one for feed downloads and one for issue downloads. A claimed feed download
 * has its file opened and parsed on a background thread, which goAsync keeps alive until
 * PendingResult.finish. On that thread parse_rss walks the XML and hands each item element to
 * parse_item, which adds issues to the podcast. A claimed issue download only sets that issue's
 * downloaded flag. Both paths end by calling Updater.update.
 */
package org.lantenia.pd;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Xml;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DownloadReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
     final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
     DownloadManager mgr = (DownloadManager)context.getSystemService(
       Context.DOWNLOAD_SERVICE);
     // -1 is used when the intent carries no download id.
     long dl_id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
     // The feed table is tried first, and the issue table only when check_rss returns false.
     if (check_rss(context, pref, mgr, dl_id)) return;
     if (check_issue(context, pref, mgr, dl_id)) return;
  }

  private boolean check_rss(final Context ctx, final SharedPreferences pref,
                            final DownloadManager mgr, final long dl_id) {
     final String podcast_id;
     // Get and remove happen in one locked step, so a repeated broadcast for the same id finds
     // nothing and is ignored.
     synchronized(podcast.lock) {
        podcast_id = podcast.pending_rss.get(dl_id);
        podcast.pending_rss.remove(dl_id);
     }
     if (podcast_id == null) return false;
     final ParcelFileDescriptor pfd;
     try {
        pfd = mgr.openDownloadedFile(dl_id);
     } catch(FileNotFoundException e) {
        misc.toast(ctx, "failed to download RSS");
        return false;
     }
     // goAsync lets the thread outlive onReceive, so every exit of the thread below has to call
     // pending.finish.
     final BroadcastReceiver.PendingResult pending = goAsync();
     // parse the feed off the main thread
     (new Thread() {
        public void run() {
           podcast.load_podcasts(pref);
           synchronized(podcast.lock) {
              podcast p = podcast.get_by_id(podcast_id);
              // The podcast may have been deleted while its feed downloaded; the file is then
              // closed and the download removed unread.
              if (p == null) {
                 try { pfd.close(); } catch(IOException e) {}
                 mgr.remove(dl_id);
                 pending.finish();
                 return;
              }
              InputStream is = new ParcelFileDescriptor.AutoCloseInputStream(pfd);
              try {
                 // Issues are added while podcast.lock is held, and new_issues runs only when
                 // parsing finished without throwing.
                 parse_rss(p, is);
                 p.new_issues();
              } catch (final Exception e) {
                 // Only the message string is captured, and the toast goes through
                 // Updater.ui_if_convenient instead of being shown from this worker thread.
                 final String msg = e.getMessage();
                 Updater.ui_if_convenient(new Runnable() {
                    public void run() {
                       misc.toast(ctx, "failed to process RSS: " + msg);
                    }
                 });
              } finally {
                 try { is.close(); } catch(IOException e) {}
              }
           }
           // The download is removed and the podcasts saved whether parsing succeeded or failed.
           mgr.remove(dl_id);
           podcast.save_podcasts(pref);
           Updater.update();
           pending.finish();
        }
     }).start();
     return true;
  }

  private boolean check_issue(final Context ctx, final SharedPreferences pref,
                              final DownloadManager mgr, final long dl_id) {
     final issue.IssueCoord coord;
     synchronized(podcast.lock) {
        coord = issue.pending_issue.get(dl_id);
        issue.pending_issue.remove(dl_id);
     }
     if (coord == null) return false;
     // A null MIME type leaves the issue unmarked and returns false.
     String type = mgr.getMimeTypeForDownloadedFile(dl_id);
     if (type == null) return false;
     // The issue is marked only if both its podcast and the issue itself still exist, and
     // set_changed runs inside the same lock.
     synchronized(podcast.lock) {
        podcast p = podcast.get_by_id(coord.podcast_id);
        if (p == null) return false;
        issue i = p.issue_by_id(coord.issue_id);
        if (i == null) return false;
        i.downloaded = true;
        p.set_changed();
     }
     Updater.update();
     return true;
  }

  /**
   * Consumes events up to the closing item tag or the end of the document. Title and pubDate come
   * only from a TEXT event directly after their start tag. The enclosure's url attribute is taken,
   * and a later duplicate element overwrites an earlier one. An item without an enclosure url adds
   * nothing, and test_downloaded runs only when add_issue returns true.
   */
  public void parse_item(podcast p, XmlPullParser parser)
    throws XmlPullParserException, IOException {
    String title = null;
    String pubDate = null;
    String url = null;
    while(true) {
       int eventType = parser.next();
       if (eventType == XmlPullParser.START_TAG) {
          String name = parser.getName();
          if (name.equals("title")) {
             if (parser.next() == XmlPullParser.TEXT) title=parser.getText();
          } else if (name.equals("pubDate")) {
             if (parser.next() == XmlPullParser.TEXT) pubDate=parser.getText();
          } else if (name.equals("enclosure")) {
             url = parser.getAttributeValue(null, "url");
          }
       }
       if (eventType == XmlPullParser.END_DOCUMENT) break;
       if (eventType == XmlPullParser.END_TAG &&
           parser.getName().equals("item")) break;
    }
    if (url != null) {
       issue i = new issue(title, pubDate, url);
       if (p.add_issue(i)) i.test_downloaded(null);
    }
  }

  /**
   * With namespace processing off, prefixed tags such as itunes:title keep their prefix and don't
   * match "title". The channel title is the first title seen outside an item, because parse_item
   * has already consumed each item's contents before this loop resumes. p.title is replaced only
   * when such a title was found.
   */
  public void parse_rss(podcast p, InputStream is)
    throws XmlPullParserException, IOException {
    XmlPullParser parser = Xml.newPullParser();
    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
    String title = null;
    parser.setInput(is, null);
    parser.setFeature(Xml.FEATURE_RELAXED, true);
    while(true) {
       int eventType = parser.next();
       if (eventType == XmlPullParser.END_DOCUMENT) break;
       if (eventType == XmlPullParser.START_TAG &&
           parser.getName().equals("item")) {
          parse_item(p, parser);
          continue;
       }
       if (eventType == XmlPullParser.START_TAG &&
           parser.getName().equals("title") &&
           title == null) {
          if (parser.next() == XmlPullParser.TEXT) title = parser.getText();
       }
    }
    if (title != null) p.title = title;
  }
}
