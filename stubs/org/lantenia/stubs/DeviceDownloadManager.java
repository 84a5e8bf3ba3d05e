package org.lantenia.stubs;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Stand-in for the device's download service under Robolectric: a shadow of DownloadManager that
 * really fetches each queued http(s) request on a thread of its own, stores the body, and
 * broadcasts ACTION_DOWNLOAD_COMPLETE to the app, as a device does. Listed in robolectric.properties.
 */
@Implements(DownloadManager.class)
public class DeviceDownloadManager extends ShadowDownloadManager {
  private static final Map<Long, File> files = new ConcurrentHashMap<>();
  private static final Map<Long, String> types = new ConcurrentHashMap<>();
  private static final Map<Long, File> own_files = new ConcurrentHashMap<>();

  @Implementation
  @Override
  protected long enqueue(DownloadManager.Request request) {
     final long id = super.enqueue(request);
     ShadowRequest shadow = Shadow.extract(request);
     final Uri uri = shadow.getUri();
     final Uri destination = shadow.getDestination();
     final Context app = RuntimeEnvironment.getApplication();
     forget(id);
     new Thread(() -> {
        try {
           HttpURLConnection conn = (HttpURLConnection)new URL(uri.toString()).openConnection();
           if (conn.getResponseCode() / 100 != 2) throw new IOException("HTTP " + conn.getResponseCode());
           File file = destination != null ? new File(destination.getPath())
              : File.createTempFile("download", null, app.getCacheDir());
           if (destination == null) own_files.put(id, file);
           try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
              in.transferTo(out);
           }
           files.put(id, file);
           if (conn.getContentType() != null) types.put(id, conn.getContentType());
        } catch (Exception e) {
           forget(id);
        }
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        done.setPackage(app.getPackageName());
        done.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        app.sendBroadcast(done);
     }).start();
     return id;
  }

  @Implementation
  protected ParcelFileDescriptor openDownloadedFile(long id) throws FileNotFoundException {
     File file = files.get(id);
     if (file == null) throw new FileNotFoundException("no downloaded file for id " + id);
     return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Implementation
  protected String getMimeTypeForDownloadedFile(long id) {
     return types.get(id);
  }

  @Implementation
  @Override
  protected int remove(long... ids) {
     // Deletes only the temp files this shadow created; Android's DownloadManager.remove also
     // deletes a file already downloaded to the request's destination, which stays here.
     for (long id : ids) forget(id);
     return super.remove(ids);
  }

  private static void forget(long id) {
     files.remove(id);
     types.remove(id);
     File own = own_files.remove(id);
     if (own != null) own.delete();
  }
}
