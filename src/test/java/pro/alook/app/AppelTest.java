/*
 * Checks call audio routing through the bridge method sortieAudio on a live MainActivity. Speaker
 * output puts the AudioManager in communication mode. Earpiece output holds a proximity wake lock
 * and gives way to a wired headset once one is present. The value "fin" or destroying the activity
 * restores normal mode. Available devices live in one list that the shadowed AudioManager reads,
 * so setup order matters: the power shadow and built-in devices are prepared before any test call.
 */
package pro.alook.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

import app.web.JsBridge;

@RunWith(RobolectricTestRunner.class)
public class AppelTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private JsBridge passerelle;
    private AudioManager audio;
    /**
     * Devices offered to the shadowed AudioManager; each brancher call appends one and republishes
     * the whole list, so earlier devices stay available.
     */
    private final List<AudioDeviceInfo> appareils = new ArrayList<>();

    @Before
    public void lancer() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        passerelle = (JsBridge) shadowOf(activity.webView).getJavascriptInterface("AlookAndroid");
        audio = activity.getSystemService(AudioManager.class);
        // Declares the proximity wake lock level supported; the earpiece test relies on this to
        // find activity.wakeLock held.
        shadowOf(activity.getSystemService(PowerManager.class))
                .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        // Earpiece and speaker are the built-in outputs every test starts with.
        brancher(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
        brancher(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
    }

    private void brancher(int type) {
        appareils.add(AudioDeviceInfoBuilder.newBuilder().setType(type).build());
        shadowOf(audio).setAvailableCommunicationDevices(appareils);
    }

    private int appareil() {
        return audio.getCommunicationDevice().getType();
    }

    @Test
    public void leHautParleurPuisLaFinDeLAppel() {
        passerelle.sortieAudio("haut-parleur");
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, appareil());
        // No proximity lock is created for the speaker output.
        assertNull(activity.wakeLock);

        passerelle.sortieAudio("fin");
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertNull(audio.getCommunicationDevice());
    }

    @Test
    public void lEcouteurCedeAuCasqueEtTientLeVerrouJusquALaFermeture() {
        passerelle.sortieAudio("ecouteur");
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, appareil());
        assertTrue(activity.wakeLock.isHeld());

        // With a wired headset added after the first earpiece choice, asking for the earpiece
        // again routes to the headset.
        brancher(AudioDeviceInfo.TYPE_WIRED_HEADSET);
        passerelle.sortieAudio("ecouteur");
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, appareil());

        // Switching to speaker releases the lock, and switching back to the earpiece takes it
        // again.
        passerelle.sortieAudio("haut-parleur");
        assertFalse(activity.wakeLock.isHeld());
        passerelle.sortieAudio("ecouteur");
        assertTrue(activity.wakeLock.isHeld());

        // Tearing the activity down must restore normal mode and release the lock even though
        // "fin" was never sent.
        controller.pause().stop().destroy();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(activity.wakeLock.isHeld());
    }
}
