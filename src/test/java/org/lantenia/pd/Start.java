package org.lantenia.pd;

import android.app.Activity;
import android.content.Intent;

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
     // The class is taken from the launcher intent's component, so this follows whatever activity
     // the manifest launches.
     Activity a = Robolectric.buildActivity(
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
        .setup().get();
     // Runs the work posted during setup so that it shows before printing.
     shadowOf(a.getMainLooper()).idle();
     System.out.println("== " + a.getTitle() + " ==");
     for (String text : Harness.texts(a.findViewById(android.R.id.content))) System.out.println(text);
  }
}
