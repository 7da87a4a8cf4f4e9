/*
 * Robolectric tests of GameAssetWebViewClient's interception against the app's real assets. Each
 * request is built by hand and passed to shouldInterceptRequest with a new WebView; a null
 * response means the request is left to load normally. The private ask launches MainActivity and
 * mounts the bundled assets first. The public overload only builds the request, so its caller must
 * already have installed the assets on that activity.
 */
package app.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.velnorio.app.BundledAssets;
import com.velnorio.app.MainActivity;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Bundled game files as the WebView asks for them: the manifest's version rule and what goes to the network.
@RunWith(RobolectricTestRunner.class)
public class GameAssetWebViewClientTest {
    /**
     * Each request gets a new activity and asset mount, while BundledAssets builds its zip only
     * once per run.
     */
    private WebResourceResponse ask(String address, String range) throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BundledAssets.install(activity);
        return ask(activity, address, range);
    }

    /** Asks GameAssetWebViewClient for a URL as the WebView's host would; the example calls this too. */
    public static WebResourceResponse ask(Activity activity, String address, String range) {
        Map<String, String> headers = new HashMap<>();
        // Only a non-null range becomes a Range header; no other request header is sent.
        if (range != null) headers.put("Range", range);
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(address); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
        // A plain WebViewClient is wrapped, and a new WebView is made on the given activity for
        // each call.
        return new GameAssetWebViewClient(new WebViewClient()).shouldInterceptRequest(new WebView(activity), request);
    }

    @Test
    public void bundledFilesAreServedWhenTheVersionAgreesOrIsOpen() throws Exception {
        // index.html with v=1, card.svg with no version and style.css with v=9 are all served;
        // MIME types follow the extension and the page allows any origin.
        WebResourceResponse page = ask("https://games.example/index.html?v=1", null);
        assertEquals("text/html", page.getMimeType());
        assertEquals("*", page.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertEquals("image/svg+xml", ask("https://games.example/assets/teen_patti/card.svg", null).getMimeType());
        assertEquals("text/css", ask("https://games.example/g/style.css?v=9", null).getMimeType());
    }

    @Test
    public void staleVersionsPlainHttpRangesAndUnknownPathsGoToTheNetwork() throws Exception {
        // Null for app.js at v=4, for plain http, for any request with a Range header, and for a
        // path that is not among the assets.
        assertNull(ask("https://games.example/g/app.js?v=4", null));
        assertNull(ask("http://games.example/index.html", null));
        assertNull(ask("https://games.example/g/style.css", "bytes=0-10"));
        assertNull(ask("https://games.example/g/missing.js", null));
    }
}
