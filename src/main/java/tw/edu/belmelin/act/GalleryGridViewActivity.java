/*
 * Shows the entries passed in under "serverDataList" as a grid of captions and pictures. Tapping a
 * cell, or pressing the close button, goes back to GalleryZoomImageActivity with the same list.
 * The tapped cell's position is sent as the start index, while the close button sends the index
 * this screen was opened with. Either way this activity finishes, so the grid does not stay on the
 * back stack.
 */
package tw.edu.belmelin.act;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tw.edu.belmelin.adapter.PictureListAdapter;
import tw.edu.belmelin.tool.ImageTool;

public class GalleryGridViewActivity extends BasicActivity {

	private final static String TAG = GalleryGridViewActivity.class
			.getSimpleName();

	private ArrayList<HashMap<String, String>> serverDataList = null;
	private Bundle bundle;
	private GridView gridView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		bundle = getIntent().getExtras();
		// The extras bundle and the list must both be present. A missing list makes the loop in
		// setAdapter throw a NullPointerException.
		serverDataList = (ArrayList<HashMap<String, String>>) bundle
				.getSerializable("serverDataList");

		setAdapter();
		initBtn();
	}

	public void setAdapter() {

		List<String> textItems = new ArrayList<String>();
		List<String> imageItems = new ArrayList<String>();

		gridView = (GridView) findViewById(R.id.gridView);

		// textItems and imageItems are filled in list order. Grid position i therefore matches
		// serverDataList entry i, which the click listener relies on when it sends position as
		// isLoadedIndex.
		for (HashMap<String, String> hashMap : serverDataList) {
			// The English locale reads "ename" and every other locale reads "name". A missing key
			// gives a null caption.
			String desc = hashMap.get(currentLocale.equals("en") ? "ename"
					: "name");

			String imageResID = hashMap.get("pic");

			textItems.add(desc);
			imageItems.add(imageResID);
		}

		gridView.setAdapter(new PictureListAdapter(this, gridView, textItems,
				imageItems, isPad, display));

		gridView.setOnItemClickListener(new ItemClickListener());
	}

	public class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position,
								long rowid) {
			// position doubles as the start index into serverDataList on the zoom screen.
			Log.d(TAG, "" + arg0.getItemAtPosition(position));
			Intent intent = new Intent();
			intent.setClass(GalleryGridViewActivity.this,
					GalleryZoomImageActivity.class);
			intent.putExtra("serverDataList", serverDataList);
			intent.putExtra("isLoadedIndex", position);
			startActivity(intent);
			finish();
		}
	}

	private void initBtn() {
		Button btFunction = (Button) findViewById(R.id.btFunction);
		// 寬度為70, 高度為40
		LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
				ImageTool.dip2px(this, 70.0F), ImageTool.dip2px(this, 40.0F));

		parms.topMargin = ImageTool.dip2px(this, 2.0F);
		btFunction.setLayoutParams(parms);
		btFunction.setVisibility(View.VISIBLE);
		btFunction.setText("close");
		btFunction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(GalleryGridViewActivity.this,
						GalleryZoomImageActivity.class);
				intent.putExtra("serverDataList", serverDataList);
				// Bundle.getInt returns 0 when "isLoadedIndex" was not sent, so the zoom screen
				// then opens at the first entry.
				intent.putExtra("isLoadedIndex", bundle.getInt("isLoadedIndex"));
				startActivity(intent);
				finish();
			}
		});
	}

	// 設定版面
	@Override
	protected int getLayoutId() {
		return R.layout.grid_view;
	}
}
