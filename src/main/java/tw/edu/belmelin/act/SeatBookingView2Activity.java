/*
 * Lists the library locations for seat booking and opens the zone screen for the location the user
 * taps. onCreate shows the shared progress dialog and starts GetServerDataInfo, which reads raw
 * rows from the web service on a background thread and posts READ_SERVER_DATA_DONE to handler. On
 * the UI thread, handler dismisses the dialog and calls showList, which parses the first row's
 * "resdata" JSON into location rows. Five tab buttons sit on top, with the second marked current.
 * Any other tab starts its sibling activity and finishes this one, and the logout button clears
 * the seat login flag.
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
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.belmelin.tool.ImageTool;

public class SeatBookingView2Activity extends BasicActivity{
	
	private static final String TAG = SeatBookingView2Activity.class.getSimpleName();
	/**
	 * Message codes: handler consumes READ_SERVER_DATA_DONE and READ_SERVER_DATA_TIMEOUT, while
	 * NETWORK_ERROR goes to the inherited mainHandler.
	 */
	private static final int READ_SERVER_DATA_DONE = 1015;
	private static final int READ_SERVER_DATA_TIMEOUT = 3000;
	private static final int NETWORK_ERROR = 2000;
	private MyApplication globalVariable;
	private ListView lv;	
	/**
	 * Holds the raw service rows until showList replaces them with parsed location rows; written
	 * on the background thread and read on the UI thread.
	 */
	private ArrayList<HashMap<String, String>> serverDataList;//接server回來的清單
	
	/**
	 * buttonAry, buttonIdAry and queryNameAry are parallel, so index i is the same tab in all
	 * three; reordering one means reordering all.
	 */
	private Button[] buttonAry  = new Button[5];
	private int[] buttonIdAry   = { R.id.btn1 , R.id.btn2 , R.id.btn3 , R.id.btn4 , R.id.btn5};
	private String[] queryNameAry   = {"查詢預約","預約席位","查詢記點","查詢黑名單","查詢可預約座位"};
	/**
	 * Index 1 is the 預約席位 tab, i.e. this screen; tapping it again does nothing.
	 */
	private int currentIndex  = 1;
	private String url;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		String functionName = "onCreate";
		Log.d(TAG, functionName + " Start");
		super.onCreate(savedInstanceState);
		globalVariable = (MyApplication) this.getApplication();
			
		setTitle("席位管控");
		lv=(ListView) findViewById(R.id.listView);		
		initLogOutBtn();
		initBtn();
		setBtnColor(currentIndex);
		
		// The shared layout carries a header and a date grid that this screen does not use.
		RelativeLayout r=(RelativeLayout)findViewById(R.id.header);
		GridView vv=(GridView)findViewById(R.id.gridview);
		r.setVisibility(View.GONE);
		vv.setVisibility(View.GONE);
		
		progressDialog.show();
		// The 1000 argument is ignored by doInBackground.
		new GetServerDataInfo().execute(1000);
		
		Log.d(TAG, functionName +" end");
	}
	
	private void initLogOutBtn() {
		Button btFunction = (Button) findViewById(R.id.btFunction);
		// The cast requires btFunction's parent in the layout to be a LinearLayout; sizes are
		// given in dp and converted to pixels.
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) btFunction.getLayoutParams();
		linearParams.topMargin      = ImageTool.dip2px(this, 3) ; 
		linearParams.height         = ImageTool.dip2px(this, 35) ;
		btFunction.setLayoutParams(linearParams);
		btFunction.setBackgroundResource(R.drawable.seat_action_btn);
		btFunction.setVisibility(View.VISIBLE);
		btFunction.setText("==登出==");
		btFunction.setTextColor(Color.WHITE);
		btFunction.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Clean Login Flag
				globalVariable.isSeatLogin = false;
				finish();
			}
		});
	}
	
	private void initBtn() {
		Button tempBtn ;
		// One listener serves all five buttons; it finds the tapped button's index by matching its
		// view id against buttonIdAry.
		OnClickListener bookingNameActionBtnListener = new OnClickListener(){
			@Override
			public void onClick(View v) {
				Button tempBtn =(Button)v; 
				for (int index = 0; index < buttonIdAry.length; index ++) {
					if (buttonIdAry[index] == tempBtn.getId()) {
						setBtnAction(index);
						return ;
					}
				}// end of for loop
			}// end of onClick	
		};// end of OnClickListener
		
		for (int index = 0; index < buttonAry.length; index ++) {
			// Fills buttonAry, which must happen before setBtnColor reads it in onCreate.
			tempBtn = buttonAry[index] = (Button) findViewById(buttonIdAry[index]);
			tempBtn.setText(queryNameAry[index]);
			tempBtn.setOnClickListener(bookingNameActionBtnListener);
		}
	}
		/**
		 * Dispatches on the tab's label, so the literals below must match queryNameAry exactly;
		 * for example, index 2 gives 查詢記點, which starts SeatBookingView3Activity and finishes this
		 * one.
		 */
		private void setBtnAction(int index) {
			Log.d(TAG, "setBtnAction start and index is " + index + " and title is " + queryNameAry[index]);
			if (index == currentIndex) {
				Log.d(TAG, "do not set btn action");
				return ;
			}
			//設定Button 的動作
			if ("查詢預約".equals(queryNameAry[index])) {
				Intent intent = new Intent(this,SeatBookingView1Activity.class);
				startActivity(intent);
				finish();
			} else if ("預約席位".equals(queryNameAry[index])) {
				// 已在此頁面
			} else if ("查詢記點".equals(queryNameAry[index])) {
				Intent intent = new Intent(this,SeatBookingView3Activity.class);
				startActivity(intent);
				finish();
			} else if ("查詢黑名單".equals(queryNameAry[index])) {
				Intent intent = new Intent(this,SeatBookingView4Activity.class);
				startActivity(intent);
				finish();
			} else if ("查詢可預約座位".equals(queryNameAry[index])) {
				Intent intent = new Intent(this,SeatBookingView5Activity.class);
				startActivity(intent);
				finish();
			}
			//設定Button 的顏色
			setBtnColor(index);
		}// end of setBtnAction

		private void setBtnColor(int index) {
			Button temp ;
			for (int i = 0; i < buttonAry.length; i++) {
				temp = buttonAry[i];
				if (i == index) {
					temp.setBackgroundResource(R.drawable.news_btn_bg_selected);
				} else {
					temp.setBackgroundResource(R.drawable.news_btn_bg);
				}
			}// end of for loop	
		}
		/**
		 * Expects a JSON array of objects and turns each non-null object into a map of key to
		 * trimmed string; null entries are skipped. Text of length 0 or 1 yields an empty list. A
		 * null argument or bad JSON is caught and logged, returning only the rows built before the
		 * error.
		 */
		public ArrayList<HashMap<String, String>> praseData(String rawData){
			ArrayList<HashMap<String, String>> builds = new ArrayList<HashMap<String, String>>();
			try {
				if(rawData.length()>1){
					JSONArray locations = new JSONArray(rawData);
					for(int j=0;j<locations.length();j++){
						HashMap<String, String> item = new HashMap<String, String>();
						if(!locations.isNull(j)){
							JSONObject location = (JSONObject) locations.getJSONObject(j);
							Iterator<String> iter = location.keys();
							while (iter.hasNext()) {
							    String key = iter.next();
							    item.put(key, location.getString(key).trim());
							}
							builds.add(item);
						}//end of !locations.isNull(j)
					}//end of locations
				}
			}catch (Exception e) {
				Log.d(TAG, "praseData error is "+e.toString());
			}
			return builds;
		}
		private class GetServerDataInfo extends AsyncTask<Integer, Integer, String> {
			@Override
			protected void onPreExecute(){				
				super.onPreExecute();
			}
			@Override
			protected String doInBackground(Integer... params) {
				// Runs off the UI thread; handler was created with the activity on the main
				// thread, so its messages are handled there.
				serverDataList = readServerDataList();				
				// Posted even after a failed read, so showList must accept an empty list.
				handler.sendEmptyMessage(READ_SERVER_DATA_DONE);
				return "更新完成";
			}
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
			}
		}//end of GetServerDataInfo
		private void showList(){
			// nothing to show when the request returned no data
			if (serverDataList == null || serverDataList.isEmpty()) {
				return;
			}
			// Only the first raw row is used; its "resdata" value holds the JSON text of the
			// location array.
			serverDataList=praseData(serverDataList.get(0).get("resdata"));
			SimpleAdapter serverAdapter = new SimpleAdapter(this, 
					serverDataList, 
					R.layout.seatbooking_view2_list_item,
					new String[] { "locationname"}, 
					new int[] { R.id.title1 });
			lv.setAdapter(serverAdapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
				    // The item is one of the maps built by praseData.
				    HashMap<String,String> map = (HashMap<String, String>) lv.getItemAtPosition(arg2);
					Intent intent = new Intent(SeatBookingView2Activity.this,SeatBookingView2L2ZoneActivity.class);
					// Every field of the location, including locationname and locationid, which
					// the zone screen reads, is passed on as a string extra.
					for( String str:map.keySet()){
						intent.putExtra(str, map.get(str));
					}
				    startActivity(intent);
				}//end of onItemClick()
			});			
		}	
		
		/**
		 * Without a network it posts NETWORK_ERROR and returns an empty list. If the service call
		 * throws, it posts READ_SERVER_DATA_TIMEOUT and returns the still-empty list, after which
		 * doInBackground also posts READ_SERVER_DATA_DONE.
		 */
		private ArrayList<HashMap<String, String>> readServerDataList() {
			//Check Network
			if(!isNetworkAlive()){
				mainHandler.sendEmptyMessage(NETWORK_ERROR);
				return new ArrayList<HashMap<String, String>>();
			}
			//Check Network end
			ArrayList<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>>();
			try{			
				HashMap<String, String> params = new HashMap<String, String>();
				// The session id kept in the application object identifies the logged-in user to
				// the service.
				params.put("sid",globalVariable.sid);
				params.put("restype","json");
				url ="https://seatbooking.example/booking/APPAPI/GetLocationInfo.aspx"; 
				dataList = serverResource.readSeatWSData(url, params);
				return dataList; //return this when call this readServerDataList()
			}catch (Exception e) {
				handler.sendEmptyMessage(READ_SERVER_DATA_TIMEOUT);
				return dataList;
			}
		}
			
		private Handler handler  = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Dismissed for every message, so the dialog closes on both success and error.
				progressDialog.dismiss();
				switch(msg.what){
					case READ_SERVER_DATA_DONE :
						showList();
						break ;
					case READ_SERVER_DATA_TIMEOUT :
						progressDialog.dismiss();
						new AlertDialog.Builder(SeatBookingView2Activity.this)
							.setTitle("目前連線錯誤")
							.setMessage("選擇重新連線或取消連線")
							.setPositiveButton("重新連線",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									progressDialog.show();
									// Retrying starts a new task because an AsyncTask instance can
									// be executed only once.
									new GetServerDataInfo().execute(1000);
								}
							})
							.setNegativeButton("取消",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
								}
							})
							.show();
						break ;					
				}
				super.handleMessage(msg);
			}//end of handleMessage(Message msg)
		};
		
	@Override
	protected int getLayoutId() {
	    // isPad, inherited from BasicActivity, picks between the tablet and phone layouts.
	    if (isPad){
	        return R.layout.seatbooking_view_pad;
	    } else {
	        return R.layout.seatbooking_view_phone;
	    }
	}
}
