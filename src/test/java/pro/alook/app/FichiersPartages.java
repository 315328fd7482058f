package pro.alook.app;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * FileProvider garde en statique les racines lues au premier appel, et Robolectric donne a chaque
 * test un autre dossier de cache : les tests qui partagent un fichier les oublient d'abord.
 */
final class FichiersPartages {
    static void oublierLesRacines() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
