/*
 * Keeps one shared instance, whose context is replaced by the application context on each
 * getInstance call. Name lookups try a drawable first and fall back to a file in getFilesDir();
 * server lookups download into that file area and then decode like any file. Every decode runs
 * twice: a bounds-only pass chooses a power-of-two sample size, then the full decode is scaled
 * exactly by limit. Cache keys join the source with both limits and the limit type, so the same
 * picture asked for at other limits is decoded again.
 */
package tw.edu.belmelin.resource;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

/**
 * Bitmaps from the drawables, the app's files or the server, scaled to a width and height limit
 * (0 = no limit on that side). Limit type 0 scales the picture to fit the limits, any other type
 * only shrinks a picture that is larger. Bitmaps asked for with the cache on are kept until
 * clearCache.
 */
public class ImageResource {
    private static final String TAG = ImageResource.class.getSimpleName();
    private static ImageResource instance;

    private Context context;
    private HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();

    private ImageResource(Context context) {
        this.context = context;
    }

    public static synchronized ImageResource getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, so the singleton holds no activity context.
            instance = new ImageResource(context.getApplicationContext());
        } else {
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    /**
     * 依名稱取得圖檔(drawable，否則app檔案區)，限制寬高
     */
    public Bitmap getLimitedBitmap(String name, Resources res, String packageName, int limitW, int limitH) {
        return getLimitedBitmap(name, res, packageName, limitW, limitH, 0, true);
    }

    public Bitmap getLimitedBitmap(String name, Resources res, String packageName, int limitW, int limitH,
            int limitType, boolean isCache) {
        // Drawable names carry no extension: "poi_1.jpg" is the drawable poi_1.
        int resId = res.getIdentifier(name.replaceAll("(?i)\\.(jpg|png|gif|jpeg)$", ""), "drawable", packageName);
        // getIdentifier returns 0 when no drawable has that name.
        if (resId != 0) {
            return getLimitedBitmap(resId, res, limitW, limitH, limitType, isCache);
        }
        // Returns null when this file does not exist either.
        return getLimitedBitmap(new File(context.getFilesDir(), name), limitW, limitH, limitType, isCache);
    }

    public Bitmap getLimitedBitmap(int resId, Resources res, int limitSize, int limitType) {
        return getLimitedBitmap(resId, res, limitSize, limitSize, limitType);
    }

    public Bitmap getLimitedBitmap(int resId, Resources res, int limitW, int limitH, int limitType) {
        return getLimitedBitmap(resId, res, limitW, limitH, limitType, true);
    }

    private synchronized Bitmap getLimitedBitmap(int resId, Resources res, int limitW, int limitH,
            int limitType, boolean isCache) {
        // For example "123|200|0|0" for resource 123 limited to 200 wide.
        String key = resId + "|" + limitW + "|" + limitH + "|" + limitType;
        Bitmap bitmap = cache.get(key);
        // A recycled bitmap is decoded again and replaces its entry.
        if (bitmap != null && !bitmap.isRecycled()) {
            return bitmap;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds pass only fills outWidth and outHeight, allocating no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = getSampleSize(options, limitW, limitH);
        options.inJustDecodeBounds = false;
        // A failed decode gives null, which limit passes back and which is never cached.
        bitmap = limit(BitmapFactory.decodeResource(res, resId, options), limitW, limitH, limitType);
        if (isCache && bitmap != null) {
            cache.put(key, bitmap);
        }
        return bitmap;
    }

    /**
     * 從伺服器下載 basePath + fileName，存入app檔案區後限制寬高；下載失敗時回傳null
     */
    public Bitmap getLimitedBitmapFromServer(Resources res, String fileName, int limitW, int limitH,
            int limitType, String basePath, boolean isCache) {
        try {
            // A failed download yields null rather than an exception.
            return getLimitedBitmap(downloadToFile(basePath + fileName, fileName), limitW, limitH,
                    limitType, isCache);
        } catch (IOException e) {
            Log.d(TAG, "download " + basePath + fileName + " failed: " + e);
            return null;
        }
    }

    private synchronized Bitmap getLimitedBitmap(File file, int limitW, int limitH, int limitType,
            boolean isCache) {
        String key = file.getAbsolutePath() + "|" + limitW + "|" + limitH + "|" + limitType;
        Bitmap bitmap = cache.get(key);
        if (bitmap != null && !bitmap.isRecycled()) {
            return bitmap;
        }
        // The cache is checked first, so a cached bitmap is still returned after its file is
        // deleted.
        if (!file.exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        options.inSampleSize = getSampleSize(options, limitW, limitH);
        options.inJustDecodeBounds = false;
        bitmap = limit(BitmapFactory.decodeFile(file.getAbsolutePath(), options), limitW, limitH, limitType);
        if (isCache && bitmap != null) {
            cache.put(key, bitmap);
        }
        return bitmap;
    }

    /**
     * Saves url as getFilesDir()/fileName. The file is replaced only when the whole body has
     * arrived, so a broken download leaves an earlier copy in place. HTTPS trusts the same
     * certificate as ServerResource.
     */
    public File downloadToFile(String url, String fileName) throws IOException {
        File file = new File(context.getFilesDir(), fileName);
        // The body goes to this temporary file first; the finally block deletes it.
        File part = new File(context.getFilesDir(), fileName + ".part");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(
                        ServerResource.getInstance(context).getSslSocketFactory());
            }
            conn.setConnectTimeout(60 * 1000);
            // getResponseCode sends the request; any status outside 200 to 299, such as 404,
            // throws.
            if (conn.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + conn.getResponseCode() + " from " + url);
            }
            InputStream in = conn.getInputStream();
            try {
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buf = new byte[4096];
                    int count;
                    while ((count = in.read(buf)) != -1) {
                        out.write(buf, 0, count);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // If the rename fails, the earlier file stays and the partial one is deleted in the
            // finally block.
            if (!part.renameTo(file)) {
                throw new IOException("cannot keep " + file);
            }
            return file;
        } finally {
            conn.disconnect();
            // After a successful rename the .part file no longer exists, so this delete only
            // matters on failure.
            part.delete();
        }
    }

    /**
     * 釋放快取的圖片
     */
    public synchronized void clearCache() {
        // Only drops the references; the bitmaps are not recycled here.
        cache.clear();
    }

    /**
     * The largest power of two that still leaves the picture at least as large as the limits.
     */
    private static int getSampleSize(BitmapFactory.Options options, int limitW, int limitH) {
        // Example: a 1000x800 picture with limits 200x0: 1000/2 = 500 ≥ 200 gives 2, 1000/4 = 250
        // ≥ 200 gives 4, 1000/8 = 125 < 200 stops, so 4 and a decode of about 250x200.
        int sampleSize = 1;
        // With neither limit set the loop never runs and the size stays 1.
        while ((limitW > 0 || limitH > 0)
                && (limitW <= 0 || options.outWidth / (sampleSize * 2) >= limitW)
                && (limitH <= 0 || options.outHeight / (sampleSize * 2) >= limitH)) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    private static Bitmap limit(Bitmap bitmap, int limitW, int limitH, int limitType) {
        if (bitmap == null || (limitW <= 0 && limitH <= 0)) {
            return bitmap;
        }
        // The smaller ratio of the sides that have a limit wins: 250x200 with limit 200x0 gives
        // 0.8.
        float scale = Float.MAX_VALUE;
        if (limitW > 0) {
            scale = (float) limitW / bitmap.getWidth();
        }
        if (limitH > 0) {
            scale = Math.min(scale, (float) limitH / bitmap.getHeight());
        }
        // Limit type 0 also enlarges (100 wide with limit 200 gives scale 2); other types return a
        // smaller picture unchanged.
        if (scale == 1F || (limitType != 0 && scale > 1F)) {
            return bitmap;
        }
        // Math.max keeps each side at least one pixel for very small scales.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }
}
