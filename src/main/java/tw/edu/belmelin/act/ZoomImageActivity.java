/*
 * Loads one image named in the intent extras and shows it full screen in a zoomable gallery.
 * onCreate starts ReadImages, which runs in the background and tries three sources in turn: a
 * drawable resource (only when no isLoaded array was passed), then a copy in the app's files
 * directory, then a download from the URL_IMAGE string plus the file name, saved to that
 * directory. A decoded bitmap goes into myImage[0] and message 1005 asks the handler to build the
 * gallery on the main thread; any failure sends MSGIDX_INTERRUPT, which shows a dialog and closes
 * the activity. Pressing back returns the isLoaded array as the result.
 */
package tw.edu.belmelin.act;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import tw.edu.belmelin.resource.ImageResource;
import tw.edu.belmelin.view.ProgressWheel;
import tw.edu.belmelin.view.ZoomImageBox;
import tw.edu.belmelin.view.ZoomImageView;

public class ZoomImageActivity extends BasicActivity {

	private static final int MSGIDX_INTERRUPT = 1;
	private static final String TAG = ZoomImageActivity.class.getSimpleName();
	private Bundle bundle;
	private String packageName;
	private ProgressWheel progressWheel;
	private Bitmap[] myImage;
	/**
	 * Array supplied by the caller; the slot at isLoadedIndex is set once the image is ready, and
	 * the array is handed back in onKeyDown.
	 */
	private boolean[] isLoaded;
	private int isLoadedIndex;
	private ZoomImageBox gallery;
	/**
	 * Download progress in degrees of the wheel, 0 to 360.
	 */
	private int progress = 0;
	/**
	 * Created while the activity is built, so its messages are handled on the main thread, where
	 * the views can be touched.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			try {

				switch (msg.what) {
				case MSGIDX_INTERRUPT:
						AlertDialog.Builder dialog = new AlertDialog.Builder(ZoomImageActivity.this);
						dialog.setIcon(android.R.drawable.ic_menu_upload)
								.setTitle("照片傳輸中斷")
								.setMessage("照片傳輸中斷，請確認網路正常後重新點選圖片")
								.setPositiveButton("確定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
													int which) {
												// Closing the dialog closes the whole screen, since
												// there is no image to show.
												ZoomImageActivity.this.finish();
											}
										}).show();
					break;
				// Success path from doInBackground: myImage[0] is filled before this message is
				// sent.
				case 1005:
					getAsyncImage();
					progressWheel.setVisibility(View.INVISIBLE);
					isLoaded[isLoadedIndex] = true;
					break;
				case 1007:
					break;
				// Nothing in this class sends 2001 or 1007; they are handled only if posted from
				// elsewhere.
				case 2001:
					Toast.makeText(ZoomImageActivity.this, "網路速度過慢",
							Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		bundle = this.getIntent().getExtras();
		packageName = this.getResources().getString(R.string.packageName);
		isLoaded = bundle.getBooleanArray("isLoaded");
		isLoadedIndex = bundle.getInt("isLoadedIndex");
		String header = bundle.getString("header");
		this.setTitle(header == null ? "" : header);
		progressWheel = (ProgressWheel)this.findViewById(R.id.pw_spinner);
		// The integer argument is not read by doInBackground.
		new ReadImages().execute(0);
	}

	private void getAsyncImage() {
		gallery = (ZoomImageBox) this.findViewById(R.id.gallery);

		gallery.setScreenWidth(display.getWidth());
		gallery.setScreenHeight(display.getHeight());

		gallery.setVerticalFadingEdgeEnabled(false);
		gallery.setHorizontalFadingEdgeEnabled(false);
		// The adapter gets myImage itself, a one-slot array.
		gallery.setAdapter(new ImageAdapter(this, myImage));
	}

	/**
	 * Clears the shared ImageResource cache, then frees every bitmap still held.
	 */
	protected void onDestroy() {

		ImageResource.getInstance(this).clearCache();
		if (myImage != null) {
			for (int i = 0; i < myImage.length; i++) {
				if (myImage[i] != null)
					myImage[i].recycle();
			}
		}
		super.onDestroy();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.zoom_image;
	}
	
	private static final int WIDTH_NON_SCALE = 320;
	private static final int HEIGHT_NON_SCALE = 533;
	
