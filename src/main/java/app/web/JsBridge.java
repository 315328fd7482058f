/*
 * Methods the page's JavaScript calls through `@JavascriptInterface`, each one handing its work
 * elsewhere. `notifier` posts a notification that reopens `MainActivity` on a path of the site.
 * `sortieAudio` forwards the audio output choice to the UI thread. `telechargerMiseAJour` checks
 * the update path and starts the download on its own thread. The first two tasks share
 * `ApkDownloadTask`, with the kind picking the job.
 */
package app.web;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.JavascriptInterface;

import pro.alook.app.MainActivity;
import pro.alook.app.R;

/**
 * Passerelle JavaScript.
 *
 * @see ApkDownloadTask
 */
public final class JsBridge {
    public final MainActivity activity;

    public JsBridge( MainActivity activity ) {
        this.activity = activity;
    }

    /**
     * Affiche une notification qui ouvre le chemin donne dans l'application.
     */
    @JavascriptInterface
    public void notifier( String titre, String corps, String chemin ) {
        // A partir d'Android 13, l'appel est ignore sans la permission.
        if ( Build.VERSION.SDK_INT >= 33
        &&  !this.activity.hasPermission( Manifest.permission.POST_NOTIFICATIONS )) {
            return;
        }

        // A null path, or one not starting with "/", falls back to "/communaute".
        if ( chemin == null || !chemin.startsWith( "/" )) {
            chemin = "/communaute";
        }

        Uri        cible     = Uri.parse( "https://www.webshell.example".concat( chemin ));
        Intent     action    = new Intent( Intent.ACTION_VIEW, cible, this.activity, MainActivity.class );
        // The request code and the notification id are both `chemin.hashCode()`, so a new
        // notification for the same path replaces the old one, and `FLAG_UPDATE_CURRENT` refreshes
        // its shared PendingIntent.
        PendingIntent actionDifferee = PendingIntent.getActivity( this.activity,
            chemin.hashCode(), action,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        Notification       notification;
        Notification.Builder builder;
        // From API 26 the builder comes from `NotificationHelper` with the "alook" channel id;
        // older versions use the builder without a channel.
        if ( Build.VERSION.SDK_INT >= 26 ) {
            builder = NotificationHelper.newNotificationBuilder(this.activity);
        } else {
            builder = new Notification.Builder( this.activity );
        }
        builder = builder.setSmallIcon( R.drawable.ic_notification )
            .setContentTitle( titre == null ? "Appli" : titre )
            .setContentText( corps == null ? "" : corps )
            .setColor( 0xFFC9_4651 )
            .setAutoCancel( true )
            .setContentIntent ( actionDifferee );

        notification = builder.build();

        this.activity.getSystemService( NotificationManager.class )
            .notify( chemin.hashCode(), notification );
    }

    @JavascriptInterface
    public void sortieAudio( String sortie ) {
        this.activity.runOnUiThread( new ApkDownloadTask( this, sortie, 0 ));
    }

    @JavascriptInterface
    public void telechargerMiseAJour( String chemin ) {
        // Only paths like "/telechargement/x.apk" pass; any other value is ignored without any
        // reply to the page.
        if ( chemin == null
        ||   !chemin.startsWith( "/telechargement/" )
        ||   !chemin.endsWith( ".apk" )) {
            return;
        }
        // A separate thread is needed because the download blocks on network and file I/O.
        new Thread( new ApkDownloadTask( this, chemin, 1 )).start();
    }
}
