/*
 * Wraps another WebViewClient and forwards each overridden callback to it unchanged, except
 * request interception, where some requests are answered from files bundled in the app assets. A
 * request is served locally only when it is an https GET without a Range header. Its path must
 * also be listed in the manifest from GameAssets.loadManifest, and the bundled version must not
 * conflict with the request's v query parameter. Every other case, including any thrown error,
 * falls back to the delegate's shouldInterceptRequest. Outcomes go through GameAssets.logOnce, so
 * each outcome and path pair is logged a single time.
 */
package app.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public final class GameAssetWebViewClient extends WebViewClient {
    /**
     * Receives each forwarded callback and answers any request that is not served from the bundle.
     */
    public final WebViewClient delegate;

    public GameAssetWebViewClient(WebViewClient delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
        delegate.doUpdateVisitedHistory(webView, url, isReload);
    }

    @Override
    public final void onFormResubmission(WebView webView, Message dontResend, Message resend) {
        delegate.onFormResubmission(webView, dontResend, resend);
    }

    @Override
    public final void onLoadResource(WebView webView, String url) {
        delegate.onLoadResource(webView, url);
    }

    @Override
    public final void onPageCommitVisible(WebView webView, String url) {
        delegate.onPageCommitVisible(webView, url);
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        delegate.onPageFinished(webView, url);
    }

    @Override
    public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
        delegate.onPageStarted(webView, url, favicon);
    }

    @Override
    public final void onReceivedClientCertRequest(WebView webView, ClientCertRequest clientCertRequest) {
        delegate.onReceivedClientCertRequest(webView, clientCertRequest);
    }

    @Override
    public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        delegate.onReceivedError(webView, webResourceRequest, webResourceError);
    }

    @Override
    public final void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler httpAuthHandler, String host, String realm) {
        delegate.onReceivedHttpAuthRequest(webView, httpAuthHandler, host, realm);
    }

    @Override
    public final void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
        delegate.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
    }

    @Override
    public final void onReceivedLoginRequest(WebView webView, String realm, String account, String args) {
        delegate.onReceivedLoginRequest(webView, realm, account, args);
    }

    @Override
    public final void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        delegate.onReceivedSslError(webView, sslErrorHandler, sslError);
    }

    @Override
    public final void onScaleChanged(WebView webView, float oldScale, float newScale) {
        delegate.onScaleChanged(webView, oldScale, newScale);
    }

    @Override
    public final void onUnhandledKeyEvent(WebView webView, KeyEvent keyEvent) {
        delegate.onUnhandledKeyEvent(webView, keyEvent);
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
        // Stays null unless a bundled file was opened; null at the end means the delegate decides.
        WebResourceResponse asset = null;
        Context context = webView.getContext();
        try {
            // Only ever serve GETs from the asset set.
            if ("GET".equalsIgnoreCase(request.getMethod())) {
                // Ranged requests go to the network.
                Map<String, String> requestHeaders = request.getRequestHeaders();
                if (requestHeaders == null || !requestHeaders.containsKey("Range")) {
                    Uri uri = request.getUrl();
                    // Only https requests are looked up in the bundle.
                    if ("https".equals(uri.getScheme())) {
                        String path = uri.getPath();
                        if (path != null) {
                            // Example: /assets/teen_patti/x.png becomes
                            // /g/teenpattipro/assets/teen_patti/x.png before both the manifest
                            // lookup and the asset open.
                            if (path.startsWith("/assets/teen_patti/")) {
                                // these files are bundled under the game's own path
                                path = "/g/teenpattipro" + path;
                            }

                            // a missing manifest just means bundling is off for this build, network path
                            Map manifest = GameAssets.loadManifest(context.getApplicationContext());
                            // The lookup uses the possibly rewritten path as the key, so manifest
                            // keys must match that form exactly, including the leading slash from
                            // getPath.
                            String bundledAt = (String) manifest.get(path);
                            if (bundledAt == null) {
                                // missing asset, let the network answer with whatever it has
                                GameAssets.logOnce("MISS", uri.getHost() + path);
                            } else {
                                // a known path whose ?v differs from the bundled version goes to the network
                                String wantedAt = uri.getQueryParameter("v");
                                // An empty bundled version, or a request with no v, is served.
                                // Only a non-empty bundled version that differs from a present v
                                // goes to the network. Example: bundled 3 with ?v=4 is stale,
                                // while bundled 3 with no v is served.
                                if (!bundledAt.isEmpty() && wantedAt != null && !bundledAt.equals(wantedAt)) {
                                    GameAssets.logOnce("STALE", path + " (page wants v=" + wantedAt
                                            + ", bundled v=" + bundledAt + ")");
                                } else {
                                    // The asset name is game_assets plus the URL path, for example
                                    // game_assets/g/x.js. If the file is absent, open throws
                                    // IOException and the catch below falls back.
                                    InputStream stream = context.getApplicationContext().getAssets()
                                            .open("game_assets" + path);
                                    Map<String, String> headers = new HashMap<>();
                                    headers.put("Access-Control-Allow-Origin", "*");
                                    // 31536000 seconds is 365 days; the wildcard origin lets pages
                                    // from any origin read the response.
                                    headers.put("Cache-Control", "public, max-age=31536000");
                                    String mime = GameAssets.mimeTypeFor(path);
                                    // Text, JavaScript and JSON types are labelled UTF-8; images
                                    // and other binary types get no charset.
                                    String encoding = mime.startsWith("text/")
                                            || mime.contains("javascript")
                                            || mime.contains("json")
                                            ? "utf-8" : null;
                                    GameAssets.logOnce("HIT", path);
                                    // Status 200 with reason OK; the opened stream becomes the
                                    // response body.
                                    asset = new WebResourceResponse(mime, encoding, 200, "OK", headers, stream);
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException missingFile) {
            GameAssets.logOnce("MISSING_FILE", String.valueOf(missingFile.getMessage()));
            // a path listed in the manifest could still be missing its file, network for it
        } catch (Throwable unexpected) {
            // Any other failure, such as a runtime error while reading the manifest or parsing the
            // URL, is logged, and the request goes to the delegate.
            Log.w("GameAssets", "serve failed, using network", unexpected);
        }
        // Falls back whenever nothing was served, whether because a check was skipped or an error
        // was caught.
        return asset != null ? asset : delegate.shouldInterceptRequest(webView, request);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        return delegate.shouldOverrideUrlLoading(webView, webResourceRequest);
    }
}
