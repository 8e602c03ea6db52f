package tw.edu.belmelin.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.IOException;

import tw.edu.belmelin.resource.ImageResource;

/**
 * execute(url, fileName): downloads url into the app's files as fileName, where ZoomImageActivity
 * finds it, and shows it in the ImageView. When the download fails, a copy kept from an earlier
 * download is shown. The progress bar, when given, is hidden at the end.
 */
public class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap> {
    private static final String TAG = ImageDownloaderTask.class.getSimpleName();

    private ImageView imageView;
    private ProgressBar progressBar;
    private Context context;

    public ImageDownloaderTask(ImageView imageView, ProgressBar progressBar, Context context) {
        this.imageView = imageView;
        this.progressBar = progressBar;
        this.context = context.getApplicationContext();
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        File file = new File(context.getFilesDir(), params[1]);
        try {
            ImageResource.getInstance(context).downloadToFile(params[0], params[1]);
        } catch (IOException e) {
            Log.d(TAG, "download " + params[0] + " failed: " + e);
        }
        if (!file.exists()) {
            return null;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return ImageTool.getBitmapByViewSize(file.getAbsolutePath(), metrics.widthPixels, metrics.heightPixels);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
