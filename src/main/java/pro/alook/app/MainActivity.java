/*
 * Hosts the site in a single WebView and connects it to the device: the activity sets up the view
 * and its page clients, routes incoming links and the sign-in return, and hands outside links to
 * other apps. It also serves the page's file picker, camera and microphone requests, call audio
 * routing and update installation through the system. Public fields hold state shared with the
 * helper classes and kept between callbacks, such as the pending picker callback, the camera
 * output URI, the pending media request and the update file waiting for install permission.
 * Results come back by request code: 1 for the picker, 2 and 3 for permissions, 4 for the
 * notification prompt.
 */
package pro.alook.app;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import androidx.browser.customtabs.CustomTabsIntent;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;

import app.web.AudioRouter;
import app.web.NotificationHelper;
import app.web.UiTask;
import app.web.DownloadHandler;
import app.web.JsBridge;
import app.web.PageChromeClient;
import app.web.PageWebClient;

import org.json.JSONObject;

/** Coquille WebView de l'application. */
public class MainActivity extends Activity {
    public WebView webView;
    public SharedPreferences prefs;
    public String userAgent;
    /**
     * Pending page callback for the file picker; it is answered once and then set to null, so a
     * later result never reaches an already answered callback.
     */
    public ValueCallback filePathCallback;
    public WebChromeClient.FileChooserParams fileChooserParams;
    /**
     * Output URI of the photo the camera app may write; reset each time the picker opens and used
     * as the result when the capture returns no data.
     */
    public Uri cameraImageUri;
    /**
     * Update file kept while the user grants install permission; onResume retries it and
     * installApk clears it once it starts the installer.
     */
    public File pendingApkFile;
    /**
     * Page media request waiting for the system permission answer with request code 3.
     */
    public PermissionRequest pendingPermissionRequest;
    /**
     * Created once on first earpiece use and reused for every later call.
     */
    public PowerManager.WakeLock wakeLock;

    @Override
    public final void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Private store holding the notification-prompt flag and the sign-in verifier between
        // launches.
        prefs = getSharedPreferences("alook", MODE_PRIVATE);
        webView = new WebView(this);
        setContentView(webView);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setTextZoom(100); // tailles des textes identiques quoi que dise le système
        s.setAllowFileAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Suffixe qui signale l'application au site.
        s.setUserAgentString(s.getUserAgentString() + " AlookAndroid/2.4.0");
        // Read back after adding the suffix, so the field holds the full string the page sends.
        userAgent = s.getUserAgentString();
        // Cookies acceptés, y compris tiers, dans la WebView.
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(webView, true);
        // The bridge object is reachable from page scripts under the name "AlookAndroid".
        webView.addJavascriptInterface(new JsBridge(this), "AlookAndroid");
        webView.setWebViewClient(new PageWebClient(this));
        webView.setWebChromeClient(new PageChromeClient(this));
        webView.setDownloadListener(new DownloadHandler(this));

