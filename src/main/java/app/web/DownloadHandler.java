package app.web;

import android.net.Uri;
import android.webkit.DownloadListener;

import pro.alook.app.MainActivity;

/**
 * Listener de telechargement de la WebView.
 */
public final class DownloadHandler implements DownloadListener {
    public final MainActivity activity;

    public DownloadHandler( MainActivity activity ) {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(
        String url, String userAgent, String contentDisposition,
        String mimetype, long contentLength
    ) {
        // On ne gere pas le telechargement ici : l'adresse est confiee a
        // l'activite.
        this.activity.openExternalUri(Uri.parse( url ));
    }
}
