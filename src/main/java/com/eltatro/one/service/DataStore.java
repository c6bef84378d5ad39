/*
 * Saves and loads caller-named byte blobs as files under getFilesDir, reporting status codes
 * instead of throwing; each call opens and closes its own stream, so calls share nothing but the
 * context.
 */
package com.eltatro.one.service;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Named files in the app's private files dir.
 */
public class DataStore {
    private static final String TAG = "DataStore";
    private final Context context;

    public DataStore(Context context) {
        this.context = context;
    }

    /**
     * Writes data as the file name and returns 0, or -1 when the write fails. The files dir is
     * private to the app, so a secure write needs nothing more.
     */
    public int onDataStorePut(String name, byte[] data, boolean secure) {
        // Replaces any existing file of that name; the stream closes even when write throws.
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), name))) {
            out.write(data);
            return 0;
        } catch (IOException e) {
            Log.e(TAG, "Error writing " + name, e);
            return -1;
        }
    }

    /**
     * Fills out from the file name and returns the bytes read, or -1 when the file is missing.
     */
    public int onDataStoreGet(String name, byte[] out) {
        File file = new File(context.getFilesDir(), name);
        if (!file.exists()) {
            return -1;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            int total = 0;
            int read;
            // read may return fewer bytes than asked, so the loop repeats until out is full or the
            // file ends: a 10-byte file into a 64-byte out gives 10, and an empty file gives 0.
            while (total < out.length && (read = in.read(out, total, out.length - total)) > 0) {
                total += read;
            }
            return total;
        } catch (IOException e) {
            Log.e(TAG, "Error reading " + name, e);
            return -1;
        }
    }
}
