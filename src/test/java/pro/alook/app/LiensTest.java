/*
 * Covers MainActivity link handling end to end. It checks incoming VIEW intents, and the
 * WebViewClient choosing between in-app and external navigation. It also checks Google sign-in
 * through a custom tab that returns a token paired with a stored verifier, the offline error page,
 * and cookie flushing. A CookieManager shadow hands the app one counting instance, and each test
 * builds a fresh activity whose WebViewClient is driven directly with hand-made requests.
 */
package pro.alook.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.security.MessageDigest;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LiensTest.CookiesComptes.class)
public class LiensTest {
    /**
     * Base address the app loads; links on the bare host are rewritten onto it.
     */
    private static final String SITE = "https://www.webshell.example";

    /** Compte les ecritures des cookies de la WebView. */
    @Implements(CookieManager.class)
    public static class CookiesComptes {
        /**
         * Static and never reset, so tests compare against the value read at their start rather
         * than an absolute count.
         */
        static int flushes;
        static final CookieManager INSTANCE = new RoboCookieManager() {
            @Override
            public void flush() {
                flushes++;
            }
        };

        @Implementation
        protected static CookieManager getInstance() {
            return INSTANCE;
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowWebView web;
    private WebViewClient client;

    @Before
    public void lancer() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = shadowOf(activity.webView);
        client = web.getWebViewClient();
    }

    /**
     * Only the URL and main-frame flag vary; the request always reports a user gesture, GET, no
     * redirect and null headers.
     */
    private static WebResourceRequest requete(String url, boolean principale) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return principale; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    private void recevoir(String lien) {
        // newIntent delivers the link to the already running activity, exercising its new-intent
        // path.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(lien)));
    }

    @Test
    public void lesLiensEntrantsArriventALActivite() {
        Intent lien = new Intent(Intent.ACTION_VIEW, Uri.parse("https://webshell.example/x"));
        // The manifest resolves a link on the host without www to MainActivity.
        assertEquals(MainActivity.class.getName(),
                activity.getPackageManager().resolveActivity(lien, 0).activityInfo.name);

        recevoir(SITE + "/messages/3");
        assertEquals(SITE + "/messages/3", web.getLastLoadedUrl());
        recevoir("https://webshell.example/o/abc?x=1");
        // The /o/ prefix is dropped and path and query kept on the www host: /o/abc?x=1 becomes
        // SITE/abc?x=1.
        assertEquals(SITE + "/abc?x=1", web.getLastLoadedUrl());
        recevoir("https://ailleurs.example/page");
        // A foreign host is ignored; the last loaded URL stays the previous one.
        assertEquals(SITE + "/abc?x=1", web.getLastLoadedUrl());
    }

    @Test
    public void laConnexionGooglePasseParUnOngletEtRevientAvecLeJeton() throws Exception {
        // Returning true keeps the WebView from loading the URL; the app opens it in a custom tab
        // instead, as the session extra shows.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, requete(SITE + "/api/auth/google?retour=1", true)));
        Intent onglet = shadowOf(activity).getNextStartedActivity();
        assertTrue(onglet.hasExtra("android.support.customtabs.extra.SESSION"));
        Uri ouverte = onglet.getData();
        // The query is cleared before comparing because it carries the app parameter checked
        // below.
        assertEquals(SITE + "/api/auth/google", ouverte.buildUpon().clearQuery().build().toString());
        String verificateur = activity.prefs.getString("verificateur", null);
        // The app parameter must equal URL-safe, unpadded, unwrapped Base64 of SHA-256 over the
        // stored verifier's ASCII bytes.
        byte[] empreinte = MessageDigest.getInstance("SHA-256").digest(verificateur.getBytes("US-ASCII"));
        assertEquals(Base64.encodeToString(empreinte, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP),
                ouverte.getQueryParameter("app"));

        recevoir("pro.alook.app://connexion?jeton=T");
        // The token from the custom-scheme callback and the stored verifier go to the transfer
        // endpoint together, and the verifier is then removed, so each one serves a single return.
        assertEquals(SITE + "/api/auth/app/transfert?jeton=T&verificateur=" + verificateur, web.getLastLoadedUrl());
        assertNull(activity.prefs.getString("verificateur", null));

        // Sans verificateur enregistre, le retour mene a l'erreur de connexion.
        recevoir("pro.alook.app://connexion?jeton=T");
        assertEquals(SITE + "/connexion?erreur=google", web.getLastLoadedUrl());
    }

    @Test
    public void lesLiensDuSiteRestentEtLesAutresVontAuxApplications() {
        // Unlike the start path tested above, the callback path beneath it stays in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, requete(SITE + "/profil", true)));
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, requete(SITE + "/api/auth/google/rappel?code=1", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(activity.webView, requete("https://ailleurs.example/a", true)));
        Intent dehors = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://ailleurs.example/a", dehors.getDataString());
        // Foreign links leave as VIEW intents limited to browsable targets.
        assertTrue(dehors.hasCategory(Intent.CATEGORY_BROWSABLE));

        assertTrue(client.shouldOverrideUrlLoading(activity.webView,
                requete("intent://scan/#Intent;scheme=zxing;component=com.autre/.Cible;end", true)));
        Intent intention = shadowOf(activity).getNextStartedActivity();
        assertEquals("zxing://scan/", intention.getDataString());
        assertTrue(intention.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(intention.getComponent());

        // Ni selecteur ni droits sur les fichiers de l'application ne passent par un lien.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, requete("intent://pro.alook.app.fichiers/cache/a"
                + "#Intent;scheme=content;launchFlags=0xc3;SEL;component=com.autre/.Interne;end", true)));
        intention = shadowOf(activity).getNextStartedActivity();
        assertNull(intention.getSelector());
        // Here the link targets the app's own provider authority; the selector and launch flags it
        // specifies are both stripped.
        assertEquals(0, intention.getFlags());

        // Un telechargement de la page est confie aux autres applications.
        web.getDownloadListener().onDownloadStart(SITE + "/f.pdf", "ua", null, "application/pdf", 10);
        assertEquals(SITE + "/f.pdf", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void horsLigneLaPageDErreurRechargeLAdresseDemandee() {
        // Errors on subresources are ignored, so no error page replaces the document.
        client.onReceivedError(activity.webView, requete(SITE + "/image.png", false), null);
        assertNull(web.getLastLoadDataWithBaseURL());

        client.onReceivedError(activity.webView, requete(SITE + "/messages", true), null);
        ShadowWebView.LoadDataWithBaseURL page = web.getLastLoadDataWithBaseURL();
        assertEquals(SITE, page.baseUrl);
        // The error page uses the site as base URL, and its script navigates back to the failed
        // address.
        assertTrue(page.data.contains("location.href='" + SITE + "/messages'"));
    }

    @Test
    public void lesCookiesSontEcritsEnFinDePageEtEnPause() {
        int avant = CookiesComptes.flushes;
        // One flush per finished page and one more when the activity pauses.
        client.onPageFinished(activity.webView, SITE + "/communaute");
        assertEquals(avant + 1, CookiesComptes.flushes);
        controller.pause();
        assertEquals(avant + 2, CookiesComptes.flushes);
    }
}
