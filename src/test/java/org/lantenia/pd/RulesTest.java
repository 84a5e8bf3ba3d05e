/*
 * Checks the rules under the app's jobs without screens: the stored form of a podcast and its
 * issues, how the reader handles a type mismatch, and how dates in RSS form are read. It also
 * checks how issue file names are built, what parse_rss keeps from a feed, and how podcasts and
 * issues are ordered. Each test builds podcasts and issues in memory, starting from an empty
 * podcast set and zeroed counters.
 */
package org.lantenia.pd;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules that the jobs rest on: the stored format, dates, file names, RSS and ordering. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
  @Before
  public void reset() {
     // Unlike Harness, this starts from an empty set rather than null.
     podcast.all_podcasts = new HashSet<podcast>();
     podcast.podcast_enum_counter = 0;
     issue.last_used_id = 0;
  }

  private static podcast podcast(String label) {
     podcast p = new podcast();
     p.label = label;
     return p;
  }

  private static issue add(podcast p, String title, String date, String url) {
     issue i = new issue(title, date, url);
     p.add_issue(i);
     return i;
  }

  private static List<String> titles(Iterable<issue> issues) {
     List<String> out = new ArrayList<>();
     for (issue i : issues) out.add(i.title);
     return out;
  }

  /**
   * Reads the given Calendar fields in the default time zone, separated by spaces; MONTH counts
   * from zero, so 1 is added, and March gives 3.
   */
  private static String field(long millis, int... fields) {
     Calendar c = Calendar.getInstance();
     c.setTimeInMillis(millis);
     StringBuilder s = new StringBuilder();
     for (int f : fields) s.append(c.get(f) + (f == Calendar.MONTH ? 1 : 0)).append(' ');
     return s.toString().trim();
  }

  @Test
  public void podcastWithIssuesIsSavedAndLoadedFieldForField() {
     podcast p = podcast("Läbel");
     p.url = "http://h/feed.xml";
     // This title holds tokens shaped like the stored length prefixes, and they must come back as
     // plain text.
     p.title = "Title b12 l3 t";
     // These extremes must survive the round trip: the largest long here and a date before 1970
     // below.
     p.last_checked = Long.MAX_VALUE;
     issue old = add(p, "Old", null, "http://h/old.mp3");
     old.pubDate = -86400000L;
     old.downloaded = true;
     add(p, "New", "03 Mar 2020 10:00", "http://h/new.mp3");
     podcast q = new podcast();
     // Reading under id "7" also raises the counter to 7.
     q.from_setting(p.to_setting(), "7");
     assertEquals(List.of("http://h/feed.xml", "Läbel", "Title b12 l3 t", "7"), List.of(q.url, q.label, q.title, q.id));
     assertEquals(Long.MAX_VALUE, q.last_checked);
     assertEquals(7, podcast.podcast_enum_counter);
     List<issue> loaded = new ArrayList<>(q.ordered_issues());
     assertEquals(List.of("New", "Old"), titles(loaded));
     issue back = loaded.get(1);
     // Old keeps its id and its 1969 date.
     assertEquals(List.of(-86400000L, (long)old.id), List.of(back.pubDate, (long)back.id));
     assertEquals("http://h/old.mp3", back.url);
     assertTrue(back.downloaded);
     assertFalse(loaded.get(0).downloaded);
  }

  @Test
  public void readOfTheWrongTypeConsumesNothing() {
     bytewriter bw = new bytewriter();
     bw.putLong(-42);
     bw.putString("x");
     bw.putBoolean(true);
     bytereader br = new bytereader(bw.toString());
     // The next item is a long, so getString gives null and leaves it in place; getBoolean gives
     // false in the same way.
     assertNull(br.getString());
     assertFalse(br.getBoolean());
     assertEquals(-42, br.getLong());
     // The reader is now at the string, so getLong gives 0 and consumes nothing.
     assertEquals(0, br.getLong());
     assertEquals("x", br.getString());
     assertTrue(br.getBoolean());
  }

  @Test
  public void rfc822DatesAreParsed() {
     int[] all = { Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND };
     assertEquals("2020 3 3 10 20 30", field(new issue("t", "Tue, 03 Mar 2020 10:20:30 GMT", "u").pubDate, all));
     // Two-digit years: 69 reads as 2069 and 70, below, as 1970; the seconds may be missing.
     assertEquals("2069 12 1 23 5 0", field(new issue("t", "1 Dec 69 23:05 +0000", "u").pubDate, all));
     // A lower-case month name is accepted.
     assertEquals("1970 7 4", field(new issue("t", "Sat, 4 jul 70 00:00", "u").pubDate, Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH));
     // Out-of-range days roll over: February 2021 has 28 days, so the 31st becomes March 3.
     assertEquals("2021 3 3", field(new issue("t", "31 Feb 2021 08:00", "u").pubDate, Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH));
  }

  @Test
  public void issueFileNamesFollowTheirRules() {
     podcast p = podcast("Show");
     // The name is a yyyyMMdd date, a dash and the lower-cased title, with ", " and "!" each
     // turned into underscores; the extension comes after the last dot of the URL path.
     assertEquals("20200303-hello__world_.mp3", add(p, "Hello, World!", "3 Mar 2020 10:00", "http://h/a.b/x.mp3").get_file().getName());
     // The query is dropped before the extension is looked for.
     assertEquals("20200303-ep.ogg", add(p, "Ep", "3 Mar 2020 10:00", "http://h/ep.ogg?v=1.2").get_file().getName());
     // A path with no extension gives .mp3.
     assertEquals("20200303-ep.mp3", add(p, "Ep", "3 Mar 2020 10:00", "http://localhost/ep?id=3").get_file().getName());
     // A 12-letter extension is cut to 9 letters.
     assertEquals("20200303-ep.abcdefghi", add(p, "Ep", "3 Mar 2020 10:00", "http://h/ep.abcdefghijkl").get_file().getName());
     String name = add(p, "A very long title that goes on and on and on", "3 Mar 2020 10:00", "http://h/l.mp3").get_file().getName();
     assertEquals("20200303-a_very_long_title_that_goes.mp3", name);
     // Here the title part is cut to 27 characters, so the whole name is 40: 9 + 27 + 4.
     assertEquals(40, name.length());
     issue multibyte = add(p, "Café", "3 Mar 2020 10:00", "http://h/c.mp3");
     // The é becomes two spaces in the title, which the file name then shows as two underscores.
     assertEquals("Caf  ", multibyte.title);
     assertEquals("20200303-caf__.mp3", multibyte.get_file().getName());
  }

  @Test
  public void parseRssTakesTheFeedTitleAndEnclosedItemsOnce() throws Exception {
     podcast p = podcast("Show");
     add(p, "Known", "1 Mar 2020 10:00", "http://h/1.mp3");
     // This feed has an item before the feed title, a title inside image, an item with no
     // enclosure and an item whose enclosure is already known.
     String feed = "<rss><channel><item><title>Early</title><enclosure url=\"http://h/0.mp3\"></item>"
        + "<title>Feed</title><image><title>Logo</title></image>"
        + "<item><title>No file</title></item>"
        + "<item><title>Again</title><pubDate>2 Mar 2020 10:00</pubDate><enclosure url=\"http://h/1.mp3\"/></item>"
        + "</channel></rss>";
     new DownloadReceiver().parse_rss(p, new ByteArrayInputStream(feed.getBytes()));
     // Only the channel's own title counts; Logo, inside image, does not.
     assertEquals("Feed", p.title);
     // Early is kept even though it comes before the title. No file has no enclosure and Again
     // repeats Known's URL, so neither is added. Known is dated and sorts before the undated
     // Early.
     assertEquals(List.of("Known", "Early"), titles(p.ordered_issues()));
  }

  @Test
  public void podcastsAndIssuesAreOrderedNewestFirstAndNewOnesCounted() {
     podcast older = podcast("Older");
     podcast newer = podcast("Newer");
     older.from_user("http://h/o", "Older");
     newer.from_user("http://h/n", "Newer");
     add(older, "O", "1 Jan 2019 10:00", "http://h/o.mp3");
     add(newer, "A", "1 Jan 2020 10:00", "http://h/a.mp3");
     add(newer, "C", "3 Jan 2020 10:00", "http://h/c.mp3");
     // A and C are not downloaded, yet the last assertion counts only one issue as new.
     add(newer, "B", "2 Jan 2020 10:00", "http://h/b.mp3").downloaded = true;
     older.new_issues();
     newer.new_issues();
     List<String> order = new ArrayList<>();
     for (podcast p : podcast.ordered_podcasts()) order.add(p.label);
     // Newer's latest issue, from 2020, puts it ahead of Older's from 2019.
     assertEquals(List.of("Newer", "Older"), order);
     assertEquals(List.of("C", "B", "A"), titles(newer.ordered_issues()));
     // updated_text is last_updated in the default date format followed by the new count.
     assertEquals(java.text.DateFormat.getDateInstance().format(new java.util.Date(newer.last_updated)) + " (1 new)", newer.updated_text());
  }
}
