/*
 * Shows a list of semesters for the teaching-evaluation flow and opens one of three follow-up
 * screens for the tapped row. onResume shows the progress dialog and starts GetServerData, whose
 * background thread fills serverDataList through readServerDataList and then posts
 * CLOSE_PROGRESSBAR to handler. On the main thread, handler closes the dialog and calls showList
 * to bind the rows. readServerDataList starts from the JSON cached in SharedPreferences under TAG,
 * so cached rows still appear when the device is offline or the request throws. The two tab
 * buttons change only the type field and their own highlight.
 */
package tw.edu.belmelin.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.belmelin.adapter.Evl4TAClassListViewAdapter;
import tw.edu.belmelin.tool.ImageTool;

public class WacTeaYearActivity  extends BasicActivity {
	private static final String TAG = WacTeaYearActivity.class.getSimpleName();
    
    private Button btn1;
    private Button btn2;

    private ListView lv;
	/**
	 * Rows from the server or the cache, each a flat string map. The background task writes this
	 * list, and showList reads it on the main thread after the message arrives.
	 */
	private ArrayList<HashMap<String,String>> serverDataList; 
	private SimpleAdapter adapter;
	
	private SharedPreferences sharedData;

	private MyApplication globalVariable;
	
	private String url;
	
	private Bundle bundle;
	private int currentIdx;
	
	/**
	 * Message code that handler treats as "data ready". The other code it handles, 3000, reports a
	 * failed request.
	 */
	private final int CLOSE_PROGRESSBAR =10;
	
	/**
	 * Selected tab: "teacher" or "class". Only the tab buttons set it.
	 */
	private String type="teacher";
	
	private boolean isGCMEvent=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate Start");
		super.onCreate(savedInstanceState);
		// Mode 0 is private. The "Data" file caches the last server JSON under the key TAG.
		sharedData = getSharedPreferences("Data", 0);

		lv = (ListView) findViewById(R.id.listView);
		url = getResources().getString(R.string.URL_EVL_TA_CLASS);
		
		// The caller must pass extras: the bundle is dereferenced below without a check. If "idx"
		// is absent, getInt gives 0, which matches no row-tap target.
		bundle = getIntent().getExtras();
		globalVariable = (MyApplication) this.getApplication();
		initTypeBtn();

		setTitle(bundle.getString("title"));
		
		// The value 1, 2 or 3 makes a row tap open WacTeaFun2Activity, WacTeaFun3Activity or
		// WacTeaFun4Activity; with any other value, taps do nothing.
		currentIdx =bundle.getInt("idx");
		
