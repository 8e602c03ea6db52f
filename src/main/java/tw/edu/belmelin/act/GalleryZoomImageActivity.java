/*
 * Pages through the list entries one image at a time. Each picture is loaded by URL with Glide
 * into its own zoomable view, and the title shows "n of total". A description panel sits below the
 * image and moves up or down with vertical flings. The start page comes from "isLoadedIndex" in
 * the intent. Each selection updates isLoadedIndex, the title and the description, and "See All"
 * hands the list and the current index to GalleryGridViewActivity. onDestroy clears the
 * ImageResource cache and recycles any bitmaps held in myImage.
 */
package tw.edu.belmelin.act;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.util.ArrayList;
import java.util.HashMap;

import tw.edu.belmelin.resource.ImageResource;
import tw.edu.belmelin.tool.ImageTool;
import tw.edu.belmelin.view.ProgressWheel;
import tw.edu.belmelin.view.ZoomImageBox;
import tw.edu.belmelin.view.ZoomImageView;

public class GalleryZoomImageActivity extends BasicActivity {

	private final static String TAG = GalleryZoomImageActivity.class
			.getSimpleName();

	private ArrayList<HashMap<String, String>> serverDataList = null;
	private Bitmap[] myImage;
	private String packageName;

	private ProgressWheel progressWheel;

	private Bundle bundle;

	private static final int MSGIDX_INTERRUPT = 1;
	// 記錄進度條的動向
	private int progress = 0;

	private TextView desc;
	private ZoomImageBox gallery;
	/**
	 * Measured pixel height of the current description, set by initDesc.
	 */
	private int descTextHeight;

	/**
	 * Collapsed bottom margin of the description, always 0 or negative. scrollToDesc keeps the
	 * margin between this value and 0.
	 */
	private int defaultMargin;

	/**
	 * Index of the selected page. getView uses it to decide which page sets the title and
	 * description.
	 */
	private int isLoadedIndex = 0;
	private static final int IMAGE_INIT = 0;
	private static final int IMGAE_FROM_SDCARD = 1;
	private static final int IMAGE_FROM_NETWORK = 2;

	private HashMap<Integer, Bitmap> dateCache = new HashMap<Integer, Bitmap>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		bundle = getIntent().getExtras();

		packageName = getResources().getString(R.string.packageName);

		// getInt defaults to 0 when the extra is missing.
		isLoadedIndex = bundle.getInt("isLoadedIndex");
		serverDataList = (ArrayList<HashMap<String, String>>) bundle
				.getSerializable("serverDataList");

		Log.d(TAG, "isLoadedIndex is " + isLoadedIndex);

		String header = bundle.getString("header");
		// A missing header becomes an empty title. It is replaced by "n of total" once a page is
		// built or selected.
		header = header == null ? "" : header;
		setTitle(header);

		progressWheel = (ProgressWheel) findViewById(R.id.pw_spinner);

		// 設定資料
		setGalleryImage();

