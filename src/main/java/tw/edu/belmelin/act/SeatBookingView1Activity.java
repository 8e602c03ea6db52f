/*
 * Shows the signed-in user's seat bookings from a seat-booking web service and lets them cancel a
 * booking or check out early, with a row of five tab buttons that open sibling activities.
 * onCreate starts GetServerDataInfo, whose background step calls readServerDataList, stores the
 * result in serverDataList and posts message 1015 to handler, which runs showList on the UI
 * thread. The shared field methodName picks the request: "GetBookInfo" loads system parameters and
 * then bookings, "BookCancel" sends the edit chosen in a row's dialog using bookid and editMode,
 * and "update" reloads bookings after a successful edit.
 */
package tw.edu.belmelin.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.belmelin.tool.ImageTool;

public class SeatBookingView1Activity extends BasicActivity {

	private static final String TAG = SeatBookingView1Activity.class.getSimpleName();
	/**
	 * Starts as the raw response maps (keys such as "resdata", "rescode", "resmsg"); showList
	 * overwrites it with the parsed booking rows that back the list adapter.
	 */
	private ArrayList<HashMap<String, String>> serverDataList;
	/**
	 * buttonAry, buttonIdAry and queryNameAry are parallel by index: slot i holds the button found
	 * by buttonIdAry[i], labelled queryNameAry[i], and setBtnAction dispatches on that label.
	 */
	private Button buttonAry[] = new Button[5];
	private int buttonIdAry[] = new int[] { R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5 };
	private String queryNameAry[] = new String[] { "查詢預約", "預約席位", "查詢記點", "查詢黑名單", "查詢可預約座位" };
	private ListView lv;
	private String url;
	private MyApplication globalVariable;
	/**
	 * Index of this screen's own tab; 0 is "查詢預約", so that button starts highlighted.
	 */
	private int currentIndex = 0;
	/**
	 * Set to "checkout" or "cancel" by the row dialog and sent as the "editmode" parameter of the
	 * BookCancel request.
	 */
	private String editMode = "";
	private String bookid = "";
	/**
	 * Read on the background thread by readServerDataList and on the UI thread by showList to tell
	 * which response arrived.
	 */
	private String methodName = "GetBookInfo";
	
	@Override
	protected int getLayoutId() {
		if (isPad) {
			return R.layout.seatbooking_view_pad;
		} else {
			return R.layout.seatbooking_view_phone;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate Start");
		super.onCreate(savedInstanceState);
		//抓取全域變數
		globalVariable = (MyApplication) getApplication();
		setTitle("席位管控");
		lv = (ListView) findViewById(R.id.listView);
		//設定按鈕
		initLogOutBtn();
		initBtn();
		setBtnColor(currentIndex);
		//顯示搜尋進度圖
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.header);
		GridView gridView = (GridView) findViewById(R.id.gridview);
		relativeLayout.setVisibility(View.GONE);
		gridView.setVisibility(View.GONE);
		progressDialog.show();
		// 取得資料
		new GetServerDataInfo().execute(1000);

		Log.d(TAG, "onCreate end");
	}

