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
        HashMap cached = manifest;
        // A non-null field means an earlier call already loaded the manifest, even if only to an
        // empty map. Synchronizing on the class keeps two threads from loading it at once.
        if (cached != null) {
            map = cached;
        } else {
            map = new HashMap();
            try {
                try (InputStream input = context.getAssets().open(DIR + "manifest.json")) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    while (true) {
                        int count = input.read(buffer);
                        // Stops at -1, which marks end of stream; a 0 would also stop the loop.
                        if (count <= 0) {
                            break;
                        }
                        bytes.write(buffer, 0, count);
                    }
                    JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                    Iterator<String> keys = json.keys();
                    while (keys.hasNext()) {
                        String path = keys.next();
                        // optString stores non-string values as their text. An empty version makes
                        // the client serve the file whatever v the page asks for.
                        map.put(path, json.optString(path, ""));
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

    public static String mimeTypeFor(String path) {
        String lowerPath = path.toLowerCase();
        // Common web types are answered directly before asking the platform map.
        if (lowerPath.endsWith(".svg")) {
            return "image/svg+xml";
        }
        if (lowerPath.endsWith(".js")) {
            return "application/javascript";
        }
        if (lowerPath.endsWith(".css")) {
            return "text/css";
        }
        if (lowerPath.endsWith(".json")) {
            return "application/json";
        }
        if (lowerPath.endsWith(".webp")) {
            return "image/webp";
        }
        // Example: a.PNG lowercases to a.png, and png is passed to MimeTypeMap. A name with no
        // dot, or an unknown extension, gets application/octet-stream.
        int dot = lowerPath.lastIndexOf('.');
        if (dot >= 0) {
            String mimeType = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(lowerPath.substring(dot + 1));
            if (mimeType != null) {
                return mimeType;
            }
        }
        return "application/octet-stream";
    }

    // Logs each outcome and detail pair only once.
    public static void logOnce(String outcome, String detail) {
        synchronized (loggedEntries) {
            // add returns false for a key already present, so repeats are silent.
            if (loggedEntries.add(outcome + detail)) {
                Log.i(TAG, outcome + " " + detail);
            }
        }
    }
}
