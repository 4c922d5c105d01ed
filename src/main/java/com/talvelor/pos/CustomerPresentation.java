package com.talvelor.pos;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.webkit.WebView;

/** The customer-facing screen: the web app's route, shown in a WebView on the second display. */
public class CustomerPresentation extends Presentation {

    private final String route;
    private WebView webView;

    public CustomerPresentation(Context context, Display display, String route) {
        super(context, display);
        this.route = route;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        setContentView(webView);
        // The web app is served at the app's local origin.
        webView.loadUrl("https://localhost" + route);
    }

    public void dismissAndCleanup() {
        dismiss();
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }
}