        // Notification channels exist only from API 26, so older systems skip this block.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationHelper.ensureChannel();
            NotificationChannel channel = NotificationHelper.createChannel(getString(R.string.canalNotifications));
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        // Android 13+ : on demande une seule fois l'autorisation d'afficher les notifications.
        if (Build.VERSION.SDK_INT >= 33
                && !hasPermission(Manifest.permission.POST_NOTIFICATIONS)
                && !prefs.getBoolean("notificationsDemandees", false)) {
            // The flag is written before the prompt, so a dismissed or refused prompt is never
            // shown again on later launches.
            prefs.edit().putBoolean("notificationsDemandees", true).apply();
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 4);
        }

        // After recreation the saved history is restored and no launch link is replayed; only a
        // fresh start reads the intent and may load the default page.
        if (saved != null) webView.restoreState(saved);
        else handleLaunchIntent(getIntent(), true);
    }

    /** Confie le lien au système (navigateur ou autre application). */
    public final void openExternalUri(Uri uri) {
        try {
            Intent outside;
            if ("intent".equals(uri.getScheme())) {
                // intent: links are parsed into a full Intent rather than viewed as a plain URI.
                outside = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
            } else {
                outside = new Intent(Intent.ACTION_VIEW, uri);
            }
            // Adding the browsable category and clearing the component and selector limits the
            // target to activities that accept links from a browser, ignoring any component the
            // link names; a link grants no access to the app's files.
            outside.addCategory(Intent.CATEGORY_BROWSABLE);
            outside.setComponent(null);
            outside.setSelector(null);
            outside.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            startActivity(outside);
        } catch (Exception e) {
            // aucune application ne répond au lien
        }
    }

    public static final int NONE = 0;

    /**
     * Le sélecteur accepte-t-il des photos ?
     *
     * acceptTypes vide : la page n'a rien demandé, on considère que oui.
     */
    public static boolean acceptsImages(WebChromeClient.FileChooserParams params) {
        String[] types = params.getAcceptTypes();
        if (types == null || types.length == 0) return true;
        for (String type : types) {
            if (type == null || type.isEmpty() || type.startsWith("image")) return true;
        }
        return false;
    }

    /**
     * Bascule le son au niveau du système pendant un appel.
     * "fin" rend la main au mode normal.
     */
    public final void setAudioRoute(String route) {
        AudioManager audio = getSystemService(AudioManager.class);
        if (audio == null) return;
        // "fin" ends the call: it releases the chosen device or speakerphone, returns to normal
        // mode, gives volume keys back and frees the proximity lock.
        if ("fin".equals(route)) {
            if (Build.VERSION.SDK_INT >= 31) {
                audio.clearCommunicationDevice();
            } else {
                audio.setSpeakerphoneOn(false);
            }
            audio.setMode(AudioManager.MODE_NORMAL);
            // On rend le pilotage des volumes au système.
            setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
            return;
        }
        // Any route other than "haut-parleur" or "fin" is treated as the earpiece.
        boolean wantSpeaker = "haut-parleur".equals(route);
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // Les boutons de volume pilotent la voix d'appel (STREAM_VOICE_CALL).
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        if (Build.VERSION.SDK_INT >= 31) {
            int type = wantSpeaker
                    ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                    : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
            AudioDeviceInfo fallback = null;
            // For the speaker, the last built-in speaker in the list wins; for the earpiece, a
            // wired, USB or Bluetooth headset wins at once and stops the loop, otherwise the first
            // built-in earpiece is kept.
            for (AudioDeviceInfo device : audio.getAvailableCommunicationDevices()) {
                int deviceType = device.getType();
                if (wantSpeaker && deviceType == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    fallback = device;
                }
                if (!wantSpeaker && (deviceType == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || deviceType == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || deviceType == AudioDeviceInfo.TYPE_USB_HEADSET
                        || deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || deviceType == AudioDeviceInfo.TYPE_BLE_HEADSET)) {
                    fallback = device; break;
                }
                if (!wantSpeaker && deviceType == type && fallback == null) fallback = device;
            }
            // When no device matches, the current communication device is left as it is.
            if (fallback != null) AudioRouter.setCommunicationDevice(audio, fallback);
        } else {
            audio.setSpeakerphoneOn(wantSpeaker);
        }
        // À l'écouteur, le capteur de proximité éteint l'écran contre l'oreille.
        if (wantSpeaker) {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } else {
            PowerManager power = getSystemService(PowerManager.class);
            if (power != null && power.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                if (wakeLock == null) wakeLock = power.newWakeLock(
                        PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "alook:appel");
                // 2 * 60 * 60 * 1000 = 7,200,000 ms, so the lock lapses after two hours even if
                // "fin" never comes.
                if (!wakeLock.isHeld()) wakeLock.acquire(2 * 60 * 60 * 1000L);
            }
        }
    }

    /** Installe la mise à jour une fois l'autorisation obtenue. */
    public final void installApk(File file) {
        // Without install permission the file is remembered, the page is told "autorisation", and
        // the system settings page for this package is opened; onResume retries on return.
        if (Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
            pendingApkFile = file;
            notifyUpdateProgress("autorisation", 100);
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())));
            } catch (ActivityNotFoundException error) {
                notifyUpdateProgress("erreur", 0);
            }
            return;
        }
        // Cleared before launching so onResume does not start the installer a second time.
        pendingApkFile = null;
        try {
            Uri uri = FileProvider.getUriForFile(
                    this, getPackageName() + ".fichiers", file);
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI, and NEW_TASK starts it in
            // its own task.
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(install);
            // "installation" means the installer was launched, not that the update finished.
            notifyUpdateProgress("installation", 100);
        } catch (Exception error) {
            notifyUpdateProgress("erreur", 0);
        }
    }

    public final boolean hasPermission(String name) {
        return checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED;
    }

    /** Prévient la PWA de l'avancement de la mise à jour. */
    public final void notifyUpdateProgress(String state, int percent) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("etat", state);
            payload.put("pourcent", percent);
            // For state "erreur" and 0 the script passes an object with etat "erreur" and pourcent
            // 0; the && guard makes it do nothing when the page defines no such function.
            String script = "window.alookMiseAJour&&window.alookMiseAJour(" + payload + ")";
            // runOnUiThread lets callers on any thread report progress.
            runOnUiThread(new UiTask(this, script, 0));
        } catch (Exception error) {
        }
    }

    /** Traite un lien entrant : retour de connexion Google ou lien vers le site. */
    public final void handleLaunchIntent(Intent intent, boolean loadDefault) {
        Uri data = intent != null ? intent.getData() : null;
        // Custom-scheme return from the sign-in flow opened by handleGoogleAuthUri.
        if (data != null && "pro.alook.app".equals(data.getScheme())
                && "connexion".equals(data.getHost())) {
            String transfer = data.getQueryParameter("jeton");
            String verifier = prefs.getString("verificateur", null);
            // The verifier is removed before use, so each stored verifier serves at most one
            // return.
            prefs.edit().remove("verificateur").apply();
            // Both the returned token and the stored verifier are needed; if either is missing the
            // sign-in error page is shown.
            if (transfer != null && verifier != null) {
                webView.loadUrl("https://www.webshell.example/api/auth/app/transfert?jeton="
                        + Uri.encode(transfer) + "&verificateur=" + Uri.encode(verifier));
            } else {
                webView.loadUrl("https://www.webshell.example/connexion?erreur=google");
            }
            return;
        }
        if (data != null && isSiteUrl(data)) {
            // A "/o/" link is rewritten onto the www host: path "/o/abc" with query "x=1" gives
            // substring "/abc" and loads "/abc?x=1".
            String path = data.getEncodedPath() != null ? data.getEncodedPath() : "/";
            if (path.startsWith("/o/")) {
                String target = path.substring(2) + (data.getEncodedQuery() != null
                        ? "?" + data.getEncodedQuery() : "");
                webView.loadUrl("https://www.webshell.example" + target);
            } else {
                webView.loadUrl(data.toString());
            }
            return;
        }
        // « loadDefault » n'est vrai qu'au démarrage : un intent reçu ensuite
        // (onNewIntent) ne remplace pas la page courante.
        if (loadDefault) webView.loadUrl("https://www.webshell.example/communaute");
    }

    /**
     * Ouvre la connexion Google du site dans un onglet personnalisé avec un défi PKCE,
     * laisse les autres liens du site à la WebView et confie le reste au système.
     * Renvoie vrai si la WebView ne doit pas charger le lien.
     */
    public static boolean handleGoogleAuthUri(MainActivity activity, Uri data) {
        if (isSiteUrl(data)) {
            String path = data.getPath() != null ? data.getPath() : "";
            // Callback paths under "/api/auth/google/rappel" are excluded, so they load in the
            // WebView like other site pages.
            if (path.startsWith("/api/auth/google")
                    && !path.startsWith("/api/auth/google/rappel")) {
                // 32 random bytes encoded as unpadded URL-safe Base64 give a 43-character
                // verifier.
                byte[] randomBytes = new byte[32];
                new SecureRandom().nextBytes(randomBytes);
                String verifier = Base64.encodeToString(randomBytes,
                        Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                String challenge;
                try {
                    // The challenge is the SHA-256 digest of the verifier's ASCII bytes, also
                    // encoded as unpadded URL-safe Base64, so 32 bytes again give 43 characters.
                    byte[] digest = MessageDigest.getInstance("SHA-256")
                            .digest(verifier.getBytes("US-ASCII"));
                    challenge = Base64.encodeToString(digest,
                            Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                } catch (Exception error) {
                    return true;
                }
                // Stored before the tab opens so handleLaunchIntent can send it with the returned
                // token.
                activity.prefs.edit().putString("verificateur", verifier).apply();
                // The challenge travels in the "app" query parameter; the verifier itself never
                // leaves the device here.
                Uri openedUrl = data.buildUpon()
                        .appendQueryParameter("app", challenge)
                        .build();
                try {
                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                    builder.setShowTitle(true);
                    CustomTabsIntent customTabsIntent = builder.build();
                    customTabsIntent.intent.setData(openedUrl);
                    activity.startActivity(customTabsIntent.intent, customTabsIntent.startAnimationBundle);
                } catch (ActivityNotFoundException error) {
                    // If no app can show the custom tab, the same URL is handed to the system.
                    activity.openExternalUri(openedUrl);
                }
                return true;
            }
            // Tout autre lien du site reste dans la WebView.
            return false;
        }
        // Une URL externe est remise au système.
        activity.openExternalUri(data);
        return true;
    }

    /** Le lien pointe-t-il vers le site en HTTPS ? */
    public static boolean isSiteUrl(Uri uri) {
        String host = uri.getHost();
        // Only https on exactly the bare or www host counts; http links and other subdomains are
        // treated as external.
        return "https".equals(uri.getScheme()) && host != null &&
                (host.equals("www.webshell.example") || host.equals("webshell.example"));
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the newest intent.
        setIntent(intent);
        handleLaunchIntent(intent, false);
    }

    @Override
    public final void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Only picker results (request 1) with a callback still waiting are handled.
        if (req != 1 || filePathCallback == null) return;
        Uri[] results = null;
        if (res == RESULT_OK) {
            // Multiple selection in clip data is checked first, then a single data URI, then the
            // camera output when the capture returned no data.
            if (data != null && data.getClipData() != null) {
                int count = data.getClipData().getItemCount();
                results = new Uri[count];
                for (int i = 0; i < count; i++) results[i] = data.getClipData().getItemAt(i).getUri();
            } else if (data != null && data.getData() != null) {
                results = new Uri[]{data.getData()};
            } else if (cameraImageUri != null) {
                results = new Uri[]{cameraImageUri};
            }
        }
        // A cancelled or empty result still answers the callback, with null, so the page learns
        // nothing was chosen.
        filePathCallback.onReceiveValue(results);
        filePathCallback = null;
        fileChooserParams = null;
    }

    @Override
    public final void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Code 2 reopens the picker whatever the answer; openFileChooser checks the camera
        // permission itself and offers the camera only if it was granted.
        if (request == 2) openFileChooser();
        else if (request == 3 && pendingPermissionRequest != null) {
            // On n'accorde à la page que les accès physiques dont l'autorisation système a été obtenue.
            java.util.List<String> grantedAndroidResources = new ArrayList<>();
            // For example, a page asking for audio and video with only RECORD_AUDIO granted gets
            // just audio; other resource types are never granted here.
            for (String resource : pendingPermissionRequest.getResources()) {
                boolean microphone = PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource);
                boolean camera = PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource);
                if ((microphone && hasPermission(Manifest.permission.RECORD_AUDIO))
                        || (camera && hasPermission(Manifest.permission.CAMERA))) {
                    grantedAndroidResources.add(resource);
                }
            }
            if (grantedAndroidResources.isEmpty()) pendingPermissionRequest.deny();
            else pendingPermissionRequest.grant(grantedAndroidResources.toArray(new String[0]));
            pendingPermissionRequest = null;
        }
    }

    public final void openFileChooser() {
        WebChromeClient.FileChooserParams params = fileChooserParams;
        // Nothing to do once the callback has been answered or the parameters cleared.
        if (filePathCallback == null || params == null) return;
        cameraImageUri = null;
        // La prise de photo directe n'est proposée que si le champ accepte des images.
        Intent camera = null;
        if (acceptsImages(params) && hasPermission(Manifest.permission.CAMERA)) try {
            File dir = new File(getCacheDir(), "photos");
            // Photos go in a cache subfolder; createTempFile gives each a unique name.
            dir.mkdirs();
            cameraImageUri = FileProvider.getUriForFile(
                    this, getPackageName() + ".fichiers", File.createTempFile("photo-", ".jpg", dir));
            camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            camera.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (IOException error) { camera = null; }

        // With capture enabled and a camera intent ready, the camera opens directly; otherwise the
        // system chooser opens with the camera added as an extra choice when available.
        Intent chooser = !params.isCaptureEnabled() || camera == null
                ? Intent.createChooser(params.createIntent(), "Choisir une photo") : camera;
        if (camera != null && chooser != camera) chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        try { startActivityForResult(chooser, 1); }
        catch (ActivityNotFoundException error) {
            // If nothing can handle the intent, the page is answered with null so its picker is
            // not left waiting.
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // On persiste la session sans attendre l'écriture différée du gestionnaire.
        CookieManager.getInstance().flush();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Reprend l'installation en attente dès que l'autorisation est accordée.
        if (pendingApkFile != null && pendingApkFile.exists()
                && (Build.VERSION.SDK_INT < 26
                    || getPackageManager().canRequestPackageInstalls())) {
            installApk(pendingApkFile);
        }
    }

    @Override
    public final void onBackPressed() {
        // Back steps through the page history first and leaves the activity only when there is
        // none.
        if (webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    @Override
    public final void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Saves the page history that onCreate restores with restoreState.
        webView.saveState(out);
    }

    @Override
    public final void onDestroy() {
        // On coupe le mode audio et le verrou de proximité s'ils sont encore engagés.
        setAudioRoute("fin");
        super.onDestroy();
    }
}
