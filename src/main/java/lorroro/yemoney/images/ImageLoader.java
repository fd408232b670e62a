/*
 * Loads a server image into an ImageView on a pool of two worker threads shared by all loaders.
 * The file in the app cache's images folder, named by the SHA-256 of the URL, is downloaded only
 * when absent; it is then decoded, and the bitmap is posted to the main thread. An exception at
 * any step deletes that file, so the next call for the URL fetches it again.
 */
package lorroro.yemoney.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import lorroro.yemoney.utils.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Shows images from the server: fetched off the main thread once, then kept in the cache folder. */
public class ImageLoader {
    /**
     * Static, so every loader shares these two threads; further requests wait their turn in order.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final File cacheDir;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
        cacheDir = new File(context.getCacheDir(), "images");
        cacheDir.mkdirs();
    }

    public void displayImage(final String url, final ImageView imageView) {
        executor.execute(() -> {
            // Hashing gives each URL one fixed-length file name, whatever characters the URL
            // holds.
            File file = new File(cacheDir, AppUtils.hash(url));
            try {
                if (!file.exists()) {
                    try (InputStream in = new URL(url).openStream();
                         OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                }
                final Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                if (bitmap != null) {
                    // Views may be changed only on the main thread, hence the post. A null bitmap
                    // leaves the view as it was.
                    mainHandler.post(() -> imageView.setImageBitmap(bitmap));
                }
            } catch (Exception e) {
                // Removes a partly written file so it is not taken as cached on a later call.
                file.delete();
                e.printStackTrace();
            }
        });
    }
}
