package tw.edu.belmelin.tool;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Readable files for the Uris that the camera and the gallery hand back.
 */
public class UriTool {

    private static final String TAG = "UriTool";

    /**
     * One file for each Uri, in the same order. A file Uri is its own path. A content Uri is the
     * path that the media store records for it or, with copyToCache (or when it records none), a
     * copy of its content in the app's cache; a copy that fails is deleted, so its file does not exist.
     */
    public static File[] getFilesFromUris(Context context, Uri[] uris, boolean copyToCache) {
        File[] files = new File[uris.length];
        for (int i = 0; i < uris.length; i++) {
            Uri uri = uris[i];
            if ("file".equals(uri.getScheme())) {
                files[i] = new File(uri.getPath());
                continue;
            }
            String path = copyToCache ? null : getMediaPath(context, uri);
            files[i] = path != null ? new File(path) : copyToCache(context, uri, i);
        }
        return files;
    }

    private static String getMediaPath(Context context, Uri uri) {
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }

    private static File copyToCache(Context context, Uri uri, int index) {
        File file = new File(context.getCacheDir(), "uri_file_" + index);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } catch (Exception e) {
            Log.d(TAG, "copyToCache error:" + e.toString());
            file.delete();
        }
        return file;
    }
}
