/*
 * Shows a horizontally scrolling picture gallery built from the picList JSON array in the
 * launching intent, with each picture's title, description and optional song. When there are
 * pictures, ImageAdapter reports an endless count and every position is reduced modulo the picture
 * count, so the strip wraps around; images come through Glide from the image URL plus each
 * picture's pic value. Selecting a picture updates the text, stops the current song and prepares
 * the next on a worker thread that reports back through handler. Tapping opens
 * GalleryZoomImageActivity, whose per-picture isLoaded flags return through onActivityResult.
 */
package tw.edu.belmelin.act;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.belmelin.listener.PlaySongListener;
import tw.edu.belmelin.resource.ImageResource;
import tw.edu.belmelin.tool.ImageTool;
import tw.edu.belmelin.view.ReflectionImage;

public class GalleryActivity extends BasicActivity{
	private final static String TAG = "GalleryActivity";
	
	/**
	 * While true, getCount reports Integer.MAX_VALUE for a non-empty list.
	 */
	private boolean isInfinity = true;
	private List<Bitmap> imgList;
	private Gallery gallery;
	
	private ProgressBar progressbarMusic;
	private Button btMusic;
	/**
	 * 播放音樂或影片的類別
	 */
	private PlaySongListener playSongListener;
	private Bundle extra;	
	private String url;
	private int picWidth, picHeight;
	private Bitmap noImageBitmap;

	private ArrayList<HashMap<String, String>> serverDataList;
	/**
	 * One flag per picture, index-aligned with serverDataList; sent to the zoom screen and
	 * replaced by the copy it returns.
	 */
	private boolean[] isLoaded;	
	private String imgUrl;
	private ImageResource imgRes;

	// 其他執行緒的Handler 參數
	private final int CLOSE_PROGRESSBAR	= 10;
	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Permits every StrictMode thread check, so disk or network work on the main thread is not
		// flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	    StrictMode.setThreadPolicy(policy);

		picWidth = ImageTool.dip2px(this, 240);
		picHeight = ImageTool.dip2px(this, 180);
		imgUrl = getResources().getString(R.string.URL_IMAGE);
		imgRes = ImageResource.getInstance(this);
		// The placeholder is capped at half the display width on tablets and 40% on phones, and at
		// 40% of the height on both.
		if (isPad) {
			noImageBitmap = imgRes.getLimitedBitmap(R.drawable.unknown,getResources(),(int)(display.getWidth() * 0.5) ,(int)(display.getHeight() * 0.4),0);
		} else {
			noImageBitmap = imgRes.getLimitedBitmap(R.drawable.unknown,getResources(),(int)(display.getWidth() * 0.4) ,(int)(display.getHeight() * 0.4),0);
		}
		
		extra = getIntent().getExtras();
		// Locale "en" picks the ename extra, otherwise name.
		setTitle(extra.getString(currentLocale.equals("en")?"ename":"name"));
		
		btMusic = (Button)findViewById(R.id.btMusic);
		progressbarMusic = (ProgressBar)findViewById(R.id.progressbarMusic);


		//Gallery serverDataList
		try{
			// A missing or malformed picList leaves only the rows parsed before the error,
			// possibly none; null entries are skipped.
			serverDataList = new ArrayList<HashMap<String, String>>();
			//對JSON資料做解析  
			JSONArray jsonArray = new JSONArray(extra.getString("picList")); 
			for (int i=0 ; i<jsonArray.length() ; i++){
				HashMap<String, String> pictureData = new HashMap<String, String>();
				if (!jsonArray.isNull(i)){
					JSONObject aSubData = jsonArray.getJSONObject(i);  //取JSON陣列中的每一個物件
					@SuppressWarnings("unchecked")
					Iterator<String> it = aSubData.keys(); //解析物件的key 取出之後會存入HashMap裡面
					while(it.hasNext()){  
						String key=it.next(); 
						pictureData.put(key, aSubData.getString(key));  //取出的key再取出,放入pictureData
					}
					serverDataList.add(pictureData);
				}  	
			}		
		}catch(Exception e){
			Log.d("Loal POI Json to Map Exception",e.toString());
		}

		TextView desc = (TextView)findViewById(R.id.galleryDesc0);
		if(isEnglish){
			desc.setText("Desc:");
		}

		gallery = (Gallery)findViewById(R.id.gallery);
		// 創建一個BaseAdapter，將資源文件ImageAdapter分配给gallery
		imgList = new ArrayList<Bitmap>(serverDataList.size());
		isLoaded = new boolean[serverDataList.size()];
		 
