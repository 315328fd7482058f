/*
 * Static helper that forwards the chosen device to `AudioManager.setCommunicationDevice`, keeping
 * that call in one class.
 */
package app.web;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

/**
 * Isole l'appel a AudioManager.setCommunicationDevice.
 */
public abstract class AudioRouter {

    public static void setCommunicationDevice( AudioManager manager, AudioDeviceInfo deviceInfo ) {
        manager.setCommunicationDevice( deviceInfo );
    }
}
