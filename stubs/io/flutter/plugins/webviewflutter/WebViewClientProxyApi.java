/*
 * Stand-in for webview_flutter's WebViewClientProxyApi (plugin not served). WebViewClientImpl is
 * its WebViewClient; j is the body of the task it posts from doUpdateVisitedHistory, which reports
 * the visit to Dart (here: kept in history).
 */
package io.flutter.plugins.webviewflutter;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

public class WebViewClientProxyApi {
    public static class WebViewClientImpl extends WebViewClient {
        public final List<String> history = new ArrayList<>();

        public static void j(WebViewClientImpl client, WebView view, String url, boolean isReload) {
            client.history.add(url + (isReload ? " reload" : ""));
        }
    }
}