	/**
	 * Any "inSampleSize" extra, whatever its value, turns off shrinking. Otherwise only the bounds
	 * of the copy in the files directory are read. Each side is divided by 320x533 and rounded up,
	 * and the larger factor wins. For 640x1200, y = 2.25 → 3 and x = 2.0 → 2, giving 3. If no such
	 * file exists, the IOException is caught and 1 is returned. If the bounds cannot be read,
	 * outWidth and outHeight are -1, so both factors stay at 1 or below and the result is 1.
	 */
	private int calSampleSize(String imgName){
		
		final String inSampleSize = bundle.getString("inSampleSize");
		if(inSampleSize!=null) return 1;
		
		File path = new File(getFilesDir().getAbsolutePath());
		File imgFile = new File(path,imgName);
		float y,x;		
		int sampleSize = 1;
		try {
			InputStream resource = new FileInputStream(imgFile);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(resource, null, options);
			resource.close();
			
			
			y = options.outHeight/(float)HEIGHT_NON_SCALE ;     // 縮放的比例 
			x = options.outWidth/(float)WIDTH_NON_SCALE ;             // 縮放的比例 
		    
			int ySize = (int)Math.ceil(y);
			int xSize = (int)Math.ceil(x);
			
			//縮小
			if(ySize > 1 || xSize > 1){
				if(ySize > xSize){
					sampleSize = ySize;
				}else{
					sampleSize = xSize;
				}
				options.inSampleSize = sampleSize;
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		Log.d(TAG," final sampleSize is "+sampleSize);
		return sampleSize;
	}
	
	
	private class ReadImages extends AsyncTask<Integer, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... arg0) {

			String tmpImgFileName = bundle.getString("imgFileName");

			Bitmap finalImage = null;
			// Allocated before any source is tried, so onDestroy may find a one-slot array holding
			// null.
			myImage = new Bitmap[1];

			final int IMAGE_INIT = 0;
			final int IMGAE_FROM_SDCARD = 1;
			final int IMAGE_FROM_RESOURCE = 2;
			final int IMAGE_FROM_NETWORK = 3;
			int imageFrom = IMAGE_INIT;

			// 先從資源檔找
			if (isLoaded == null) {
				// Drops image extensions case-insensitively to get a resource name, e.g.
				// "Photo.JPG" becomes "Photo"; getIdentifier returns 0 when no drawable has that
				// name.
				String fileType = tmpImgFileName.replaceAll("(?i)\\.(jpg|png|gif|jpeg)", "");
				int resId = getResources().getIdentifier(fileType, "drawable", getPackageName());
				if (resId != 0) {
					InputStream resource = getResources().openRawResource(resId);
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = false;
					options.inSampleSize = calSampleSize(tmpImgFileName);
					options.inPurgeable = true;
					finalImage = BitmapFactory.decodeStream(resource, null,
							options);
					try {
						resource.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					imageFrom = IMAGE_FROM_RESOURCE;
					Log.d("Gallery圖檔來源", "Resource圖片檔");
				}
			}

			// 從本機暫存檔找
			if (imageFrom == IMAGE_INIT) {
				File path = new File(getFilesDir().getAbsolutePath());
				if (!path.exists()) {
					path.mkdirs();
				}

				File imgFile = new File(path, tmpImgFileName);
				if (imgFile.exists()) {
					try {
						InputStream resource = new FileInputStream(imgFile);
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = false;
						options.inSampleSize = calSampleSize(tmpImgFileName);
						options.inPurgeable = true;
						finalImage = BitmapFactory.decodeStream(resource, null,
								options);
						resource.close();
						// A kept file that does not decode is downloaded again below.
						if (finalImage != null)
							imageFrom = IMGAE_FROM_SDCARD;
						Log.d("Gallery圖檔來源", "Local端暫存圖片檔");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// 從網路找
			if (imageFrom == IMAGE_INIT) {

				String URL = getResources().getString(R.string.URL_IMAGE);
				try {
					
					HttpURLConnection httpURLConnection =(HttpURLConnection) new URL(
							URL + tmpImgFileName).openConnection();
					// Waits up to 60 seconds for the connection.
					httpURLConnection.setConnectTimeout(60 * 1000);
					httpURLConnection.connect();
					// -1 when the server sends no length; the progress update below is then
					// skipped.
					int fileSize = httpURLConnection.getContentLength();
						byte[] buf = new byte[2048];
					InputStream in = httpURLConnection.getInputStream();
					Log.d(TAG, "檔案大小:" + in.available());

					File path = new File(getFilesDir().getAbsolutePath());
					if(!path.exists()){
						path.mkdirs();
					}
					
					File imgFile = new File(path,tmpImgFileName);
					FileOutputStream out = new FileOutputStream(imgFile);

					int count = 0;
					int downloaded = 0;
					try {
					while ((count = in.read(buf)) != -1) {
						out.write(buf, 0, count);
						downloaded += count;
						Log.d(TAG, "檔案進度:" + downloaded + "/" + fileSize);
						if (fileSize > 0) {
						// Example: 1024 of 4096 bytes gives 0.25, which is 90 degrees and the text
						// "25%".
						double progressNum = downloaded * 1.0 / fileSize;
						progress = (int) (progressNum * 360);
						progressWheel.setProgress(progress);
						progressWheel.setText(String.format("%1$2.0f%%", progressNum * 100 ));
						progressWheel.updateWheel();
						}
					}
					} catch (Exception e) {
						// Removes the partial file so the local-file branch does not find a
						// truncated copy next time; the rethrow reaches the outer catch, which
						// reports the interruption.
						out.close();
						imgFile.delete();
						in.close();
						throw e;
					}
					out.close();
					in.close();

					// 從暫存檔讀圖片
					Log.d(TAG, "從檔案讀入圖片");
					InputStream resource = new FileInputStream(imgFile);
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = false;
					// The file now exists in the files directory, so calSampleSize can measure it.
					options.inSampleSize = calSampleSize(tmpImgFileName);
					options.inPurgeable = true;
					finalImage = BitmapFactory.decodeStream(resource, null,options);
					resource.close();
					imageFrom = IMAGE_FROM_NETWORK;
					Log.d("Gallery圖檔來源", "網路下載後存成暫存檔");

				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(MSGIDX_INTERRUPT);
					return "更新失敗";
				}
			}

			// Catches a resource, or a downloaded file, that did not decode.
			if (finalImage == null) {
				handler.sendEmptyMessage(MSGIDX_INTERRUPT);
				return "更新失敗";
			}
			myImage[0] = finalImage;

			Log.d("讀圖", "bmp=" + myImage[0]);

			handler.sendEmptyMessage(1005);
			// Marks the slot here too, guarded for the case where no array was passed.
			if (isLoaded != null)
				isLoaded[isLoadedIndex] = true;
			return "更新完成";
		}

		@Override
		protected void onPostExecute(String result) {

			progressDialog.dismiss();
			super.onPostExecute(result);
		}
	}

	private class ImageAdapter extends BaseAdapter {
		private Context context;

		private Bitmap[] images;

		public ImageAdapter(Context c, Bitmap[] i) {
			context = c;
			images = i;
		}

		/**
		 * Always 1 here, since myImage has one slot.
		 */
		public int getCount() {
			return images.length;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Builds a new ZoomImageView on every call, with no reuse of convertView.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			/*
			 * Give the Gallery a ZoomImageView.
			 */

			System.gc();

			Bitmap image = images[position];

			ZoomImageView view = new ZoomImageView(context, image.getWidth(),
					image.getHeight(), display.getWidth(), display.getHeight());

			Gallery.LayoutParams params = new Gallery.LayoutParams(
					android.view.ViewGroup.LayoutParams.FILL_PARENT,
					android.view.ViewGroup.LayoutParams.FILL_PARENT);
			view.setLayoutParams(params);
			view.setImageBitmap(image);
			// Integer ratios of twice the screen size to the image size. For a 480x800 screen and
			// a 320x533 image, 960/320 = 3 and 1600/533 = 3, so the maximum zoom becomes 3. Images
			// larger than half the screen give 0 or 1 and keep the view's default.
			int rate_w = display.getWidth() * 2 / image.getWidth();
			int rate_h = display.getHeight() * 2 / image.getHeight();

			int rate = Math.max(rate_w, rate_h);
			if (rate > 2)
				view.setMMaxZoom(rate);

			// Zooms to the view's scale rate, centred on the middle of the screen, with 200f as
			// the last argument.
			view.zoomTo(view.getScaleRate(), display.getWidth() / 2.0f,
					display.getHeight() / 2.0f, 200f);

			return view;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Sets the result before super handles back, so the caller receives the updated isLoaded
		// array with result code 1.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.putExtra("isLoaded", isLoaded);
			this.setResult(1, intent);
		}

		return super.onKeyDown(keyCode, event);
	}

}
