/*
 * Checks two bridge features on a running MainActivity. notifier posts on the alook channel a
 * notification whose content intent reopens the given path, keyed by the path's hashCode. The post
 * is skipped without the notification permission. telechargerMiseAJour fetches an APK from a local
 * HTTPS server and reports states to the page through evaluateJavascript. A WebView shadow
 * captures those states, and etatsJusqua pumps the main looper until the expected final state
 * arrives. It then hands off to the installer, or to the unknown-sources settings when installs
 * are not allowed.
 */
package pro.alook.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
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

import app.web.JsBridge;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PasserelleTest.ScriptsGardes.class)
public class PasserelleTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private JsBridge passerelle;

    @Before
    public void lancer() throws Exception {
        FichiersPartages.oublierLesRacines();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // ETATS is static and shared by all activities, so it is cleared before each test.
        ScriptsGardes.ETATS.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        passerelle = (JsBridge) shadowOf(activity.webView).getJavascriptInterface("AlookAndroid");
    }

    @Test
    public void laNotificationOuvreLeCheminDansLApplication() {
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        passerelle.notifier("Titre", "Corps", "/messages/7");
        // alook is the channel LancementTest sees created at launch.
        Notification postee = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("alook", postee.getChannelId());
        controller.newIntent(shadowOf(postee.contentIntent).getSavedIntent());
        assertEquals("https://www.webshell.example/messages/7", shadowOf(activity.webView).getLastLoadedUrl());

        passerelle.notifier("Titre", "Corps", null);
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
        // With a null path the default /communaute is used, and the notification is found under
        // that path's hashCode.
        controller.newIntent(shadowOf(shadowOf(notifications).getNotification("/communaute".hashCode()).contentIntent).getSavedIntent());
        assertEquals("https://www.webshell.example/communaute", shadowOf(activity.webView).getLastLoadedUrl());

        // Sans la permission (Android 13+), rien n'est poste.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Permission denied: the count stays at 2.
        passerelle.notifier("Titre", "Corps", "/autre");
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
    }

    // --- Mise a jour : le site est servi en HTTPS sur cette machine (voir le fichier hosts des tests).

    private HttpsServer serveur;
    /**
     * Filled by the server thread with URI, Cookie and User-Agent joined by spaces; guarded by
     * synchronizing on the list itself.
     */
    private final List<String> requetes = new ArrayList<>();
    /**
     * volatile because the test thread sets it and the server handler thread reads it.
     */
    private volatile String typeServi = "application/vnd.android.package-archive";

    private void servir() throws Exception {
        KeyStore cles = KeyStore.getInstance("PKCS12");
        try (InputStream flux = getClass().getResourceAsStream("/site.p12")) {
            // The same PKCS12 file acts as key store and trust store, so connections using the
            // default factory set below accept the server's own certificate.
            cles.load(flux, "motdepasse".toCharArray());
        }
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(cles, "motdepasse".toCharArray());
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tm.init(cles);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        // Binds the standard HTTPS port on loopback so site URLs need no port number.
        serveur = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        serveur.setHttpsConfigurator(new HttpsConfigurator(tls));
        serveur.createContext("/", echange -> {
            synchronized (requetes) {
                requetes.add(echange.getRequestURI() + " " + echange.getRequestHeaders().getFirst("Cookie")
                        + " " + echange.getRequestHeaders().getFirst("User-Agent"));
            }
            // Every response is 40,000 zero bytes with the configured content type, and the
            // declared length lets percentages be computed.
            byte[] corps = new byte[40_000];
            echange.getResponseHeaders().set("Content-Type", typeServi);
            echange.sendResponseHeaders(200, corps.length);
            echange.getResponseBody().write(corps);
            echange.close();
        });
        serveur.start();
    }

    @After
    public void arreter() {
        // Only tests that called servir have a server; stop(0) does not wait for open exchanges.
        if (serveur != null) serveur.stop(0);
    }

    /** Garde chaque script que l'application fait executer a la page. */
    @Implements(WebView.class)
    public static class ScriptsGardes extends ShadowWebView {
        static final List<String> ETATS = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> rappel) {
            // Reduces a script with etat then pourcent to "etat pourcent", e.g.
            // ..."etat":"termine","pourcent":100... becomes "termine 100"; a script without them
            // is kept whole.
            ETATS.add(script.replaceAll(".*\"etat\":\"(\\w+)\",\"pourcent\":(\\d+).*", "$1 $2"));
            super.evaluateJavascript(script, rappel);
        }
    }

    /** Fait tourner la file de l'UI jusqu'a l'etat final recu par la page ; rend les etats distincts. */
    private List<String> etatsJusqua(String fin) throws InterruptedException {
        // Idles the main looper every 10 ms so queued scripts run, stopping when the final state
        // appears or after 20 seconds.
        long limite = System.currentTimeMillis() + 20_000;
        while (!ScriptsGardes.ETATS.contains(fin) && System.currentTimeMillis() < limite) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> etats = new ArrayList<>();
        // States repeat while downloading; keeping first occurrences in order gives e.g.
        // progression 0 … progression 100, termine 100, autorisation 100.
        for (String etat : ScriptsGardes.ETATS) if (!etats.contains(etat)) etats.add(etat);
        return etats;
    }

    @Test
    public void laMiseAJourSeTelechargeEtAttendLAutorisationDInstaller() throws Exception {
        servir();
        CookieManager.getInstance().setCookie("https://www.webshell.example", "session=abc");
        // Unknown-source installs are not allowed, so the flow must stop at autorisation and open
        // the settings screen.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);

        passerelle.telechargerMiseAJour("/telechargement/alook-2.5.apk");
        List<String> etats = etatsJusqua("autorisation 100");
        assertEquals("progression 0", etats.get(0));
        assertTrue(etats.contains("progression 100"));
        assertEquals(List.of("termine 100", "autorisation 100"), etats.subList(etats.size() - 2, etats.size()));
        String requete = requetes.get(0);
        // The site cookie goes with the download, and the User-Agent carries the app suffix.
        assertTrue(requete, requete.startsWith("/telechargement/alook-2.5.apk session=abc "));
        assertTrue(requete, requete.endsWith(" AlookAndroid/2.4.0"));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());

        // Au retour des reglages, l'installation reprend une fois l'autorisation donnee.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Resuming rechecks the install permission and continues with the downloaded file.
        controller.pause().resume();
        Intent installeur = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installeur.getType());
        // The APK reaches the installer as a content URI from the app's FileProvider.
        assertEquals("content", installeur.getData().getScheme());
        assertEquals("pro.alook.app.fichiers", installeur.getData().getAuthority());
        assertTrue(ScriptsGardes.ETATS.contains("installation 100"));
    }

    @Test
    public void uneReponseQuiNEstPasUnApkDonneUneErreur() throws Exception {
        servir();
        typeServi = "text/html";
        passerelle.telechargerMiseAJour("/telechargement/alook-2.5.apk");
        // A non-APK content type yields a single erreur state at 0 percent.
        assertEquals(List.of("erreur 0"), etatsJusqua("erreur 0"));

        // Un chemin hors de /telechargement/*.apk ne lance rien.
        passerelle.telechargerMiseAJour("/autre/alook.apk");
        passerelle.telechargerMiseAJour("/telechargement/page.html");
        Thread.sleep(300);
        // Neither path was fetched; the only request is the first download.
        assertEquals(1, requetes.size());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
