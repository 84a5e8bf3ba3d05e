/*
 * Models one podcast episode: title, publication time, media URL, a downloaded flag and a numeric
 * id taken from a static counter. An issue is built either from feed text (title, RFC 822 date,
 * URL) or read back from a bytereader in the same field order that to_setting writes. Its local
 * file name comes from the date, the title and the URL's extension, inside the owner podcast's
 * download directory. download enqueues a DownloadManager request to that file and records it in
 * pending_issue, listen opens the file in a viewer, and test_downloaded rechecks the file and
 * marks the owner changed.
 */
package org.lantenia.pd;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class issue {
    public String title = null;
    public long pubDate = 0;
    public String url = null;
    public boolean downloaded = false;
    public int id = 0;
    public podcast owner = null;
    /**
     * Read position shared by get_822int and get_822month; rfc822_to_date resets it to 0 before
     * each parse.
     */
    private int date_ofs;

    /**
     * Highest id seen. Both constructors raise it, so new issues get ids above any loaded ones.
     */
    public static int last_used_id = 0;
    public class IssueCoord {
	public String podcast_id;
	public int issue_id;
	IssueCoord(String p, int i) { podcast_id = p; issue_id = i; }
    };
    /**
     * Maps a DownloadManager request id to the podcast id and issue id being fetched.
     */
    public static HashMap<Long, IssueCoord> pending_issue = new HashMap<Long, IssueCoord>();

    /**
     * Field order must match to_setting: title, pubDate, url, downloaded, id.
     */
    public issue(bytereader br) {
	title = br.getString();
	pubDate = br.getLong();
	url = br.getString();
	downloaded = br.getBoolean();
	id = (int)br.getLong();
	if (id > last_used_id) last_used_id = id;
    }

    public void to_setting(bytewriter bw) {
	bw.putString(title);
	bw.putLong(pubDate);
	bw.putString(url);
	bw.putBoolean(downloaded);
	bw.putLong(id);
    }

    public issue(String in_title,
		 String in_date,
		 String in_url) {
	// A null title becomes empty. A null date leaves pubDate at 0.
	if (in_title == null) in_title = "";
	title = filter_title(in_title);
	if (in_date != null)
	    pubDate = rfc822_to_date(in_date).getTime();
	url = in_url;
	downloaded = false;
	id = ++last_used_id;
    }

    /**
     * Compares by URL only, the same key podcast's issue set sorts on. This overloads
     * Object.equals rather than overriding it.
     */
    public boolean equals(issue other) {
	return url.equals(other.url);
    }

    public void download(Context context) {
	File f = get_file();
	try {
	    // Creates the podcast directory before the request so the destination path exists. Any
	    // exception, including an unparsable URL, is shown as a toast.
	    owner.dl_path().mkdirs();
	    DownloadManager dm = (DownloadManager)
		context.getSystemService
		(Context.DOWNLOAD_SERVICE);
	    Uri uri = Uri.parse(url);
	    DownloadManager.Request r = new DownloadManager.Request(uri);
	    
	    r.setNotificationVisibility
		(DownloadManager.Request
		 .VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
	    r.setDestinationUri(Uri.fromFile(f));
	    long dl_id = dm.enqueue(r);
	    // Lets the request id be resolved back to this issue through podcast.issue_by_ids.
	    pending_issue.put(dl_id, new IssueCoord(owner.id, id));
	} catch (Exception e) {
	    misc.toast(context,
		       "failure downloading \"" + url
		       + "\": " + e.getMessage());
	}
    }

    public void listen(Context context) {
	File f = get_file();
	if (!f.exists()) {
	    misc.toast(context,
		       "File not found: " + f.getAbsolutePath());
	    return;
	}
	Intent intent = new Intent(Intent.ACTION_VIEW);
	// Exposes the file as a FileProvider content URI with a read grant, so the receiving app can
	// open it.
	Uri uri = FileProvider.getUriForFile
	    (context,
	     "org.lantenia.pd.pd_provider", f);
	intent.setDataAndType(uri, "audio/mpeg");
	intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	context.startActivity(intent);
    }

    public Calendar get_date() {
	Calendar c = new GregorianCalendar();
	c.setTimeInMillis(pubDate);
	return c;
    }

    public File get_file() {
	byte ext[] = get_extension();
	// Name layout: 8 date digits, '-', then at most 40-(extension+9) title bytes, then the
	// extension, which always fits in 40 bytes. For example, title "Ep 1!" with ".mp3" yields
	// "<date>-ep_1_.mp3".
	byte outf[] = new byte[40]; // No titles longer than this.
	byte titlebuf[] = title.getBytes();
	int place = 0;
	int extlen = ext.length;
	int titlelen = titlebuf.length;

	Calendar date = get_date();
	int y = date.get(Calendar.YEAR);
	int m = date.get(Calendar.MONTH) + 1;
	int d = date.get(Calendar.DAY_OF_MONTH);
	// The year is written as four digits, and the month and day as two zero-padded digits each.
	outf[place++] = (byte)((y / 1000) + (byte)'0');
	outf[place++] = (byte)(((y / 100) % 10) + (byte)'0');
	outf[place++] = (byte)(((y / 10) % 10) + (byte)'0');
	outf[place++] = (byte)(((y) % 10) + (byte)'0');
	outf[place++] = (byte)(((m / 10)) + (byte)'0');
	outf[place++] = (byte)(((m) % 10) + (byte)'0');
	outf[place++] = (byte)(((d / 10)) + (byte)'0');
	outf[place++] = (byte)(((d) % 10) + (byte)'0');
	outf[place++] = (byte)'-';

	// Reserves room for the 9 date bytes plus the extension. With ".mp3", lim is 27.
	int lim = outf.length - (extlen + 9);
	if (titlelen < lim) lim = titlelen;
	for (int i = 0; i < lim; ++i) {
	    // Each byte is tested as a char: letters and digits are lowercased, and everything else,
	    // including spaces, becomes '_'.
	    char c = (char)titlebuf[i];
	    if (Character.isLetterOrDigit(c)) {
		outf[place++] = (byte)Character.toLowerCase(c);
	    } else
		outf[place++] = (byte)'_';
	}
	for (int i = 0; i < extlen; ++i) {
	    outf[place++] = ext[i];
	}

	return new File(owner.dl_path(), new String(outf, 0, place));
    }

    /**
     * Takes text from the last '.' seen before a '?' or '&' that follows a dot, then cuts it at
     * the first byte that is not a letter, digit or '_', keeping at most 10 bytes including the
     * dot. With no dot the result is ".mp3". Example: "a.mp3?x=1" yields ".mp3".
     */
    private byte[] get_extension() {
	byte urlb[] = url.getBytes();
	int ndx = -1;
	int urllen = urlb.length;

	for (int i = 0; i < urllen; ++i) {
	    if (urlb[i] == (byte)'.')
		ndx = i;
	    else if (urlb[i] == (byte)'?'
		     || urlb[i] == (byte)'&') {
		if (ndx != -1) {
		    urllen = i;
		    break;
		}
	    }
	}
	if (ndx == -1) {
	    byte res[] = new byte[4];
	    res[0] = '.'; res[1] = 'm'; res[2] = 'p'; res[3] = '3';
	    return res;
	}
	/* Trim off CGI stuff we identified above. */
	for (int i = ndx + 1; i < urllen; ++i) {
	    if (!Character.isDigit(urlb[i])
		&& !Character.isLetter(urlb[i])
		&& urlb[i] != (byte)'_') {
		urllen = i;
		break;
	    }
	}
	// A run longer than 10 bytes is cut to the dot plus nine characters.
	if (urllen - ndx > 10) {
	    return Arrays.copyOfRange(urlb, ndx, ndx + 10);
	}
	return Arrays.copyOfRange(urlb, ndx, urllen);
    }
    
    /**
     * Characters filter_title keeps. Any other byte, including each byte of a multi-byte
     * character, becomes a space.
     */
    final static String valids =
	"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
	+ "0123456789-_,.?!@#$%^&*;'\"<>[](){} ";
    private String filter_title(String in) {
	/* Let's keep it powerfully simple.  If it's not one of
	 * these characters, it's a space.*/
	byte b[] = in.getBytes();
	for (int i = 0, n = b.length; i < n; ++i) {
	    if (valids.indexOf(b[i]) == -1)
		b[i] = ' ';
	}

	return new String(b);
    }

    /* RFC 822 date: anything before the day of month is skipped
     * day of month
     * 3-letter month acronym
     * 2- or 4-digit year (if 2-digit, 00-69 = 20xx, 70-99 = 19xx)
     * hh:mm, optionally followed by :ss
     * the time zone is ignored
     */
    private int get_822int(byte[] m) {
	// Skips to the next run of digits and returns its value, leaving date_ofs just after it.
	// Returns -1 when no digit remains.
	while (date_ofs < m.length
	       && !Character.isDigit(m[date_ofs]))
	    ++date_ofs;
	if (date_ofs >= m.length) return -1;

	int res = 0;
	while (date_ofs < m.length
	       && Character.isDigit(m[date_ofs])) {
	    res *= 10;
	    res += m[date_ofs] - (byte)'0';
	    ++date_ofs;
	}
	
	return res;
    }

    private int get_822month(byte[] m) {
	/* Skip to the first letter, then read three letters. */
	while (date_ofs < m.length
	       && !Character.isLetter(m[date_ofs]))
	    ++date_ofs;
	// Three bytes must remain after skipping to a letter. They are matched case-insensitively
	// against the month abbreviations; anything else returns -1.
	if (date_ofs + 3 > m.length) return -1;
	char a = Character.toLowerCase((char)m[date_ofs++]);
	char b = Character.toLowerCase((char)m[date_ofs++]);
	char c = Character.toLowerCase((char)m[date_ofs++]);
	if (a == 'j') {
	    if (b == 'a' && c == 'n')
		return Calendar.JANUARY;
	    if (b == 'u') {
		if (c == 'n')
		    return Calendar.JUNE;
		if (c == 'l')
		    return Calendar.JULY;
	    }
	} else if (a == 'f' && b == 'e' && c == 'b')
	    return Calendar.FEBRUARY;
	else if (a == 'm' && b == 'a') {
	    if (c == 'r')
		return Calendar.MARCH;
	    if (c == 'y')
		return Calendar.MAY;
	} else if (a == 'a' && b == 'p' && c == 'r')
	    return Calendar.APRIL;
	else if (a == 'a' && b == 'u' && c == 'g')
	    return Calendar.AUGUST;
	else if (a == 's' && b == 'e' && c == 'p')
	    return Calendar.SEPTEMBER;
	else if (a == 'o' && b == 'c' && c == 't')
	    return Calendar.OCTOBER;
	else if (a == 'n' && b == 'o' && c == 'v')
	    return Calendar.NOVEMBER;
	else if (a == 'd' && b == 'e' && c == 'c')
	    return Calendar.DECEMBER;
	return -1;
    }

    /**
     * Reads day, month, year, hour, minute and optional seconds in that order, stopping at the
     * first missing part. Fields not reached keep the current time's values, except seconds and
     * milliseconds, which start at 0. Lenient mode lets out-of-range values roll over.
     */
    private Date rfc822_to_date(String in) {
	byte[] m = in.getBytes();
	date_ofs = 0;
	Calendar c = new GregorianCalendar();
	c.set(Calendar.SECOND, 0);
	c.set(Calendar.MILLISECOND, 0);
        c.setLenient(true);
	int day = get_822int(m);
	if (day != -1) {
	    int mo = get_822month(m);
	    if (mo != -1) {
		c.set(Calendar.MONTH, mo);
		int yr = get_822int(m);
		if (yr != -1) {
		    // Two-digit years map as 5 to 2005 and 85 to 1985. Four-digit years pass through
		    // unchanged.
		    if (yr < 70)
			yr += 2000;
		    else if (yr < 100)
			yr += 1900;
		    c.set(Calendar.YEAR, yr);
		    
		    int hr = get_822int(m);
		    if (hr != -1) {
			c.set(Calendar.HOUR_OF_DAY, hr);
			int min = get_822int(m);
			if (min != -1) {
			    c.set(Calendar.MINUTE, min);
			    // Seconds are read only when ':' directly follows the minutes, so a following zone
			    // offset is not taken as seconds.
			    if (date_ofs < m.length && m[date_ofs] == ':') {
				int sec = get_822int(m);
				if (sec != -1)
				    c.set(Calendar.SECOND, sec);
			    }
			}
		    }
		}
	    }
	    // When no month is found, the day is applied to the current month and year.
	    c.set(Calendar.DAY_OF_MONTH, day);
	}
	return c.getTime();
    }

    public void test_downloaded(Context context) {
	File f = get_file();
	boolean result = false;
	try {
	    if (f.exists() && f.length() > 0)
		result = true;
	} catch (Exception e) {
	    if (context != null)
		misc.toast(context,
			   "couldn't access \"" + f.getAbsolutePath()
			   + "\": " + e.getMessage());
	}
	// A file counts as downloaded only if it exists and is non-empty. The owner is marked changed
	// only when this differs from the stored flag.
	if (result != downloaded) {
	    downloaded = result;
	    owner.set_changed();
	}
    }
};
