/*
 * WebChromeClient for the activity's WebView. It passes page requests for media permissions to
 * `UiTask` on the UI thread. It also drives the file chooser by storing the WebView's callback and
 * parameters on the activity, then either asking for the camera permission first or opening the
 * chooser.
 */
package app.web;

import android.Manifest;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import pro.alook.app.MainActivity;

/**
 * Client Chrome de la WebView : permissions et selecteur de fichier.
 */
public final class PageChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public PageChromeClient( MainActivity activity ) {
        this.activity = activity;
    }

    @Override
    public final void onPermissionRequest( PermissionRequest request ) {
        // La demande est traitee sur l'UI Thread.
        this.activity.runOnUiThread( new UiTask( this, request, 2 ));
    }

    @Override
    public final boolean onShowFileChooser(
        WebView webView,
        ValueCallback<Uri[]> filePathCallback,
        FileChooserParams fileChooserParams
    ) {
        MainActivity activity = this.activity;

        // Only one chooser callback is kept, so an unanswered earlier one receives null and the
        // page's earlier request finishes empty.
        if ( activity.filePathCallback != null ) {
            // Le callback precedent est cloture sans resultat.
            activity.filePathCallback.onReceiveValue( null );
        }

        activity.filePathCallback = filePathCallback;
        activity.fileChooserParams = fileChooserParams;

        // When images are accepted and the camera is not allowed yet, the app requests CAMERA with
        // code 2 and does not open the chooser here; the stored callback and parameters wait on
        // the activity.
        if ( MainActivity.acceptsImages( fileChooserParams )
        &&  !activity.hasPermission( Manifest.permission.CAMERA )) {
            activity.requestPermissions( new String[] {
                Manifest.permission.CAMERA
            }, 2 );
        } else {
            activity.openFileChooser();
        }
        // Returning true tells the WebView the app handles the chooser and will answer the
        // callback itself.
        return true;
    }
}