		for (int i=0,j=serverDataList.size();i<j;i++) { 
			imgList.add(i, noImageBitmap);
			isLoaded[i] = false;
		}
		gallery.setAdapter(new ImageAdapter(imgList,GalleryActivity.this));		   
		// 设置未选中的图片的Alpha值为0.3f
		gallery.setUnselectedAlpha(0.3f);
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Maps the endless position back to a picture: with 3 pictures, position 1000
				// gives 1000 % 3 = 1, the second picture.
				int pos = position % serverDataList.size();
				HashMap<String, String> pictureData = serverDataList.get(pos);
				Intent intent = new Intent().setClass(getApplicationContext(),GalleryZoomImageActivity.class );
				// 將image對應的pic傳入zoom image頁面
				intent.putExtra("imgFileName", pictureData.get("pic"));
				
				// The zoom screen gets the flags, this picture's index and the whole list; its
				// resultCode 1 is handled in onActivityResult.
				intent.putExtra("isLoaded", isLoaded);
				intent.putExtra("isLoadedIndex", pos);
				intent.putExtra("serverDataList", serverDataList);
				startActivityForResult(intent,0);
			}
		});
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {	
				
				// 釋放緩存中的圖片
				releaseBitmap();
				
				int pos = position % serverDataList.size();
				HashMap<String, String> pictureData = serverDataList.get(pos);
				((TextView)findViewById(R.id.galleryTitle)).setText(pictureData.get(currentLocale.equals("en")?"ename":"name"));
				((TextView)findViewById(R.id.galleryDesc)).setText(pictureData.get(currentLocale.equals("en")?"edesc":"description"));

				// A playing song is turned off before the next picture's song, if any, is set up.
				if(playSongListener != null && playSongListener.isPlaying() == true){
					playSongListener.turnOff();
				}

				String fileName = pictureData.get("fileName");
				// Each selection overwrites url, the field the worker's main-thread step compares
				// its own song against.
				url = imgUrl + fileName;
				Log.d("URL",url);
				if(fileName != null && fileName.trim().length() > 0){
					btMusic.setVisibility(View.VISIBLE);
					progressbarMusic.setVisibility(View.VISIBLE);
					// The player of this picture's song is built on a worker thread. On the main
					// thread it takes the button only while its song is still the selected one;
					// CLOSE_PROGRESSBAR then hides the spinners.
					final String songUrl = url;
					new Thread(){
						public void run(){
							final PlaySongListener listener = new PlaySongListener(btMusic,Uri.parse(songUrl));
							listener.setButtonPlayImage(R.drawable.audio_play);
							listener.setButtonPauseImage(R.drawable.audio_pause);
							handler.post(new Runnable(){
								public void run(){
									if(!songUrl.equals(url)){
										listener.turnOff();
										return;
									}
									playSongListener = listener;
									btMusic.setOnClickListener(playSongListener);
								}
							});
							handler.sendEmptyMessage(CLOSE_PROGRESSBAR);
						}
					}.start();
				}else{
					// Only the button is hidden; progressbarMusic keeps whatever visibility it
					// had.
					btMusic.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				TextView title = (TextView) findViewById(R.id.galleryTitle);
				if (currentLocale.equals("en")){
					title.setText("No Data");
				}else{
					title.setText("目前線上藝廊並沒有資料");
				}
				
			}
		});
		gallery.setFadingEdgeLength(0);
		
		// Created on the main thread at the end of onCreate. CLOSE_PROGRESSBAR hides both
		// spinners, 1008 shows the main spinner again, and 1005 redraws the gallery from its
		// adapter.
		handler = new Handler(){
			public void handleMessage(Message msg){
				switch(msg.what){
				case CLOSE_PROGRESSBAR:
					ProgressBar progress = (ProgressBar) findViewById(R.id.progressbar);
					progress.setVisibility(View.GONE);
					progressbarMusic.setVisibility(View.GONE);
					break;
				case 1008:
					progress = (ProgressBar) findViewById(R.id.progressbar);
					progress.setVisibility(View.VISIBLE);
					break;
				case 1005: // 告知圖重整完成
					Log.d("ReloadImage","通知資料已經變更");
					( (BaseAdapter) gallery.getAdapter() ).notifyDataSetChanged();
					break;
				}
				super.handleMessage(msg);
			}
		};
	}
	
	/**
	 * Keeps cached bitmaps within two positions of the visible range. With visible positions 10 to
	 * 12, a = 8 and b = 14, so keys 0 to 7 are removed and recycled here, and
	 * freeBitmapFromIndex(14) handles keys from 15 upward.
	 */
	private void releaseBitmap() {
		// 除了當前view，要把緩存中其他view的bitmap刪除
		int a = gallery.getFirstVisiblePosition() - 2;
		int b = gallery.getLastVisiblePosition() + 2;
		Log.v(TAG, "gallery.getFirstVisiblePosition():" + gallery.getFirstVisiblePosition());
		Log.v(TAG, "gallery.getLastVisiblePosition():" + gallery.getLastVisiblePosition());
		Log.v(TAG, "start:" + a);
		Log.v(TAG, "end:" + b);
		
		for (int i = 0; i < a; i++) {
			Bitmap b1 = dateCache.get(i);
			if (b1 != null) {// data cache中有此位置的bitmap時
				Log.v(TAG, "release position:" + i);
				
				dateCache.remove(i); // 刪除data cache中的bitmap
				b1.recycle(); // 回收bitmap
			}
		}
		
		freeBitmapFromIndex(b);
	}

	/**
	 * Walks keys from start + 1 up to the map's current size, removing and recycling each bitmap
	 * it finds.
	 */
	private void freeBitmapFromIndex(int start) {
		for (int i = start + 1; i < dateCache.size(); i++) {
			Bitmap b1 = dateCache.get(i);
			if (b1 != null) { // data cache中有此位置的bitmap時
				dateCache.remove(i); // 刪除data cache中的bitmap
				b1.recycle(); // 回收bitmap
				
				Log.v(TAG, "release position:" + i);
			}
		}
	}
	
	/**
	 * The count comes from imgList, while each view's image comes from serverDataList.
	 */
	private class ImageAdapter extends BaseAdapter {
		private Context context;
		private List<Bitmap> imgList;
		
		public ImageAdapter(List<Bitmap> imgList,Context c) {
			context = c;
			this.imgList = imgList;
		}
		@Override
		public int getCount() {
			if (imgList == null) {
				return 0;
			}else{
				if (isInfinity && !imgList.isEmpty()) {
					// A huge count lets the gallery scroll without end; an empty list stays empty.
					return Integer.MAX_VALUE;
				}else {
					return imgList.size();
				}
			}
		}
		@Override
		public Object getItem(int position) {
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {			
			// A new ReflectionImage is built on every call and convertView is not reused; Glide
			// shows the unknown drawable until the bitmap arrives.
			ImageView imageView = new ReflectionImage(context);

			String fileName = serverDataList.get(position % serverDataList.size()).get("pic");
			Log.d(TAG,"fileName is " + fileName);
			// 用Glide載入圖片
			Glide.with(context)
					.load(imgUrl + fileName)
					.asBitmap()
					.placeholder(R.drawable.unknown)
					.into(imageView);

			// Both branches size the view to half the display's width and height.
			if (isPad) {
				imageView.setLayoutParams(new Gallery.LayoutParams((int)(display.getWidth() * 0.5),	(int)(display.getHeight() * 0.5)));
			}
			else {
				imageView.setLayoutParams(new Gallery.LayoutParams((int)(display.getWidth() * 0.5),	(int)(display.getHeight() * 0.5)));
			} 
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			
			return imageView;
		}
		
	};
	
	@Override
	protected int getLayoutId() {		
		if (isPad)
			return R.layout.gallery_pad;
		else
			return R.layout.gallery_phone;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("取回request","requestCode:" + requestCode + "\tresultCode" + resultCode);
		// Returned flags replace isLoaded only when present and of the same length, so they stay
		// index-aligned with serverDataList.
		if(resultCode == 1){ //1是GalleryZoomImageActivity的結束
			Bundle extra = data.getExtras();
			boolean[] temp = extra.getBooleanArray("isLoaded");
			if(temp != null && temp.length == isLoaded.length){
				this.isLoaded  = temp;
			}
		}
	}
	@Override
	protected void onPause() {
		// Leaving the screen stops any song that is playing.
		if(playSongListener != null){
			playSongListener.turnOff();
		}
		super.onPause();
	}
	
	/**
	 * Maps adapter positions to bitmaps; releaseBitmap and onDestroy prune it.
	 */
	private HashMap<Integer, Bitmap> dateCache = new HashMap<Integer, Bitmap>();	
	@Override
	protected void onDestroy() {
		isLoaded = null;
		RelativeLayout galleryLayout = (RelativeLayout) findViewById(R.id.RLayout);

		// 刪除背景圖片 start
		galleryLayout.getBackground().setCallback(null);
		galleryLayout.setBackgroundDrawable(null);
		// 刪除背景圖片 end

		// 回收圖片資料 start
		if(dateCache != null) {
			dateCache.clear();
			System.gc();
		}
		// 回收圖片資料 end

		super.onDestroy();
	}
	
}
