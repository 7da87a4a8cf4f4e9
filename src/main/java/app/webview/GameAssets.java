/*
 * Static helpers for the bundled game files: a cached manifest of path to version read from
 * game_assets/manifest.json, a MIME lookup by file extension, and a logger that drops repeats. The
 * manifest is read on the first call and reused afterwards. A missing or broken manifest therefore
 * stays an empty map for later calls.
 */
package app.webview;

import android.content.Context;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public abstract class GameAssets {

    private static final String TAG = "GameAssets";

    // bundled files live under this dir in the app assets
    private static final String DIR = "game_assets/";

    // path -> bundled version, compared against the ?v= query of a request
    public static HashMap manifest;

    /**
     * Holds each concatenated outcome and detail string already logged, guarded by its own
     * monitor.
     */
    public static final HashSet loggedEntries = new HashSet();

    // Load the manifest once.
    // Any failure, no manifest, bad json, just means bundling is off for this build,
    // everything will be served from the network the way it was.
    public static synchronized Map loadManifest(Context context) {
        HashMap map;
        HashMap hashMap = manifest;
        // A non-null field means an earlier call already loaded the manifest, even if only to an
        // empty map. Synchronizing on the class keeps two threads from loading it at once.
        if (hashMap != null) {
            map = hashMap;
        } else {
            map = new HashMap();
            try {
                try (InputStream open = context.getAssets().open(DIR + "manifest.json")) {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    byte[] bArr = new byte[8192];
                    while (true) {
                        int read = open.read(bArr);
                        // Stops at -1, which marks end of stream; a 0 would also stop the loop.
                        if (read <= 0) {
                            break;
                        }
                        byteArrayOutputStream.write(bArr, 0, read);
                    }
                    JSONObject jSONObject = new JSONObject(
                            byteArrayOutputStream.toString("UTF-8"));
                    Iterator<String> keys = jSONObject.keys();
                    while (keys.hasNext()) {
                        String next = keys.next();
                        // optString stores non-string values as their text. An empty version makes
                        // the client serve the file whatever v the page asks for.
                        map.put(next, jSONObject.optString(next, ""));
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "no manifest: bundled game files are off", e);
            }
            // The map is cached even after a failure, so later calls do not retry the read.
            manifest = map;
            Log.i(TAG, "manifest: " + map.size() + " bundled files");
        }
        return map;
    }

    public static String mimeTypeFor(String str) {
        String lowerCase = str.toLowerCase();
        // Common web types are answered directly before asking the platform map.
        if (lowerCase.endsWith(".svg")) {
            return "image/svg+xml";
        }
        if (lowerCase.endsWith(".js")) {
            return "application/javascript";
        }
        if (lowerCase.endsWith(".css")) {
            return "text/css";
        }
        if (lowerCase.endsWith(".json")) {
            return "application/json";
        }
        if (lowerCase.endsWith(".webp")) {
            return "image/webp";
        }
        // Example: a.PNG lowercases to a.png, and png is passed to MimeTypeMap. A name with no
        // dot, or an unknown extension, gets application/octet-stream.
        int lastIndexOf = lowerCase.lastIndexOf('.');
        if (lastIndexOf >= 0) {
            String mimeTypeFromExtension = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(lowerCase.substring(lastIndexOf + 1));
            if (mimeTypeFromExtension != null) {
                return mimeTypeFromExtension;
            }
        }
        return "application/octet-stream";
    }

    // Logs each outcome and detail pair only once.
    public static void logOnce(String str, String str2) {
        HashSet hashSet = loggedEntries;
        synchronized (hashSet) {
            // add returns false for a key already present, so repeats are silent.
            if (hashSet.add(str + str2)) {
                Log.i(TAG, str + " " + str2);
            }
        }
    }
}