	// 登出按鈕
	private void initLogOutBtn() {
		Button btn = (Button) findViewById(R.id.btFunction);
		LinearLayout.LayoutParams btnLParams = (LinearLayout.LayoutParams) btn.getLayoutParams();
		btnLParams.topMargin = ImageTool.dip2px(this, 3);
		btnLParams.height = ImageTool.dip2px(this, 35);
		btn.setLayoutParams(btnLParams);
		btn.setBackgroundResource(R.drawable.seat_action_btn);
		btn.setVisibility(View.VISIBLE);
		btn.setText("==登出==");
		btn.setTextColor(Color.WHITE);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the seat-login flag in shared application state before closing the
				// screen.
				globalVariable.isSeatLogin = false;
				finish();
			}
		});
	}

	private void initBtn() {
		View.OnClickListener clickListener = new View.OnClickListener() {
			// 按功能按鈕時
			public void onClick(View v) {
				Button button = (Button) v;
				for (int i = 0; i < buttonIdAry.length; i++) {
					if (buttonIdAry[i] == button.getId()) {
						setBtnAction(i);
						break;
					}
				}
			}
		};
		for (int i = 0; i < buttonAry.length; i++) {
			buttonAry[i] = (Button) findViewById(buttonIdAry[i]);
			buttonAry[i].setText(queryNameAry[i]);
			buttonAry[i].setOnClickListener(clickListener);
		}

	}

	private void setBtnAction(int index) {
		Log.d(TAG, "setBtnAction start and index is " + index + " and title is " + queryNameAry[index]);
		// Pressing the tab that is already shown does nothing.
		if (index == currentIndex) {
			Log.d(TAG, "do not set btn action");
		} else {
			if ("查詢預約".equals(queryNameAry[index])) {
				// 因為是現在這頁所以不要動作
			} else if ("預約席位".equals(queryNameAry[index])) {
				// Each other tab opens its activity and finishes this one, so Back does not return
				// here.
				Intent intent = new Intent(this, SeatBookingView2Activity.class);
				startActivity(intent);
				finish();
			} else if ("查詢記點".equals(queryNameAry[index])) {
				Intent intent = new Intent(this, SeatBookingView3Activity.class);
				startActivity(intent);
				finish();
			} else if ("查詢黑名單".equals(queryNameAry[index])) {
				Intent intent = new Intent(this, SeatBookingView4Activity.class);
				startActivity(intent);
				finish();
			} else if ("查詢可預約座位".equals(queryNameAry[index])) {
				Intent intent = new Intent(this, SeatBookingView5Activity.class);
				startActivity(intent);
				finish();
			}
			setBtnColor(index);
		}

	}

	// 設定按鈕顏色
	private void setBtnColor(int currentIndex) {
		for (int i = 0; i < buttonAry.length; i++) {
			if (i == currentIndex) {
				buttonAry[i].setBackgroundResource(R.drawable.news_btn_bg_selected);
			} else {
				buttonAry[i].setBackgroundResource(R.drawable.news_btn_bg);
			}
		}
	}

	// 設定系統參數
	private HashMap<String, String> setSysInfo(String jSonString) {
		// Reads only element 0 of the JSON array and copies every key as a trimmed string, e.g.
		// [{"a":" x "}] gives {a=x}; on any parse error it logs and returns whatever keys were
		// copied so far, possibly an empty map.
		HashMap<String, String> sysInfo = new HashMap<String, String>();
		try {
			JSONArray resultsJa = new JSONArray(jSonString);
			// 因為資訊只有一筆所以不需要再加迴圈
			JSONObject jo = resultsJa.getJSONObject(0);
			Iterator<String> sArray = jo.keys();
			while (sArray.hasNext()) {
				String s = (String) sArray.next();
				String result = jo.getString(s).trim();
				sysInfo.put(s, result);
			}
		} catch (Exception e) {
			Log.d(TAG, "setSysInfo error is " + e.toString());
		}
		return sysInfo;
	}
	/**
	 * A null string throws inside the try and yields an empty list, as do strings of length 0 or
	 * 1; null array entries are skipped, and rows parsed before an error are kept.
	 */
	public ArrayList<HashMap<String, String>> praseData(String jSonString) {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		try {
			 if(jSonString.length()>1){
				JSONArray resultsJa = new JSONArray(jSonString);
					for (int i = 0; i < resultsJa.length(); i++) {
						HashMap<String, String> hm = new HashMap<String, String>();
						if (!resultsJa.isNull(i)) {
							JSONObject jo = resultsJa.getJSONObject(i);
							Iterator<String> sArray = jo.keys();
							while (sArray.hasNext()) {
								String s = (String) sArray.next();
								String result = jo.getString(s).trim();
								hm.put(s, result);
							}
							list.add(hm);
						}
					}			 
			 }

		} catch (Exception e) {
			Log.d(TAG, "praseData error is " + e.toString());
		}
		return list;
	}
	private void showList() {
		// 沒有取得資料時不處理
		if (serverDataList == null || serverDataList.isEmpty()) {
			return;
		}
		if ("BookCancel".equals(methodName)) {
			// Only rescode "1" triggers a reload; the dialog shows resmsg either way, and other
			// codes just close it.
			String returnCode = serverDataList.get(0).get("rescode");
			String returnMessage = serverDataList.get(0).get("resmsg");
			Log.d(TAG, "returnCode is " + returnCode);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("取消結果").setMessage(returnMessage)
					.setPositiveButton("結束", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							if ("1".equals(returnCode)) {
								methodName = "update";
								progressDialog.show();
								new GetServerDataInfo().execute(1000);
							}
						}
					}).show();

		} else {
			// 資料正確後將整個陣列都抓出來了
			serverDataList = praseData(serverDataList.get(0).get("resdata"));
			for (HashMap<String, String> item : serverDataList) {
				item.put("title1", "地點:" + item.get("locationname"));
				item.put("title2", "區域:" + item.get("zonename"));
				item.put("title3", "座位:" + item.get("seatname"));
				item.put("title4", "預約日期:" + item.get("bookdate"));
				item.put("title5", "預約時間:" + item.get("strbookhours"));
				String editgMode = item.get("editmode");
				// Checked in this order by substring, so a value containing "none" wins over
				// "checkout", e.g. "checkout,cancel" shows 可提前簽退; an unmatched value is shown as
				// received.
				if (editgMode.contains("none")) {
					editgMode = "不可異動";
				} else if (editgMode.contains("checkout")) {
					editgMode = "可提前簽退";
				} else if (editgMode.contains("cancel")) {
					editgMode = "可取消預約";
				}
				item.put("title6", "狀態:" + item.get("statusname") + "\n異動狀態:" + editgMode);
			}
			// Keys title1 to title6 fill the TextViews R.id.title1 to R.id.title6 in the same
			// order.
			SimpleAdapter listItemAdapter = new SimpleAdapter(this, serverDataList, R.layout.seatbooking_view1_list_item,
					new String[] { "title1", "title2", "title3", "title4", "title5", "title6"},
					new int[] { R.id.title1, R.id.title2, R.id.title3, R.id.title4, R.id.title5, R.id.title6});
			lv.setAdapter(listItemAdapter);

			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View arg1, int pos, long id) {
					@SuppressWarnings("unchecked")
					HashMap<String, String> item = (HashMap<String, String>) lv.getItemAtPosition(pos);
					Log.d(TAG, "editmode is " + item.get("editmode"));
					// Rows whose editmode contains "none" only show a toast; any other row stores
					// its bookid and switches methodName to BookCancel before the dialog appears.
					if (item.get("editmode").contains("none")) {
						Toast iToast = Toast.makeText(SeatBookingView1Activity.this, "不可異動!", Toast.LENGTH_LONG);
						iToast.setGravity(Gravity.CENTER, 0, 0);
						iToast.show();
					} else {
						bookid = item.get("bookid");
						methodName = "BookCancel";
						AlertDialog.Builder builder = new AlertDialog.Builder(SeatBookingView1Activity.this);
						String dialogMessage = "地點:" + item.get("locationname") + "\n" + "區域:" + item.get("zonename")
								+ "\n" + "座位:" + item.get("seatname") + "\n" + "預約日期:" + item.get("bookdate") + "\n"
								+ "預約時間:" + item.get("strbookhours");
						builder.setTitle("預約資訊");
						builder.setMessage(dialogMessage);
						// The two action buttons differ only in the editMode they set before
						// sending the same BookCancel request.
						builder.setPositiveButton("提前簽退", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								editMode = "checkout";
								Log.d(TAG, "editMode is " + editMode);
								progressDialog.show();
								new GetServerDataInfo().execute(1000);
							}
						});
						builder.setNeutralButton("取消預約", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								editMode = "cancel";
								Log.d(TAG, "editMode is " + editMode);
								progressDialog.show();
								new GetServerDataInfo().execute(1000);
							}
						});

						builder.setNegativeButton("離開", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
						builder.show();
					}

				}
			});
		}

	}

	/**
	 * Runs on the AsyncTask's background thread; without network it posts 2000 to mainHandler and
	 * returns an empty list, which showList ignores.
	 */
	private ArrayList<HashMap<String, String>> readServerDataList() {
		if (!isNetworkAlive()) {
			// 沒網路
			mainHandler.sendEmptyMessage(2000);
			return new ArrayList<HashMap<String, String>>();
		}
		ArrayList<HashMap<String, String>> newsList = new ArrayList<HashMap<String, String>>();
		try {
			HashMap<String,String> map1 = new HashMap<String,String>();
			// The GetBookInfo path makes two requests: this one stores the system parameters in
			// globalVariable.systemInfo, and the booking request built below is sent at the shared
			// call after the branches.
			if ("GetBookInfo".equals(methodName)) {
				url = "https://seats.example/booking/APPAPI/GetSysParams.aspx";
				map1 = new HashMap<String, String>();
				map1.put("sid", globalVariable.sid);
				map1.put("restype", "json");
				newsList = serverResource.readSeatWSData(url,map1);
				
				// If the first request returns an empty list, get(0) throws and the catch below
				// posts 3000.
				globalVariable.systemInfo = setSysInfo(newsList.get(0).get("resdata")); // 存到全域變數中
				Log.d(TAG, "siglobalVariable.systemInfod is " + globalVariable.systemInfo.toString());
				
				url = "https://seats.example/booking/APPAPI/GetBookInfo.aspx";
				map1 = new HashMap<String, String>();
				map1.put("sid", globalVariable.sid);
				map1.put("authid", globalVariable.userInfo.get("authid"));
				map1.put("restype", "json");
				Log.d(TAG, "GetBookInfo map is " + map1);
			} else if("update".equals(methodName)) {
				url = "https://seats.example/booking/APPAPI/GetBookInfo.aspx";
				map1 = new HashMap<String, String>();
				map1.put("sid", globalVariable.sid);
				map1.put("authid", globalVariable.userInfo.get("authid"));
				map1.put("restype", "json");
				Log.d(TAG, "update map is " + map1);
			} else {
				url = "https://seats.example/booking/APPAPI/BookCancel.aspx";
				map1 = new HashMap<String, String>();
				map1.put("sid", globalVariable.sid);
				map1.put("authid", globalVariable.userInfo.get("authid"));
				map1.put("editmode", editMode);
				map1.put("bookid", bookid);
				map1.put("restype", "json");
				Log.d(TAG, "BookCancel map is " + map1);
			}	
			newsList = serverResource.readSeatWSData(url, map1);
		} catch (Exception e) {
			newsList = new ArrayList<HashMap<String, String>>();
			handler.sendEmptyMessage(3000);
		}

		return newsList;
	}

	private class GetServerDataInfo extends AsyncTask<Integer, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... id) {
			// The field is written here on the background thread and read by showList only after
			// handler receives 1015. If 3000 was posted, that message is queued first, so the
			// retry dialog appears before showList returns early on the empty list.
			serverDataList = readServerDataList();
			handler.sendEmptyMessage(1015);
			return "更新完成";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}

	// 下面是進度中與無法連線
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// The progress dialog is dismissed for every message, including 1015.
			progressDialog.dismiss();
			switch (msg.what) {
			case 1015:
				showList();
				break;
			case 3000:
				progressDialog.dismiss();
				// Retrying reruns the task with the current methodName, so a failed cancel or
				// checkout is sent again rather than a plain reload.
				new AlertDialog.Builder(SeatBookingView1Activity.this).setTitle("目前連線錯誤").setMessage("選擇重新連線或取消連線")
						.setPositiveButton("重新連線", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								progressDialog.show();
								new GetServerDataInfo().execute(1000);
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
				break;
			}

			super.handleMessage(msg);
		}

	};
}