		Log.d(TAG, "onCreate End");
	}

	/**
	 * Turns the header function button into a 35dp square help icon with a 5dp top margin. Tapping
	 * it opens WebActivity on the help page.
	 */
	private void initBtnFunction() {
		Button btn = (Button) findViewById(R.id.btFunction);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ImageTool.dip2px(this, 35), ImageTool.dip2px(this, 35));
		lp.topMargin = ImageTool.dip2px(this, 5);
		btn.setLayoutParams(lp);
		btn.setVisibility(View.VISIBLE);

		btn.setBackgroundResource(R.drawable.question_icon);
		btn.setText("");
		btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		btn.setTextColor(Color.WHITE);

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WacTeaYearActivity.this,
						WebActivity.class);
				intent.putExtra("url", "http://help.school.example:8080/evl_help.htm");
				intent.putExtra("title", getResources().getString(R.string.mykmu_icon_title6));
				
				// Any non-empty value makes WebActivity turn on overview mode and a wide viewport.
				intent.putExtra("fillWidth", "true");

				startActivity(intent);
			}
		});
	}
	
    /**
     * Hides linearLayout2, labels both tabs and starts with the teacher tab highlighted. Each
     * listener gives its own button the red underline and makes the other one transparent.
     */
    private void initTypeBtn(){
    	((LinearLayout)findViewById(R.id.linearLayout2)).setVisibility(View.GONE);
    	
    	btn1 = (Button) findViewById(R.id.btn1);
    	btn1.setText("教師評量");

    	btn2 = (Button) findViewById(R.id.btn2);
    	btn2.setText("課程評量");
    	
    	btn1.setBackgroundResource(R.drawable.evl_baseline_red);
    	// Alpha 00 makes the background fully transparent.
    	btn2.setBackgroundColor(Color.parseColor("#00FFFFFF"));
    	
    	btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	btn1.setBackgroundResource(R.drawable.evl_baseline_red);
		    	btn2.setBackgroundColor(Color.parseColor("#00FFFFFF"));
		    	type="teacher";
			}
		});
    	
    	btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	btn2.setBackgroundResource(R.drawable.evl_baseline_red);
		    	btn1.setBackgroundColor(Color.parseColor("#00FFFFFF"));
		    	type="class";
			}
		});

    }

	/**
	 * Adds display keys to each row in place: title11 copies semName and title12 is blank. The
	 * adapter binds these two keys to the two text views.
	 */
	private void showList() {
		// A null or empty list leaves the ListView unchanged, so a failed load with no cache adds
		// nothing.
		if (serverDataList==null || serverDataList.size() == 0) {
			return;
		} else {
			for (int i=0; i<serverDataList.size(); i++) {
			    HashMap<String, String> map =serverDataList.get(i); 
				map.put("title11", map.get("semName"));
				map.put("title12", "");
			}
			
			adapter = new Evl4TAClassListViewAdapter(
					WacTeaYearActivity.this, 
					serverDataList, 
					R.layout.evl_ta_class_list_item, 
					new String[]{"title11", "title12"}, 
					new int[]{R.id.title11, R.id.title12});
			lv.setAdapter(adapter);
			AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// This returns the row's map, which holds every server field plus the added
					// title keys. Each entry is copied into the intent as a string extra.
					HashMap<String, String> selectItem =(HashMap<String, String>)lv.getItemAtPosition(position);
					
					if(currentIdx==1){
						Intent intent = new Intent(WacTeaYearActivity.this, WacTeaFun2Activity.class);
						for (String key : selectItem.keySet()) {
							intent.putExtra(key, selectItem.get(key));
						}
						startActivity(intent);
					}else if(currentIdx==2){
						Intent intent = new Intent(WacTeaYearActivity.this, WacTeaFun3Activity.class);
						for (String key : selectItem.keySet()) {
							intent.putExtra(key, selectItem.get(key));
						}
						startActivity(intent);
					}else if(currentIdx==3){
						Intent intent = new Intent(WacTeaYearActivity.this, WacTeaFun4Activity.class);
						for (String key : selectItem.keySet()) {
							intent.putExtra(key, selectItem.get(key));
						}
						startActivity(intent);
					}
				}
			}; 
			lv.setOnItemClickListener(listener);
		}
	}
	
	/**
	 * Created on the main thread during field initialisation, so messages sent from doInBackground
	 * are handled on the UI thread, where showList may touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The dialog is closed for every message, before the switch.
			progressDialog.dismiss();
			switch(msg.what) {
				case CLOSE_PROGRESSBAR:
					showList();
					break;
				// Sent from the catch in readServerDataList. Retry shows the dialog and starts a
				// new task; Cancel only closes the alert.
				case 3000 :
					progressDialog.dismiss();
					new AlertDialog.Builder(WacTeaYearActivity.this)
						.setTitle(getStringById(R.string.net_error_title))
						.setMessage(getStringById(R.string.net_error_message))
						.setPositiveButton(getStringById(R.string.net_error_retry),
								new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								progressDialog.show();
								new GetServerData().execute(1000);
							}
						})
						.setNegativeButton(getStringById(R.string.net_error_cancel),
								new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								return;
							}
						})
						.show();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	private class GetServerData extends  AsyncTask <Integer, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	
		@Override
		protected String doInBackground(Integer... postData) {
			serverDataList = readServerDataList();
			// The list is assigned before this send, so handler always sees it. After a failed
			// request the order is 3000 first, then this message, so the alert appears and the
			// cached rows are still listed.
			handler.sendEmptyMessage(CLOSE_PROGRESSBAR);
			return "更新完成";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}
	
	/**
	 * The result starts as the cached rows. It is replaced by the server's list only when the
	 * request succeeds; otherwise the cache is returned.
	 */
	private ArrayList<HashMap<String, String>> readServerDataList() {
		ArrayList<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>>();
		// cached data is returned when offline or when the request fails
		dataList = readSharedPreferencesData();
		if (!isNetworkAlive()) {
			// When offline, the code reports through mainHandler and returns the cached rows
			// without sending a request.
			mainHandler.sendEmptyMessage(2000);
			return dataList;
		}
		try {
			HashMap <String, String> postData = new HashMap<String, String>();
			// The request is posted with an empty body. The same map is passed in, and its
			// "result" entry is read after the call and cached.
			dataList = serverResource.readServerData(url, postData, "post");
			SharedPreferences.Editor sharedHandler = sharedData.edit();
			// Stored under TAG, the key that readSharedPreferencesData reads, so the next offline
			// or failed load shows this data.
			sharedHandler.putString(TAG, postData.get("result"));
			sharedHandler.commit();
		} catch (Exception e) {
			Log.d(TAG, "Error:" + e.toString());
			handler.sendEmptyMessage(3000);
		}
		return dataList;
	}
	
	/**
	 * Expects a JSON object whose "items" array holds flat objects, and reads each value as a
	 * trimmed string. Null entries are skipped. A parse error is logged, and the rows added so far
	 * are returned. Example: {"items":[{"semName":" 1 "},null]} gives one row, semName="1".
	 */
	public ArrayList<HashMap<String, String>> readSharedPreferencesData() {
		String jsonString = sharedData.getString(TAG, "");
		JSONObject jsonObject;
		ArrayList<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>>();
		try {
			// A length of more than 1 skips the empty default, so no cache means an empty list.
			if (jsonString.length() > 1) {
				jsonObject = new JSONObject(jsonString);
				JSONArray jsonArray = jsonObject.getJSONArray("items");
				for (int i=0; i<jsonArray.length(); i++) {
					HashMap<String, String> data = new HashMap<String, String>();
					if (!jsonArray.isNull(i)) {
						JSONObject jsonChildNode = jsonArray.getJSONObject(i);
						Iterator<String> iterator = jsonChildNode.keys();
						while(iterator.hasNext()) {
							String key = (String)iterator.next();
							data.put(key, jsonChildNode.getString(key).trim());
						} 
						dataList.add(data);
					}
				}
			}
		} catch(Exception e) {
			Log.d(TAG, "Error:" + e.toString());
		}
		return dataList;
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		// Runs on every resume, including a return from a detail screen, so the list is reloaded
		// each time.
		progressDialog.show();
		new GetServerData().execute(1000);
		super.onResume();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.evl_class_page;
	}
}
