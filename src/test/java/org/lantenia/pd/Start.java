package org.lantenia.pd;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the host does, from the package manager's launcher intent, and prints what its
 * screen shows. Run by the README's start command; plain mvn test leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
     Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("org.lantenia.pd");
     Activity a = Robolectric.buildActivity(
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
        .setup().get();
     shadowOf(a.getMainLooper()).idle();
     System.out.println("== " + a.getTitle() + " ==");
     print(a.getWindow().getDecorView().findViewById(android.R.id.content), "");
  }

  private static void print(View v, String indent) {
     if (v instanceof TextView) {
        System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView)v).getText());
     } else if (v instanceof ViewGroup) {
        ViewGroup g = (ViewGroup)v;
        for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + "  ");
     }
  }
}
