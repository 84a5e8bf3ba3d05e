/*
 * Turns an ordered set of issues into list rows, each with a title, a date, a status label and a
 * checkbox. The constructor copies each issue into an issue_details snapshot, so later changes to
 * the issues show only in a newly built adapter. Each checkbox writes straight into its row's
 * to_dl, which IssueList reads when it selects rows and starts downloads.
 */
package org.lantenia.pd;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

public class IssuesAdapter extends BaseAdapter {
  private LayoutInflater inflater = null;

  public class issue_details {
     public String title;
     public String date;
     public boolean downloaded;
     public int id;
     public boolean is_new;
     public boolean to_dl;

     public issue_details(issue i, boolean is_new, String date) {
        this.title = i.title;
        this.date = date;
        this.downloaded = i.downloaded;
        this.id = i.id;
        this.is_new = is_new;
        this.to_dl = false;
     }
  }

  private ArrayList<issue_details> issues;

  public IssuesAdapter(Context ctx, Set<issue> iss) {
     DateFormat date_fmt = DateFormat.getDateInstance();
     issues = new ArrayList<issue_details>();
     // is_new stays true only until the first downloaded issue in iteration order. For example,
     // [not, not, downloaded, not] gives new, new, downloaded, not-downloaded.
     boolean is_new = true;
     for (issue i : iss) {
        if (i.downloaded) is_new = false;
        // pubDate is taken as epoch milliseconds and formatted in the default locale's date style.
        issues.add(new issue_details(i, is_new, date_fmt.format(new Date(i.pubDate))));
     }
     inflater =
       (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public int getCount() { return issues.size(); }

  @Override
  public Object getItem(int pos) { return issues.get(pos); }

  @Override
  public long getItemId(int pos) { return pos; }

  @Override
  public View getView(int pos, View convert, ViewGroup parent) {
     // Views may be recycled, so every widget below is set again on each call.
     if (convert == null) convert = inflater.inflate(
       R.layout.issue_listent, parent, false);
     issue_details details = issues.get(pos);
     TextView title = (TextView)convert.findViewById(R.id.issue_title);
     if (title != null) {
        title.setText((details.title != null) ? details.title : "");
     }
     TextView date;
     date = (TextView)convert.findViewById(R.id.issue_date);
     if (date != null) {
        date.setText(details.date);
     }
     CheckBox chk;
     chk = (CheckBox)convert.findViewById(R.id.issue_check);
     if (chk != null) {
        // The old listener is detached first; otherwise setChecked on a recycled box would write
        // into the previous row's details.
        chk.setOnCheckedChangeListener(null);
        chk.setChecked(details.to_dl);
        chk.setOnCheckedChangeListener(new ToDlListener(details));
     }
     TextView new_text;
     new_text = (TextView)convert.findViewById(R.id.issue_new);
     if (new_text != null) {
        // The "new" label takes priority over the downloaded state.
        if (details.is_new) {
           new_text.setText("new");
           new_text.setTextColor(0xFF55FF55);
        } else if (details.downloaded) {
           new_text.setText("downloaded");
           new_text.setTextColor(0xFF5555FF);
        } else {
           new_text.setText("not-downloaded");
           new_text.setTextColor(0xFFFF5555);
        }
     }
     return convert;
  }

  /**
   * Copies each checkbox change into its row's to_dl.
   */
  private class ToDlListener implements CompoundButton.OnCheckedChangeListener {
     private IssuesAdapter adapt;
     private int position;
     private boolean was_checked;
     private issue_details details;

     public ToDlListener(issue_details details) {
        this.details = details;
     }

     public void onCheckedChanged(CompoundButton button, boolean checked) {
        details.to_dl = checked;
     }
  }
}
