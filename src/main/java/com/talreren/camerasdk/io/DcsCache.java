/*
 * Keeps each string as a UTF-8 file named by its key in a "DcsCache" folder under the app's files
 * directory. get hands out one shared instance and replaces it only when a context's folder
 * differs. put and getAsString lock that instance, so a read never sees a half-written value
 * through it; IO failures are logged, and a failed read returns null.
 */
package com.talreren.camerasdk.io;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A small key-value store of strings in the app's own storage, one file per key, kept across
 * instances and restarts.
 */
public class DcsCache {
    private static DcsCache instance;

    private final File dir;

    private DcsCache(File dir) {
        this.dir = dir;
        // Creates the folder when it is absent.
        dir.mkdirs();
    }

    public static synchronized DcsCache get(Context context) {
        File dir = new File(context.getFilesDir(), "DcsCache");
        if (instance == null || !instance.dir.equals(dir)) {
            instance = new DcsCache(dir);
        }
        return instance;
    }

    public synchronized void put(String key, String value) {
        // FileOutputStream truncates an existing file, so a second put for a key replaces the
        // earlier value.
        try (OutputStream out = new FileOutputStream(new File(dir, key))) {
            out.write(value.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            com.talreren.camerasdk.view.logging.Logger.error("DcsCache:put %s failed:%s", key, e.getMessage());
        }
    }

    /**
     * The value kept under the key, or null when there is none.
     */
    public synchronized String getAsString(String key) {
        File file = new File(dir, key);
        if (!file.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            // The buffer is sized to the file length at open time.
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            // A read may return fewer bytes than asked, so it loops; a 10-byte file might come as
            // 6 then 4. If the stream ends early, only the bytes read are decoded.
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(bytes, 0, read, StandardCharsets.UTF_8);
        } catch (IOException e) {
            com.talreren.camerasdk.view.logging.Logger.error("DcsCache:getAsString %s failed:%s", key, e.getMessage());
            return null;
        }
    }
}
