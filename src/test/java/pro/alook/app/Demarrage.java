package pro.alook.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Demarre l'application sous Robolectric, son hote ici (hors de la suite de tests) :
 * mvn -q test -Dtest=Demarrage [-Dlien=https://www.webshell.example/...]
 */
@RunWith(RobolectricTestRunner.class)
public class Demarrage {

    @Test
    public void demarrer() {
        String lien = System.getProperty("lien", "");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (!lien.isEmpty()) intent = new Intent(Intent.ACTION_VIEW, Uri.parse(lien));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        System.out.println(shadowOf(activity.webView).getLastLoadedUrl());
    }
}
