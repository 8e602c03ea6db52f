/*
 * Lists the bookable time segments of one seat on one date and books the segments the user picks.
 * Both steps share one path: progressDialog.show, GetServerDataInfo reads in the background
 * through readServerDataList, then message 1015 brings handler to showList on the UI thread.
 * methodName chooses the request and how showList reads its answer: GetBookTimeSeg fills the list,
 * BookAdd shows the server's message. timesegMap holds the chosen segments, kept by updateTimeSeq
 * and sent as a comma list when booking.
 */
package tw.edu.belmelin.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.belmelin.adapter.SeatBookingView5L4TimeAdapter;
import tw.edu.belmelin.tool.ImageTool;

public class SeatBookingView5L4TimeActivity extends BasicActivity {

	private final static String 	TAG = SeatBookingView5L4TimeActivity.class.getSimpleName();
	private ListView 				lv;
	private SeatBookingView5L4TimeAdapter 		
									lv_adapter;

	/**
	 * Selected segments only; updateTimeSeq deletes a key when its segment is deselected, so every
	 * stored value is true.
	 */
	private HashMap<String, Boolean>
									timesegMap 		= new HashMap<String, Boolean>();
	private String 					url;
	/**
	 * Switched to BookAdd by the booking button and back to GetBookTimeSeg by the retry button;
	 * readServerDataList and showList both branch on it.
	 */
	private String 					methodName  	= "GetBookTimeSeg";
	private ArrayList<HashMap<String, String>> 
									serverDataList;
	private MyApplication 			globalVariable;
	private Bundle 					bundle;
	/*
	 * 建立連線畫面 Handler
	 * 負責連線後更新資料
	 */
	private Handler handler = new Handler() {

		// The handler is created with the activity, on the UI thread, so messages sent from
		// doInBackground are handled there, where views may be changed.
		public void handleMessage(Message msg) {

			progressDialog.dismiss();

			switch (msg.what) {
			// 1015 is sent after every background read, including one that returned an empty list,
			// which showList ignores.
			case 1015:
				showList(); 	// 更新資料列表
				break;
			// 3000 comes from readServerDataList when the request throws; retrying always reloads
			// the time segments, whichever request failed.
			case 3000:
				progressDialog.dismiss();
				new AlertDialog.Builder(SeatBookingView5L4TimeActivity.this)
						.setTitle("目前連線錯誤")
						.setMessage("選擇重新連線或取消連線")
						.setPositiveButton("重新連線",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										progressDialog.show();
										methodName  = "GetBookTimeSeg";
										new GetServerDataInfo().execute(1000);
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
			default:
				break;
			}

			super.handleMessage(msg);
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate Start");
		super.onCreate(savedInstanceState);
		bundle = getIntent().getExtras(); // 取得intent & bundle data
		globalVariable = (MyApplication)getApplication();
		// seatInfo is seatid-seatname-bookdate, so index 1 is the seat name shown as title.
		setTitle(bundle.getString("seatInfo").split("-")[1]); //seatInfo = 座位ID-座位名稱-預約日期

		lv = (ListView) findViewById(R.id.listView);

		initBtn();
		progressDialog.show();
		new GetServerDataInfo().execute(1000);
		Log.d(TAG, "onCreate end");
	}


	@SuppressWarnings("deprecation")
	private void initBtn() {
		Button btFunction = (Button) findViewById(R.id.btFunction);

		LinearLayout.LayoutParams layoutParam2 = (LinearLayout.LayoutParams) btFunction
				.getLayoutParams();
		layoutParam2.topMargin = ImageTool.dip2px(this, 3);
		layoutParam2.height = ImageTool.dip2px(this, 35);
		btFunction.setLayoutParams(layoutParam2);
		btFunction.setBackgroundResource(R.drawable.seat_action_btn);
		btFunction.setVisibility(View.VISIBLE);
		btFunction.setTextColor(Color.WHITE);
		btFunction.setText("==預約==");

		btFunction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Booking is refused until at least one segment is selected.
				if ( !(timesegMap.size()>0) ) {
					new AlertDialog.Builder(SeatBookingView5L4TimeActivity.this)
							.setTitle("預約時段不可為空白")
							.setMessage("請選擇預約時段")
							.setPositiveButton("確定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).show();
				} else {
					methodName  = "BookAdd";
					progressDialog.show();
					new GetServerDataInfo().execute(1000);
				}
			}
		});
	}

	public ArrayList<HashMap<String, String>> praseData(String dataString) {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		try {
			
			// Text of length 0 or 1 counts as no data and yields an empty list; any parse error
			// returns the entries read so far.
			if( dataString.length() > 1 ){

                JSONArray arrayOfString = new JSONArray(dataString);
                JSONObject jsonObject;
                for (int i = 0; i < arrayOfString.length(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    // Null array entries are skipped; each other entry becomes a map of its fields
                    // with trimmed string values.
                    if (arrayOfString.isNull(i)) continue;
                    jsonObject = arrayOfString.getJSONObject(i);
                    Iterator iterator = jsonObject.keys();
                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        map.put(key, jsonObject.getString(key).trim());
                    }
					list.add(map);
                }
			}
		} catch (Exception e) {
			Log.d(TAG, "praseData error is " + e.toString());
		}

		return list;
	}

