/*
 * Shows a short toast and echoes the same text to standard output with a "pdtoast: " prefix.
 */
package org.lantenia.pd;

import android.content.Context;
import android.widget.Toast;

public class misc {
    public static void toast(Context c, String s) {
	Toast.makeText(c, s, Toast.LENGTH_SHORT).show();
	System.out.println("pdtoast: " + s);
    }
};
