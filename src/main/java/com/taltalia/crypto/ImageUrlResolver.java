/*
 * Builds cache paths under the app's files directory and copies a file to such a path. resolve
 * creates the directory first, so a path it returns can be written to at once.
 */
package com.taltalia.crypto;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Maps a server image url or key to the local file it is cached in: one file per name, so a key
 * and its full url share a file.
 */
public class ImageUrlResolver {
    public static String resolve(Context context, String url) {
        File dir = new File(context.getFilesDir(), "imgs");
        dir.mkdirs();
        String name = Uri.parse(url).getLastPathSegment();
        // A url like a/b/c.jpg and the key c.jpg both map to c.jpg; only a url with no path
        // segment falls back to the hex of its hash code.
        return new File(dir, name == null ? Integer.toHexString(url.hashCode()) : name).getPath();
    }

    public static void copyFile(File source, String path) throws IOException {
        InputStream in = new FileInputStream(source);
        OutputStream out = new FileOutputStream(path);
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        out.close();
    }
}
