/*
 * Checks what MainActivity sets up on launch and how it handles back navigation and recreation.
 * The first test verifies WebView settings, the user agent suffix, and the bridge, clients and
 * download listener attached to the view. It also checks the default page, the notification
 * channel, and a one-time notification permission prompt remembered in preferences. The second
 * test drives back presses through the shadow WebView history and saves state, then rebuilds a new
 * activity from that bundle.
 */
package pro.alook.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import app.web.DownloadHandler;
import app.web.JsBridge;
import app.web.PageChromeClient;
import app.web.PageWebClient;

@RunWith(RobolectricTestRunner.class)
public class LancementTest {

    @Test
    public void premierLancementPrepareLaWebViewEtOuvreLaCommunaute() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf(activity.webView);

        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.webView.getSettings().getDomStorageEnabled());
        // Only the suffix is checked; PasserelleTest expects the same suffix in the User-Agent
        // header of the update download.
        assertTrue(activity.userAgent.endsWith(" AlookAndroid/2.4.0"));
        assertTrue(web.getJavascriptInterface("AlookAndroid") instanceof JsBridge);
        assertTrue(web.getWebViewClient() instanceof PageWebClient);
        assertTrue(web.getWebChromeClient() instanceof PageChromeClient);
        assertTrue(web.getDownloadListener() instanceof DownloadHandler);
        // With no intent data and no saved state, the first page is the community page.
        assertEquals("https://www.webshell.example/communaute", web.getLastLoadedUrl());

        NotificationChannel canal = activity.getSystemService(NotificationManager.class)
                .getNotificationChannel("alook");
        assertNotNull(canal);
        assertEquals(activity.getString(R.string.canalNotifications), canal.getName().toString());

        ShadowActivity.PermissionsRequest demande = shadowOf(activity).getLastRequestedPermission();
        // Request code 4 is the notification permission; the microphone and camera prompts in
        // PageChromeTest use 3 and 2.
        assertEquals(4, demande.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, demande.requestedPermissions[0]);
        // The flag lives in shared preferences, which outlive this activity instance, so the
        // launch below asks nothing.
        assertTrue(activity.prefs.getBoolean("notificationsDemandees", false));

        // Au lancement suivant, la permission n'est plus demandee.
        MainActivity suivante = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(null, shadowOf(suivante).getLastRequestedPermission());
    }

    @Test
    public void retourEtHistoireSauvegardee() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(activity.webView).pushEntryToHistory("https://www.webshell.example/messages");

        // Back goes through WebView history while it can go back, and finishes the activity only
        // once it cannot.
        shadowOf(activity.webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(activity.webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // Une recreation reprend l'historique sans recharger la page par defaut.
        Bundle etat = new Bundle();
        // The bundle carries the history entry pushed earlier, which is the URL the recreated view
        // is expected to show.
        controller.saveInstanceState(etat);
        MainActivity recreee = Robolectric.buildActivity(MainActivity.class).setup(etat).get();
        assertEquals("https://www.webshell.example/messages", shadowOf(recreee.webView).getLastLoadedUrl());
    }
}
