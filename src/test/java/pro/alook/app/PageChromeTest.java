/*
 * Exercises the WebView chrome client through MainActivity. Page media requests are granted only
 * to the site and Jitsi origins. When the system permissions are missing, a request waits on a
 * system prompt with code 3 and receives only what was granted. File choosers first ask for the
 * camera permission with code 2 on image fields. They then start a chooser or the camera with code
 * 1, and onActivityResult routes the outcome to the pending ValueCallback. FileProvider roots are
 * cleared before each test because photos are shared through it.
 */
package pro.alook.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class PageChromeTest {
    /**
     * Resources every Demande asks for, in this order; granted arrays are compared with it element
     * by element.
     */
    private static final String[] AUDIO_VIDEO = {
        PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE
    };

    private ShadowApplication application;
    private MainActivity activity;
    private WebChromeClient client;

    @Before
    public void lancer() throws Exception {
        // Runs before the activity is built, since these tests share photo files through
        // FileProvider.
        FichiersPartages.oublierLesRacines();
        application = shadowOf(RuntimeEnvironment.getApplication());
        application.grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        client = shadowOf(activity.webView).getWebChromeClient();
    }

    /** Demande de la page : garde ce qui a ete accorde, ou "refus". */
    private static final class Demande extends PermissionRequest {
        final Uri origine;
        /**
         * Null means the client has not answered yet, which is checked while a system prompt is
         * pending.
         */
        Object reponse;

        Demande(String origine) {
            this.origine = Uri.parse(origine);
        }

        public Uri getOrigin() { return origine; }
        public String[] getResources() { return AUDIO_VIDEO; }
        public void grant(String[] ressources) { reponse = ressources; }
        public void deny() { reponse = "refus"; }
    }

    private ShadowActivity.PermissionsRequest demandeSysteme() {
        return shadowOf(activity).getLastRequestedPermission();
    }

    @Test
    public void leMicroEtLaCameraNeVontQuAuSiteEtAJitsi() {
        // With both system permissions already held, the answer is immediate and depends only on
        // the origin.
        application.grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        Demande site = new Demande("https://www.webshell.example/");
        client.onPermissionRequest(site);
        assertArrayEquals(AUDIO_VIDEO, (String[]) site.reponse);
        Demande jitsi = new Demande("https://meet.jit.si/");
        client.onPermissionRequest(jitsi);
        assertArrayEquals(AUDIO_VIDEO, (String[]) jitsi.reponse);
        Demande autre = new Demande("https://www.app.example/");
        client.onPermissionRequest(autre);
        // Any other origin is denied even though the app holds the permissions.
        assertEquals("refus", autre.reponse);
    }

    @Test
    public void sansAutorisationLeSystemeEstInterrogeEtSeuleLaPartAccordeeVaALaPage() {
        Demande demande = new Demande("https://www.webshell.example/appel");
        client.onPermissionRequest(demande);
        // No answer yet: the page request waits for the system prompt with request code 3.
        assertNull(demande.reponse);
        assertEquals(3, demandeSysteme().requestCode);

        application.grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Only RECORD_AUDIO is actually granted and reported as granted, so the page receives just
        // the audio capture resource.
        activity.onRequestPermissionsResult(3, demandeSysteme().requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE}, (String[]) demande.reponse);

        application.denyPermissions(Manifest.permission.RECORD_AUDIO);
        Demande refusee = new Demande("https://www.webshell.example/appel");
        client.onPermissionRequest(refusee);
        // -1 is PERMISSION_DENIED; with nothing granted, the whole page request is denied rather
        // than granted an empty list.
        activity.onRequestPermissionsResult(3, demandeSysteme().requestedPermissions, new int[] {-1, -1});
        assertEquals("refus", refusee.reponse);
    }

    // --- Selecteur de fichiers

    private static final class Rappel implements ValueCallback<Uri[]> {
        /**
         * Value given to the page; null both before any call and after a call with null, hence the
         * separate appele flag.
         */
        Uri[] valeur;
        boolean appele;

        public void onReceiveValue(Uri[] valeur) {
            this.valeur = valeur;
            this.appele = true;
        }
    }

    /**
     * Always allows multiple files; createIntent uses only the first accept type.
     */
    private static WebChromeClient.FileChooserParams champ(boolean capture, String... types) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return types; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType(types[0]);
            }
        };
    }

    @Test
    public void unChampPhotoDemandeLaCameraPuisOffreLaPriseDeVue() {
        Rappel rappel = new Rappel();
        client.onShowFileChooser(activity.webView, rappel, champ(false, "image/*"));
        // An image field without capture asks for the camera permission, code 2, before opening
        // anything.
        assertEquals(2, demandeSysteme().requestCode);
        assertEquals(Manifest.permission.CAMERA, demandeSysteme().requestedPermissions[0]);

        application.grantPermissions(Manifest.permission.CAMERA);
        // 0 is PERMISSION_GRANTED; the chooser then opens for result with code 1 and offers a
        // camera capture intent as its first initial intent.
        activity.onRequestPermissionsResult(2, demandeSysteme().requestedPermissions, new int[] {0});
        ShadowActivity.IntentForResult ouvert = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, ouvert.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, ouvert.intent.getAction());
        Intent camera = (Intent) ouvert.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture output is a content URI under the app's own FileProvider authority.
        assertEquals("pro.alook.app.fichiers", photo.getAuthority());

        // La prise de vue revient sans donnees : la page recoit la photo.
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        // With null data, the client answers with the photo URI it prepared for the camera.
        assertArrayEquals(new Uri[] {photo}, rappel.valeur);
    }

    @Test
    public void laPageRecoitCeQuiAEteChoisiOuNull() {
        application.grantPermissions(Manifest.permission.CAMERA);
        Uri a = Uri.parse("content://docs/a");
        Uri b = Uri.parse("content://docs/b");

        // Capture demandee et camera accordee : la camera s'ouvre directement.
        Rappel plusieurs = new Rappel();
        // Capture requested and camera already granted: the capture intent starts directly,
        // without a chooser.
        client.onShowFileChooser(activity.webView, plusieurs, champ(true, "image/*"));
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        Intent choix = new Intent();
        choix.setClipData(clip);
        // Multiple selections arrive as ClipData, and every item URI is passed on in order.
        activity.onActivityResult(1, Activity.RESULT_OK, choix);
        assertArrayEquals(new Uri[] {a, b}, plusieurs.valeur);

        // Un champ PDF n'offre pas la camera ; un second selecteur clot le premier par null.
        Rappel premier = new Rappel();
        client.onShowFileChooser(activity.webView, premier, champ(false, "application/pdf"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult().intent
                .getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
        Rappel second = new Rappel();
        client.onShowFileChooser(activity.webView, second, champ(false, "application/pdf"));
        // A second chooser answers the pending callback with null first; the next result goes only
        // to the second.
        assertTrue(premier.appele);
        assertNull(premier.valeur);
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(a));
        assertArrayEquals(new Uri[] {a}, second.valeur);

        Rappel annule = new Rappel();
        client.onShowFileChooser(activity.webView, annule, champ(false, "application/pdf"));
        // A cancelled result still calls back, with null.
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertTrue(annule.appele);
        assertNull(annule.valeur);

        // Rien ne sait ouvrir le selecteur : la page recoit null.
        application.checkActivities(true);
        Rappel sansApplication = new Rappel();
        client.onShowFileChooser(activity.webView, sansApplication, champ(false, "application/pdf"));
        assertTrue(sansApplication.appele);
        assertNull(sansApplication.valeur);
    }
}
