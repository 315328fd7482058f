/*
 * Runs one of two jobs handed over by the JavaScript bridge, chosen by `kind`. Kind 0 passes the
 * argument to the activity's audio-route setter. Any other kind downloads an APK from a path on
 * the fixed site host into the cache directory. The download reuses the WebView's cookies and user
 * agent, and it reports status to the activity through `notifyUpdateProgress` as "progression",
 * "termine" or "erreur". Installation is then queued on the UI thread through `UiTask` kind 1.
 */
package app.web;

import android.webkit.CookieManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import pro.alook.app.MainActivity;

/**
 * Tache de la passerelle JS : sortie audio (0) ou telechargement de la mise a
 * jour (autre).
 */
public final class ApkDownloadTask implements Runnable {
    public final int      kind;
    public final JsBridge owner;
    public final String   argument;

    public ApkDownloadTask( JsBridge owner, String argument, int kind ) {
        this.kind     = kind;
        this.owner    = owner;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // The caller picks the thread: `JsBridge` posts kind 0 with `runOnUiThread` and runs kind
        // 1 on a new `Thread`, so the blocking network I/O stays off the UI thread.
        switch ( this.kind ) {
        case 0: this.owner.activity.setAudioRoute( this.argument ); break;
        default: this.telechargerMiseAJour( this.argument); break;
        }
    }

    private void telechargerMiseAJour( String chemin ) {
        final String url;
        MainActivity      activity;
        byte[]            buffer;
        HttpURLConnection co;

        // The path is appended directly to the host; `JsBridge` only passes paths that start with
        // "/telechargement/" and end with ".apk".
        url      = "https://www.webshell.example" + chemin;
        activity = this.owner.activity;
        // One 16 KiB buffer is reused for every read of the stream.
        buffer   = new byte[16384];
        // Starts as null so the finally block disconnects only when a connection was actually
        // opened.
        co       = null;
        try {
            final File dossier = new File( activity.getCacheDir(), "mises-a-jour" );
            final File fichier = new File( dossier, "alook.apk" );

            // `mkdirs` failing is an error only when the directory still does not exist
            // afterwards.
            if ( !dossier.exists() && !dossier.mkdirs() ) {
                throw new IOException( "dossier" );
            }

            co = (HttpURLConnection) new URL( url ).openConnection();
            // Timeouts are in milliseconds: 15 s to connect and 30 s of silence allowed between
            // reads.
            co.setConnectTimeout( 15_000 );
            co.setReadTimeout( 30_000 );

            // Reprend la session de la WebView.
            String cookie = CookieManager.getInstance().getCookie("https://www.webshell.example");
            if ( cookie != null ) {
                co.setRequestProperty("Cookie", cookie);
            }
            if ( activity.userAgent != null ) {
                co.setRequestProperty( "User-Agent", activity.userAgent );
            }

            // Verifie que la reponse est bien un APK.
            final int    code = co.getResponseCode();
            final String type = co.getContentType();
            // A non-200 code, a missing type, or a type without "android.package-archive" aborts
            // before anything is written, and the catch then reports "erreur".
            if ( code != 200 || type == null || !type.contains( "android.package-archive" )) {
                throw new IOException( "réponse " + code + " " + type );
            }
            // -1 si le serveur ne declare pas sa taille.
            final long taille = co.getContentLengthLong();

            // Annonce le demarrage.
            activity.notifyUpdateProgress( "progression", 0);

            // Chaque telechargement ecrit son propre fichier, renomme une fois complet.
            final File partiel = File.createTempFile( "alook", ".part", dossier );
            try ( InputStream flux = co.getInputStream();
                  OutputStream sortie = new FileOutputStream( partiel )) {
                int    n;
                int    pourcent;
                long   total      = 0;
                // Pour permettre d'envoyer le signal "progression" qu'une
                // seule fois par pourcent.
                int    dernier    = -1;

                while (( n = flux.read( buffer )) != -1 ) {
                    sortie.write( buffer, 0, n );
                    total += n;
                    pourcent = -1;

                    // Taille inconnue : pas de pourcentage.
                    if ( taille > 0 ) {
                        // The multiplication is done in long, so large files do not overflow int;
                        // for example, 4096 bytes of 8192 gives 4096*100/8192 = 50.
                        pourcent = (int) ( total * 100 / taille );
                    }

                    // When the size is unknown, `pourcent` stays -1, which equals the initial
                    // `dernier`, so no progress is sent after the initial 0.
                    if ( pourcent != dernier ) {
                        dernier = pourcent;
                        activity.notifyUpdateProgress( "progression", pourcent );
                    }
                }
            }

            // The rename runs after try-with-resources has closed the output stream, so
            // `alook.apk` only ever appears once all bytes are written.
            if ( !partiel.renameTo( fichier )) {
                throw new IOException( "renommage" );
            }
            activity.notifyUpdateProgress( "termine", 100);

            // Lance l'installation sur l'UI Thread.
            activity.runOnUiThread( new UiTask( activity, fichier, 1 ));
        } catch ( Exception ignored ) {
            // Every exception, including the IOExceptions thrown above, ends in "erreur" with 0
            // and nothing is rethrown.
            activity.notifyUpdateProgress( "erreur", 0);
        } finally {
            if ( co != null ) {
                // Runs on success and on failure alike.
                co.disconnect();
            }
        }
    }
}