	private void showList() {
		// nothing was read (no network or a failed request)
		if (serverDataList == null || serverDataList.isEmpty()) {
			return;
		}
		// For a booking the first row carries rescode and resmsg; only the message is shown to the
		// user.
		if("BookAdd".equals(methodName)){
			String 						returnCode 			= serverDataList.get(0).get("rescode");
			String 						returnMessage 		= serverDataList.get(0).get("resmsg");
			Log.d(TAG, "returnCode is "+ returnCode );
			new AlertDialog.Builder(this)
			.setTitle("預約結果")
			.setMessage(returnMessage)
			.setPositiveButton("結束", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.show();
		} else {
			// The time-segment answer arrives as a JSON array string in the resdata field of the
			// first row; the parsed slots replace serverDataList.
			serverDataList = praseData(serverDataList.get(0).get("resdata"));
			ArrayList<HashMap<String, String>> finalList = new ArrayList<HashMap<String, String>>();

			int columnCount;
			if (isPad) {
				columnCount = 4;
			} else {
				columnCount = 2;
			}

			// Slots are grouped into rows of columnCount, each row a map from column number
			// "1".."n" to timeseg-stateinfo-state; with 5 slots and 2 columns rowCount is 2,
			// covering slots 0 to 3.
			int rowCount = serverDataList.size() / columnCount;

			HashMap<String, String> map = new HashMap<String, String>();
			for (int i = 0; i < rowCount; i++) {
				map = new HashMap<String, String>();
				for (int j = 0; j < columnCount; j++) {
					HashMap<String, String> slot = serverDataList.get(i * columnCount + j);
					map.put(j + 1 + "", slot.get("timeseg") + "-" + slot.get("stateinfo") + "-" +  slot.get("state") );
				}
				Log.d(TAG, "map is " + map);
				finalList.add(map);
			}
			map = new HashMap<String, String>();
			// The leftover slots, always fewer than columnCount, fill one last shorter row; in the
			// 5-slot example only i = 1 passes (4 + 1 <= 5), putting slot 4 under key "1".
			for (int i = 1; i < columnCount; i++) {
				if (rowCount * columnCount + i <= serverDataList.size()) {
					HashMap<String, String> slot = serverDataList.get(rowCount * columnCount + i - 1);
					map.put(i + "",  slot.get("timeseg") + "-" + slot.get("stateinfo") + "-" +  slot.get("state") );
				}
			}
			Log.d(TAG, "map is " + map);
			// The extra row is added only when slots were left over.
			if (map.size() > 0) {
				finalList.add(map);
			}

			lv_adapter = new SeatBookingView5L4TimeAdapter(
					SeatBookingView5L4TimeActivity.this,
					finalList,
					R.layout.seatbooking_view5_level4_list_item,
					new String[] { "zonename" }, new int[] { R.id.title1 });
			lv.setAdapter(lv_adapter);
			lv_adapter.setPad(isPad);
		}
	}

	private ArrayList<HashMap<String, String>> readServerDataList(){
		// Without network, message 2000 goes to mainHandler and an empty list is returned, so the
		// following showList does nothing.
		if( !isNetworkAlive() ){
			mainHandler.sendEmptyMessage(2000);
			return new ArrayList<HashMap<String, String>>();
		}

		ArrayList<HashMap<String, String>> serverDataList = new ArrayList<HashMap<String, String>>();
		try {
			HashMap<String, String> map = new HashMap<String, String>();
			// webService 參數
			if("GetBookTimeSeg".equals(methodName)){
				url = "https://seats.example/booking/APPAPI/GetBookTimeSeg.aspx";
				// 要傳遞的參數
				map.put("sid", 		  globalVariable.sid);
				map.put("authid", 	  (String) globalVariable.userInfo.get("authid"));
				// Seat id and date come from fields 0 and 2 of seatInfo.
				map.put("seatid", 	  bundle.getString("seatInfo").split("-")[0]);
				map.put("bookdate",   bundle.getString("seatInfo").split("-")[2]);
				map.put("restype",    "json");
				Log.d(TAG, "GetBookTimeSeg map is " + map);
			} else {
				url = "https://seats.example/booking/APPAPI/BookAdd.aspx";
				// 要傳遞的參數
				map.put("sid", 		  globalVariable.sid);
				map.put("authid", 	  (String) globalVariable.userInfo.get("authid"));
				map.put("seatid",     bundle.getString("seatInfo").split("-")[0]);
				map.put("bookdate",   bundle.getString("seatInfo").split("-")[2]);
				// The booking request adds the selected segments as one comma list.
				map.put("booktime",   getTimeSeqSting());
				map.put("restype",    "json");
				Log.d(TAG, "BookAdd map is " + map);
			}

			serverDataList = serverResource.readSeatWSData(url, map);
		} catch (Exception e) {
			// On failure the list returned stays empty and handler gets 3000, which offers a
			// retry.
			handler.sendEmptyMessage(3000);
		}


		return serverDataList;
	}

	private class GetServerDataInfo extends AsyncTask<Integer, Integer, String>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(Integer... params) {
			// Runs off the UI thread; the result passes through the shared field, and 1015 then
			// triggers showList on the handler's thread.
			serverDataList = readServerDataList();
			handler.sendEmptyMessage(1015);
			return "更新完成";
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);			
		}
	}

	public void updateTimeSeq( String timeseq , boolean isShow ){
		// Put then remove: selecting stores true and deselecting deletes the key, so the map size
		// is the number of selected segments.
		timesegMap.put(timeseq ,isShow);

		if(!isShow){
			timesegMap.remove(timeseq);
		}
	}

	private String getTimeSeqSting(){
		ArrayList<String> list = new ArrayList<String>();

		Set set = timesegMap.keySet();

		// HashMap order is unspecified, so segments a and b may be joined as "a,b" or "b,a"; an
		// empty map gives an empty string.
		for( Object obj : set ){
			list.add( (String)obj);
		}
		String result = "";
		for(int i = 0 ; i < list.size() ; i++){
			if(i == list.size()-1){
				result += list.get(i);
			}else{
				result += list.get(i) + ",";
			}
		}
		Log.d( TAG , "getTimeSeqSting result is " + result);
		return result;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.seatbooking_view5_level2;
	}

}
