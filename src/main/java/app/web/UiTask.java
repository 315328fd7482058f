/*
 * Runnable posted to the UI thread whose `kind` fixes how `target` and `payload` are cast. Kind 0
 * runs a JavaScript string in the activity's WebView, and kind 1 installs an APK file. Any other
 * kind answers a page's PermissionRequest for the `PageChromeClient` given as target. Because both
 * fields are plain Object, a target or payload that does not match the kind throws
 * ClassCastException when the task runs.
 */
package app.web;

import android.Manifest;
import android.net.Uri;
import android.webkit.PermissionRequest;

import java.io.File;
import java.util.ArrayList;

import pro.alook.app.MainActivity;

/**
 * Travail differe cote UI Thread : execution de JavaScript (0), installation
 * de l'APK (1) ou reponse a une demande de permission de la page (autre).
 */
public final class UiTask implements Runnable {
    public final int    kind;
    public final Object target;
    public final Object payload;

    public UiTask( Object target, Object payload, int kind ) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch ( this.kind ) {
        // Passing a null callback discards the script's result.
        case 0: ((MainActivity) this.target ).webView.evaluateJavascript( (String) this.payload, null ); break;
        case 1: ((MainActivity) this.target ).installApk( (File) this.payload ); break;
        default: {
            MainActivity      activity = ((PageChromeClient) this.target ).activity;
            PermissionRequest request  = (PermissionRequest) this.payload;
            Uri               origin   = request.getOrigin();
            String            host     = null;

            // A request with no origin leaves the host null and is denied below.
            if ( origin != null ) {
                host = origin.getHost();
            }

            // Seuls le site et Jitsi (ou leurs sous-domaines) ont acces au
            // micro et a la camera.
            if ( host != null
            && ( host.equals( "webshell.example" ) || host.endsWith( ".webshell.example" )
              || host.equals( "jit.si" ) || host.endsWith( ".jit.si" ))) {
                // Reaching here means the host is exactly "webshell.example" or "jit.si", or ends
                // with a dot followed by one of them, so "xwebshell.example" does not match.
                ArrayList<String> manquantes = new ArrayList<>();
                // A resource needing both microphone and camera can add two entries; resources
                // other than audio and video capture add nothing and are granted along with the
                // rest.
                for ( String ressource : request.getResources()) {
                    if ( PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals( ressource )
                    &&  !activity.hasPermission( Manifest.permission.RECORD_AUDIO )) {
                        manquantes.add( Manifest.permission.RECORD_AUDIO );
                    }
                    if ( PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals( ressource )
                    &&  !activity.hasPermission( Manifest.permission.CAMERA )) {
                        manquantes.add( Manifest.permission.CAMERA );
                    }
                }

                if ( manquantes.isEmpty()) {
                    // Every Android permission needed is already held, so the whole requested list
                    // is granted at once.
                    request.grant( request.getResources());
                } else {
                    // Une seule demande en attente : la precedente est refusee.
                    PermissionRequest precedente = activity.pendingPermissionRequest;
                    if ( precedente != null ) {
                        // Only one page request waits at a time, so an older one is refused before
                        // the new one is stored.
                        precedente.deny();
                    }
                    activity.pendingPermissionRequest = request;
                    // Request code 3 keeps this apart from the camera request with code 2 made by
                    // `PageChromeClient`.
                    activity.requestPermissions( manquantes.toArray( new String[0] ), 3 );
                }
            } else {
                // Any other origin is refused.
                request.deny();
            }
            break;
        }
        }
    }
}