		initBtn();
	}

	private void initBtn() {
		Button btFunction = (Button) findViewById(R.id.btFunction);
		// 寬度為70, 高度為40
		LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
				ImageTool.dip2px(this, 70.0F), ImageTool.dip2px(this, 40.0F));

		parms.topMargin = ImageTool.dip2px(this, 2.0F);
		btFunction.setLayoutParams(parms);
		btFunction.setVisibility(View.VISIBLE);
		btFunction.setText("See All");
		btFunction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(GalleryZoomImageActivity.this,
						GalleryGridViewActivity.class);
				intent.putExtra("serverDataList", serverDataList);
				intent.putExtra("isLoadedIndex", isLoadedIndex);

				// With a null or empty list the button does nothing and this screen stays.
				if (serverDataList != null && serverDataList.size() > 0) {
					startActivity(intent);
					GalleryZoomImageActivity.this.finish();
				}

			}
		});
	}

	/*
	 * 往上滑為正的位移, 下滑為負的位移
	 */
	protected void scrollToDesc(int velocity) {

		// Clamps bottomMargin to the range from defaultMargin to 0. For example, with
		// defaultMargin -200 and a margin of -200, delta +150 gives -50. Another +150 would give
		// +100, which is clamped to 0. From -50, delta -300 gives -350, which is clamped to -200.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) desc
				.getLayoutParams();

		Log.v(TAG, "bottomMargin is :" + lp.bottomMargin + " and delta is :"
				+ velocity);
		if (lp.bottomMargin + velocity >= 0) {
			lp.bottomMargin = 0;
		} else if (lp.bottomMargin + velocity <= defaultMargin) {
			lp.bottomMargin = defaultMargin;
		} else if (lp.bottomMargin + velocity > defaultMargin
				&& lp.bottomMargin + velocity < 0) {
			lp.bottomMargin = lp.bottomMargin + velocity;
		}

		desc.setLayoutParams(lp);
	}

	public static int getHeight(Context context, String contentStr,
			int textSizeSp, int widthPx) {
		// Lays out a throwaway TextView at widthPx at most, with no height limit, and returns the
		// pixel height the wrapped text needs.
		TextView label = new TextView(context);
		label.setText(contentStr); // 訊息的來源
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
		// 1. 文字身高固定 2.約束文字寛度 3. 回傳算出來的高度
		/*
		 * public static int makeMeasureSpec(int size,int mode) 參數
		 * 
		 * size 傳遞給父視圖的大小   mode 父視圖所需要的大小模式 mode為此視圖(View)的實際尺寸EXACTLY ： 意味著你指定了此視圖一個特定的尺寸，設置了此模式的Layout為MATCH_PARENT或者一個特定的值。 
		 * 
		 * AT_MOST ： 意味著此View不能超過某一個大小，設置了此模式的Layout設置為WRAP_CONTENT（父容器可以任意小）。
		 *  
		 * UNSPECIFIED ： 意味著此View可以呈現任意尺寸，這種情況在自定義View時一般不使用。
		 */

		label.measure(
				View.MeasureSpec.makeMeasureSpec(widthPx,
						View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED));

		int realHeightPx = label.getMeasuredHeight();
		return realHeightPx;
	}

	/**
	 * Shows the description of the given entry and measures it at 18sp across the screen width
	 * minus 4dp. defaultMargin becomes 50dp minus that height. For example, with text 300px tall
	 * and 50dp equal to 100px, defaultMargin is -200. If the text is shorter than 50dp,
	 * defaultMargin is 0.
	 */
	private void initDesc(int isLoadedIndex) {
		desc.setVisibility(TextView.VISIBLE);
		desc.setText(serverDataList.get(isLoadedIndex).get("description"));

		descTextHeight = getHeight(
				this,
				serverDataList.get(isLoadedIndex).get("description"),
				18,
				display.getWidth() - ImageTool.dip2px(this, 4.0F));

		Log.v(TAG, "desc height is :" + descTextHeight);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) desc
				.getLayoutParams();

		// 如果長度不夠在底部預留50dp的長度
		defaultMargin = (-descTextHeight + ImageTool.dip2px(this, 50.0F)) > 0 ? 0
				: (-descTextHeight + ImageTool.dip2px(this, 50.0F));

		lp.bottomMargin = defaultMargin;
		desc.setLayoutParams(lp);
	}

	private void setGalleryImage() {

		// desc must be assigned before initDesc below, which dereferences it.
		desc = (TextView) findViewById(R.id.title);
		desc.setMovementMethod(ScrollingMovementMethod.getInstance());
		initDesc(isLoadedIndex); // 保險起見再設一次
									// 當滑動的時候,裡面設定desc的值會是前一個Selected的值
									// 所以要在每次改變值之前設一下值

		// 設定事件
		final GestureDetector gestureDetector2 = new GestureDetector(
				simpleOnGestureListener);

		// Returning false leaves the event unconsumed, so the TextView's scrolling movement method
		// still scrolls the text. The gesture detector only watches for flings.
		desc.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector2.onTouchEvent(event);
				return false;
			}
		});

		// 處理圖片
		gallery = (ZoomImageBox) findViewById(R.id.gallery);
		gallery.setScreenWidth(display.getWidth());
		gallery.setScreenHeight(display.getHeight());

		gallery.setVerticalFadingEdgeEnabled(false);
		gallery.setHorizontalFadingEdgeEnabled(false);
		// The page count comes from serverDataList.size().
		gallery.setAdapter(new ImageAdapter(this, myImage));

		gallery.setSelection(isLoadedIndex);
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v,
					int selectedId, long id) {
				Log.v(TAG, "select id:" + id);
				// Storing the selection keeps the "See All" button and getView's title check on
				// the visible page.
				isLoadedIndex = selectedId;
				GalleryZoomImageActivity.this.setTitle((selectedId + 1) + " of "
						+ serverDataList.size());
				initDesc(selectedId);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

	}

	private GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			Log.v(TAG, "onFling:");

			float delta = e1.getY() - e2.getY();
			// e1.getY()為此點觸控到螢幕的Y軸位置, 往上會越來越小
			// e2.getY()為此點觸控離開螢幕的Y軸位置, 往上會越來越小
			// e1.getY - e2.getY, 往上滑變為正值, 往下滑為負值
			if (Math.abs(delta) > 1.0f && Math.abs(velocityY) > 0.0f) {

				// 呼叫搜捲函式scrollToDesc,傳進delta值,控制往上或往下捲動
				scrollToDesc((int) delta);

			}
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			Log.v(TAG, "onSingleTapConfirmed and y is " + e.getY());
			return super.onSingleTapConfirmed(e);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			Log.v(TAG, "onDoubleTap:");

			return super.onDoubleTap(e);
		}

		@Override
		public void onLongPress(MotionEvent e) {
			Log.v(TAG, "onLongPress:");
			super.onLongPress(e);
		}
	};

	@Override
	protected void onDestroy() {

		ImageResource.getInstance(this).clearCache();

		if (myImage != null) {
			for (int i = 0; i < myImage.length; i++) {
				Bitmap bmp = myImage[i];
				if (bmp != null) {
					bmp.recycle();
				}
			}
		}
		super.onDestroy();
	}

	/**
	 * Builds one page per serverDataList entry. getItem returns null and getItemId returns 0, so
	 * selection code must use the position, not the id.
	 */
	private class ImageAdapter extends BaseAdapter {
		private Context context;

		public ImageAdapter(Context mContext, Bitmap[] images) {
			context = mContext;
		}

		@Override
		public int getCount() {
			return serverDataList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			System.gc();

			// Shown as 1-based, e.g. position 2 of 10 → "3 of 10". The description follows
			// the selected page only.
			if (position == isLoadedIndex) {
				GalleryZoomImageActivity.this.setTitle((position + 1) + " of "
						+ serverDataList.size());
				// 捲頁面時抓說明
				initDesc(position);
			}

			// A new view is built on every call and convertView is not reused.
			final ZoomImageView zoomImageView = new ZoomImageView(context,
					100, 100, GalleryZoomImageActivity.this.display.getWidth(),
					GalleryZoomImageActivity.this.display.getHeight());

			// The image URL is the URL_IMAGE string followed by the entry's "pic" value.
			String url = getResources().getString(R.string.URL_IMAGE)
					+ serverDataList.get(position).get("pic");

			Glide.with(GalleryZoomImageActivity.this).load(url).asBitmap()
					.into(new BitmapImageViewTarget(zoomImageView) {
						// Runs when Glide delivers the bitmap, after getView has already returned
						// the still-empty view.
						@Override
						protected void setResource(Bitmap resource) {
							super.setResource(resource);

							zoomImageView.setImageWidth(resource.getWidth());
							zoomImageView.setImageHeight(resource.getHeight());
							zoomImageView.setLayoutParams(new Gallery.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.MATCH_PARENT));
							zoomImageView.setImageBitmap(resource);

							// Integer ratio of twice the screen size to the bitmap size. For
							// example, a 540x960 bitmap on a 1080x1920 screen gives 4 and 4, so
							// the maximum zoom becomes 4. A 1080x1920 bitmap gives 2 and 2, which
							// does not pass the check below, so the view's own maximum is kept.
							int widthScale = (GalleryZoomImageActivity.this.display
									.getWidth() * 2)
									/ resource.getWidth();
							int heightScale = (GalleryZoomImageActivity.this.display
									.getHeight() * 2)
									/ resource.getHeight();

							int bigScale = Math.max(widthScale, heightScale);

							if (bigScale > 2) {
								zoomImageView.setMMaxZoom(bigScale);
							}

							// Zooms to the view's own scale rate about the centre of the screen.
							zoomImageView.zoomTo(zoomImageView.getScaleRate(),
									GalleryZoomImageActivity.this.display
											.getWidth() / 2f,
									GalleryZoomImageActivity.this.display
											.getHeight() / 2f,
									200.0F);

						}
					});

			return zoomImageView;
		}
	}

	// 設定版面
	@Override
	protected int getLayoutId() {
		return R.layout.gallery_zoom_image;
	}
}
