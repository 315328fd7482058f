/*
 * Stand-in for androidx.core's FileProvider, which the registries here do not serve: shares files
 * of the app's cache with other apps (the installer, the camera) under the authority
 * "<package>.fichiers" that the manifest declares.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileProvider extends ContentProvider {

    /** content:// URI of a file under the app's cache, for this app's own authority. */
    public static Uri d(Context context, File file) throws IOException {
        String cache = context.getCacheDir().getCanonicalPath();
        String path = file.getCanonicalPath();
        if (!path.startsWith(cache + File.separator)) {
            throw new IllegalArgumentException("not in the cache: " + path);
        }
        return new Uri.Builder().scheme("content")
                .authority(context.getPackageName() + ".fichiers")
                .encodedPath(Uri.encode(path.substring(cache.length()), "/"))
                .build();
    }

    /** Serves back the cache file that a URI given by d names. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(getContext().getCacheDir(), uri.getPath());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
