/*
 * WebViewClient for the activity's WebView. It flushes cookies after each page so they persist,
 * and it replaces a failed main-frame load with a built-in offline page whose button retries the
 * same address. Navigation is passed to `MainActivity.handleGoogleAuthUri` in both the
 * request-based and the string-based overloads, so both API levels take the same decision.
 */
package app.web;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import pro.alook.app.MainActivity;

/**
 * Client web de la WebView.
 */
public final class PageWebClient extends WebViewClient {
    public final MainActivity activity;

    public PageWebClient( MainActivity activity ) {
        this.activity = activity;
    }

    @Override
    public final void onPageFinished( WebView webView, String url ) {
        // On force le CookieManager a enregistrer immediatement les cookies.
        CookieManager.getInstance().flush();
    }

    @Override
    public final void onReceivedError(
        WebView webView, WebResourceRequest request, WebResourceError error
    ) {
        // On affiche une page d'erreur quand la page principale ne peut pas se
        // charger ; le bouton recharge l'adresse demandee.
        if ( request.isForMainFrame()) {
            // The failed address is embedded in the retry button so that the button reloads
            // exactly that page.
            String url  = request.getUrl().toString();
            // Single quotes in the URL become %27 so the address cannot end the single-quoted
            // string inside the onclick attribute.
            String html = "<!doctype html><html lang=fr><meta name=viewport content='width=device-width,initial-scale=1'><body style='margin:0;min-height:100vh;display:flex;flex-direction:column;align-items:center;justify-content:center;gap:16px;background:#faf6ef;color:#2b1d20;font-family:sans-serif;text-align:center;padding:24px'><div style='width:64px;height:64px;border-radius:20px;background:#c94651;opacity:.15'></div><h1 style='font-size:20px;margin:0'>Pas de connexion</h1><p style='margin:0;color:#6b5a5e'>Appli a besoin d\u2019internet. V\u00e9rifiez votre r\u00e9seau, puis r\u00e9essayez.</p><button onclick=\"location.href='"
                + url.replace( "'", "%27" )
                + "'\" style='border:0;border-radius:999px;background:#c94651;color:#fff;font-size:16px;font-weight:600;padding:14px 28px'>R\u00e9essayer</button></body></html>";
            // The site host is used as the base URL, so the error page loads with the site's
            // origin rather than a blank one.
            this.activity.webView.loadDataWithBaseURL(
                "https://www.webshell.example", html, "text/html", "utf-8", null
            );
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(
        WebView webView, WebResourceRequest request
    ) {
        // A true result stops the WebView from loading the URL because the activity handled it;
        // false lets the WebView load it normally.
        return MainActivity.handleGoogleAuthUri(
            this.activity, request.getUrl()
        );
    }

    /**
     * Variante depreciee.
     */
    @SuppressWarnings("deprecation")
    @Override
    public final boolean shouldOverrideUrlLoading( WebView webView, String url ) {
        // Same decision for older API levels, after parsing the string into a Uri.
        return MainActivity.handleGoogleAuthUri(
            this.activity, Uri.parse( url )
        );
    }
}
