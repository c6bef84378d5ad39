package com.eltatro.one.service;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.util.Arrays;

public class PlanetStorageService {
    private static final String PLANET_FILE_NAME = "planet";

    /**
     * Decodes standard base64 first and falls back to base64url. It returns false only if both
     * decodes fail; otherwise it returns whether the store returned 0.
     */
    public static boolean storeFile(Context context, String planetFile) {
        byte[] planetBytes;
        try {
            // '+' characters may have turned into whitespace when passed through a URL
            planetBytes = Base64.decode(planetFile.replaceAll("\\s", "+"), Base64.DEFAULT);
        } catch (Exception e) {
            Log.e("PlanetStorageService", "Error decoding base64 from URL: " + e.toString());
            try {
                // Retries the unmodified string, because rewriting whitespace to '+' only suits
                // the standard alphabet.
                planetBytes = Base64.decode(planetFile, Base64.URL_SAFE);
            } catch (Exception e2) {
                Log.e("PlanetStorageService", "error decoding base64url from URL: " + e2.toString());
                return false;
            }
        }
        DataStore filemgr = new DataStore(context);
        return (filemgr.onDataStorePut(PLANET_FILE_NAME, planetBytes, true) == 0);
    }

    public static String getPlanetStringInBase64(Context context) {
        byte[] buffer = new byte[4096];
        DataStore filemgr = new DataStore(context);
        int result = 0;
        try {
            result = filemgr.onDataStoreGet(PLANET_FILE_NAME, buffer);
        } catch (Exception e) {
            Log.e("PlanetStorageService", "Error reading planet file from storage" + e.toString());
            return null;
        }
        // Only the first result bytes are encoded, on one line, as the join link carries them. A
        // zero or negative result means nothing was read and yields null.
        if (result > 0) {
            return Base64.encodeToString(Arrays.copyOfRange(buffer, 0, result), Base64.NO_WRAP);
        }
        return null;
    }
}
