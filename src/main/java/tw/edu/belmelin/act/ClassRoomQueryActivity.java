/*
 * Lets the user pick a venue, a date and a weekday, then opens ClassRoomResultActivity with those
 * choices. onCreate labels the screen and starts a background load of the venue list. The
 * background task stores the list and posts message 1015, and the main-thread handler then calls
 * updateData. updateData fills the three spinners and attaches the Query button listener. Until
 * that load succeeds with at least one venue, the button has no listener and tapping it does
 * nothing.
 */
package tw.edu.belmelin.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ClassRoomQueryActivity extends BasicActivity {
	private final static String TAG = ClassRoomQueryActivity.class.getSimpleName();

	private Spinner dateSpinner;
	private Spinner planoSpinner;
	private Spinner weekSpinner;
	private Button btnQuery;
	// 查詢時需要輸入的參數值
	private String dateKey[];
	private String planoKey[];
	/**
	 * Parallel to planoKey. It holds only the venue "no", which is what gets sent, while planoKey
	 * holds the "no name" display text.
	 */
	private String planoValue[];
	private String weekKey[];

	// 連線用 變數
	private String url;
	private ArrayList<HashMap<String, String>> serverDataList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Log.d(TAG, "onCreate Start");
		super.onCreate(savedInstanceState);
		// 標題圖示選擇
		setTitle(getResources().getString(R.string.mykmu_icon_title3));
		// 連線網址 資源內容
		url = getResources().getString(R.string.URL_CLASSROOM_LIST);
		// 取得螢幕資訊
		display = getWindowManager().getDefaultDisplay();

		// 設定標題
		TextView dateView = (TextView) findViewById(R.id.title1);
		TextView planoView = (TextView) findViewById(R.id.title2);
		dateView.setText("日期");
		planoView.setText("場地代號");
		btnQuery = (Button) findViewById(R.id.query);
		btnQuery.setText("場地出借查詢");

		// 開啟 loadingDialog
		progressDialog.show();

		// call asyntask
		new ReadDataFromServer().execute(1000);

		Log.d(TAG, "onCreate End");
	}

	// 檢索由網路讀取資料列表
	private ArrayList<HashMap<String, String>> readServerDataList() {
		// 確認網路連線
		if (!isNetworkAlive()) {
			mainHandler.sendEmptyMessage(2000);
			return new ArrayList<HashMap<String, String>>();
		}
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		try {
			Map<String, String> paramPairs = new HashMap<String, String>();
			list = serverResource.readServerData(url, paramPairs);
		} catch (Exception e) {
			// On failure the empty list is kept, so the 1015 that follows makes updateData return
			// early after this error dialog appears.
			handler.sendEmptyMessage(3000);
		}
		return list;
	}

	// 開啟執行緒的方法
	private class ReadDataFromServer extends AsyncTask<Integer, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... arg0) {
			// The list is assigned before 1015 is posted, so updateData on the main thread sees
			// the new value.
			serverDataList = readServerDataList();
			handler.sendEmptyMessage(1015);

			return "更新完成";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Dismissed for every message; the extra dismiss in case 3000 has no further effect.
			progressDialog.dismiss();
			switch (msg.what) {
			case 1015:
				updateData();
				break;
			case 3000:
				progressDialog.dismiss();
				new AlertDialog.Builder(ClassRoomQueryActivity.this).setTitle("目前連線錯誤")
						.setMessage("選擇重新連線或取消連線")
						.setPositiveButton("重新連線", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Retry shows the loading dialog again and reloads the whole venue
								// list.
								progressDialog.show();
								new ReadDataFromServer().execute(1000);
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).show();
			}
			super.handleMessage(msg);
		}
	};

	private void updateData() {
		// With no venues, the spinners are never filled and the Query button never gets its
		// listener.
		if (serverDataList == null || serverDataList.size() <= 0)
			return;

		
        Date today = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String d = sdf.format(today);
        int year = Integer.parseInt(d.split("-")[0]);
        // Calendar months are zero-based, hence the minus one.
        int month = Integer.parseInt(d.split("-")[1]) -1;
        int day = Integer.parseInt(d.split("-")[2]);
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day);
        int planoSize = 90;
        dateKey = new String[planoSize];
        dateKey[0] = d;

        // Same 90-day window as the calendar screen: index 0 is today and each later key is one
        // day on, rolling over month ends.
        for(int i=1;i<dateKey.length;i++){
            cal.add(Calendar.DATE, 1);
            dateKey[i]=sdf.format(cal.getTime());
        }

		// 設定 日期 Spinner
		dateSpinner = (Spinner) findViewById(R.id.year);
		ArrayAdapter<String> dateSpinnerAdapter = new ArrayAdapter<>(this,
				android.R.layout.simple_spinner_item, dateKey);
		dateSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dateSpinner.setAdapter(dateSpinnerAdapter);
		dateSpinner.setSelection(0);


		// 設定 場地代號 Spinner
		planoKey = new String[serverDataList.size()];
		planoValue = new String[serverDataList.size()];
		for (int i = 0; i < planoKey.length; i++) {
			planoKey[i] = serverDataList.get(i).get("no") + " " + serverDataList.get(i).get("name");
			planoValue[i] = serverDataList.get(i).get("no");
		}
		planoSpinner = (Spinner) findViewById(R.id.dep);
		ArrayAdapter<String> planoSpinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
				planoKey);
		planoSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		planoSpinner.setAdapter(planoSpinnerAdapter);

		// 設定 星期 Spinner
		weekSpinner = (Spinner) findViewById(R.id.week);
		// Position 0 is Sunday through position 6 Saturday. That index, as a string, is what gets
		// sent as "wk".
		weekKey = new String[7];
		weekKey[0] = "星期日";
		weekKey[1] = "星期一";
		weekKey[2] = "星期二";
		weekKey[3] = "星期三";
		weekKey[4] = "星期四";
		weekKey[5] = "星期五";
		weekKey[6] = "星期六";

		ArrayAdapter<String> weekSpinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
				weekKey);
		weekSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		weekSpinner.setAdapter(weekSpinnerAdapter);

		btnQuery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent().setClass(getApplicationContext(), ClassRoomResultActivity.class);
				// The selected positions are read at tap time, so the extras reflect the spinners'
				// current choices.
				intent.putExtra("date", dateKey[dateSpinner.getSelectedItemPosition()]);
				intent.putExtra("plano", planoValue[planoSpinner.getSelectedItemPosition()]);
				intent.putExtra("wk", "" + weekSpinner.getSelectedItemPosition());
				startActivity(intent);
			}
		});
	}

	@Override
	protected int getLayoutId() {
		return R.layout.classroom_query_page;
	}
}
