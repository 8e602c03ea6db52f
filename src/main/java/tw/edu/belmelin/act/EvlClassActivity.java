/*
 * Shows the signed-in user's teaching-evaluation course list and sends a tapped row, or a row
 * targeted by a push, to EvlQuestionActivity. Each onResume shows the progress dialog and starts
 * GetServerData. That task loads the cached list in the background, replaces it with server data
 * when the network is up, and posts CLOSE_PROGRESSBAR so that showList builds the adapter on the
 * handler's thread. The two tab buttons switch the shared type field between "teacher" and
 * "class", and both the adapter mode and the click rules read that field. Back runs
 * GetEvlClassCheck, which may show a server message before finishing.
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
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.belmelin.adapter.EvlClassListViewAdapter;
import tw.edu.belmelin.tool.ImageTool;

public class EvlClassActivity extends BasicActivity {
	/**
	 * TAG is also the SharedPreferences key for the cached JSON, so renaming the class changes the
	 * key and the old cache is no longer read.
	 */
	private final String TAG = EvlClassActivity.class.getSimpleName(); //設定LOG TAG
	/**
	 * Message code that handleMessage turns into a showList call; 3000 is the network-error code
	 * handled in the same switch.
	 */
	private final int     CLOSE_PROGRESSBAR = 10;                      //設定CODE
	private ListView      lv;
	private EvlClassListViewAdapter adapter;
	private Button btn1;
	private Button btn2;
	private SharedPreferences sharedData;                              //自存資料
	/**
	 * Written by the background task and read by showList on the handler thread; it stays null
	 * until the first load finishes, and showList guards against that.
	 */
	private ArrayList<HashMap<String, String>> serverDataList = null;  //需要抓取 網路資料
	private String             url;
	/**
	 * Read by the click listener and by showList to set the adapter mode; initTypeBtn replaces
	 * this default with "class" during onCreate.
	 */
	private String             type = "teacher";         //default type
	/**
	 * Set only from the launching extras; it is cleared after the push-targeted questionnaire
	 * opens, so later refreshes from onResume do not open it again.
	 */
	private boolean            isGCMEvent = false;
	/**
	 * Limits the push-log upload to once per activity instance, because showList runs on every
	 * refresh.
	 */
	private boolean            isPushLogUploaded = false;
	private MyApplication      globalVariable;
	/**
	 * The launching extras, possibly null; showList and UploadPushLog read seqno, teafno, year and
	 * sem from them.
	 */
	private Bundle             bundle;
	protected  boolean         isEnglish = false;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		Log.d(TAG, "onCreate Start");
		super.onCreate(savedInstanceState);
		sharedData = getSharedPreferences("Data", MODE_PRIVATE);
		//取得元件物件
		lv = ( ListView ) findViewById( R.id.listView );
		url = getResources().getString( R.string.URL_EVL_CLASS );
		bundle =  this.getIntent().getExtras();//用來接收推播過來的資料
		if (bundle != null) {
			isGCMEvent = bundle.getBoolean("isGCMEvent", false);
		}
		globalVariable = (MyApplication) getApplication();
		// isEnglish must be set before initTypeBtn because the tab labels are chosen from it.
		isEnglish = currentLocale.equals("en");
		initTypeBtn();
		//功能說明按鈕
		initBtnFunction();
		//set title
		setTitle(getResources().getString(R.string.mykmu_icon_title6));
		Log.d(TAG, "onCreate End");
	}

	private void initBtnFunction(){
		Button btFunction = (Button)findViewById(R.id.btFunction);
		// A 35dp square help button with a 5dp top margin, converted to pixels for the screen
		// density.
		LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(ImageTool.dip2px(this, 35), ImageTool.dip2px(this, 35));
		layoutParam.topMargin = ImageTool.dip2px(this, 5);
		btFunction.setLayoutParams(layoutParam);
		btFunction.setVisibility( View.VISIBLE );
		btFunction.setBackgroundResource(R.drawable.question_icon);
		btFunction.setText("");
		btFunction.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		btFunction.setTextColor(Color.WHITE);

		// Opens WebActivity on the evaluation help page, passing the screen title and a fillWidth
		// flag.
		btFunction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//開啟教學評量說明頁
				Intent intent = new Intent(EvlClassActivity.this, WebActivity.class );
				intent.putExtra("url", "http://help.campus.example:8080/evl_help.htm");
				intent.putExtra("title", EvlClassActivity.this.getResources().getString(R.string.mykmu_icon_title6));
				intent.putExtra("fillWidth", "true");
				EvlClassActivity.this.startActivity( intent );
			}
		});
	}

	/**初始化type按鈕的事件*/
	private void initTypeBtn(){
		btn1 = (Button) findViewById(R.id.btn1);
		btn1.setText(isEnglish? "Instructor": "教師");
		btn2 = (Button) findViewById(R.id.btn2);
		btn2.setText(isEnglish? "Course": "課程");
		btn1.setBackgroundResource(R.drawable.evl_baseline_red);
		// A fully transparent background marks the unselected tab.
		btn2.setBackgroundColor(Color.parseColor("#00FFFFFF"));

		btn1.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				btn1.setBackgroundResource(R.drawable.evl_baseline_red);
				btn2.setBackgroundColor(Color.parseColor("#00FFFFFF"));
				type = "teacher";
				// adapter is null until the first showList, so early clicks only change type and
				// the highlight; showList later applies the mode from type.
				if (adapter != null) {
					adapter.setClass(false);
					adapter.notifyDataSetChanged();
				}
			}
		});

		btn2.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				btn2.setBackgroundResource(R.drawable.evl_baseline_red);
				btn1.setBackgroundColor(Color.parseColor("#00FFFFFF"));
				type = "class";
				if (adapter != null) {
					adapter.setClass(true);
					adapter.notifyDataSetChanged();
				}
			}
		});

		// Selects the course tab by default, so type is "class" before any data loads.
		btn2.performClick();// 預設點選課程
	}


	@Override
	protected int getLayoutId(){
		return R.layout.evl_class_page;
	}

	//Handler消息處理=====================================================================================
	private Handler handler = new Handler() {
		@Override
		public void handleMessage( Message msg ) {
			//隱藏進度條
			progressDialog.dismiss();
			switch ( msg.what ) {
				case CLOSE_PROGRESSBAR:
					//顯示ListView
					showList();
					break;
				// Network-error code sent by readServerDataList. Retry shows the spinner again and
				// starts a new GetServerData; Cancel leaves the current list as it is.
				case 3000:
					progressDialog.dismiss();
					new AlertDialog.Builder( EvlClassActivity.this )
							.setTitle( getStringById( R.string.net_error_title ) )
							.setMessage( getStringById( R.string.net_error_message ) )
							.setPositiveButton( getStringById( R.string.net_error_retry ), new DialogInterface.OnClickListener() {
								public void onClick( DialogInterface dialog, int whichButton ) {
									progressDialog.show();
									GetServerData serverDataTask = new GetServerData();
									serverDataTask.execute( 1000 );
								}
							} )
							.setNegativeButton( getStringById( R.string.net_error_cancel ), new DialogInterface.OnClickListener() {
								public void onClick( DialogInterface dialog, int whichButton ) {
								}
							} )
							.show();
					break;
			}
			super.handleMessage(msg);
		}
	};

	private class GetServerData extends AsyncTask< Integer, Integer, String > {

		//執行「背景作業」之前,會呼叫onPreExecute()方法
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		//執行「背景作業」
		@Override
		protected String doInBackground( Integer... params ) {
			// Runs off the UI thread; the handler message is what moves display work back, since
			// onPostExecute does nothing further here.
			serverDataList = readServerDataList();
			handler.sendEmptyMessage(CLOSE_PROGRESSBAR);
			return "更新完成";
		}
		//執行「背景作業」之後,會呼叫onPostExecute()方法
		@Override
		protected void onPostExecute( String result ) {
			super.onPostExecute( result );
		}
	}

	/**更新ListView的內容*/
	private void showList() {
		// Nothing is displayed when neither the cache nor the server returned rows, and any
		// earlier adapter stays in place.
		if( serverDataList==null || serverDataList.size()==0 ) {
			return;
		}
		// Adds two display keys to each row. title11 joins the kind name and the course name.
		// title12 joins smName and norYnName with a status line: when cntY and cntN are both "0"
		// it uses the not-yet-filled text, otherwise it reports cntN, so cntY "2" and cntN "1"
		// reports one form left. English key variants are used when isEnglish is set.
		for(int i=0; i<serverDataList.size(); i++) {
			HashMap<String, String> mapx = serverDataList.get(i);
			String title11 = mapx.get(isEnglish? "eclassKindName":"classKindName")+" "+mapx.get(isEnglish? "englishco":"chineseCo");
			mapx.put("title11", title11);
			if( "0".equals( mapx.get("cntY") ) && "0".equals( mapx.get("cntN") )) {
				mapx.put("title12", mapx.get(isEnglish? "esmName":"smName")+" "+mapx.get(isEnglish? "enorYnName":"norYnName")+"\n教學評量還未填寫" );
			} else {
				mapx.put("title12", mapx.get(isEnglish? "esmName":"smName")+" "+mapx.get(isEnglish? "enorYnName":"norYnName")+"\n教學評量尚有"+mapx.get("cntN")+"份還未填寫" );
			}
		}
		adapter = new EvlClassListViewAdapter(this,
				serverDataList,
				R.layout.evl_class_list_item_v2,
				new String[] {"title11","title12"},
				new int[] {R.id.title11, R.id.title12} );

		lv.setAdapter( adapter );
		// A new adapter starts without the tab's mode, so the mode is set here from type; any
		// value other than "teacher" means course mode.
		adapter.setClass(!"teacher".equals(type));
		adapter.notifyDataSetChanged();
		lv.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			public void onItemClick( AdapterView< ? > parent, View view, int position, long id ) {
				HashMap< String, String > Item = ( HashMap< String, String > ) lv.getItemAtPosition( position );//轉為map
				//屬於其他評量的課程，只給予提示訊息
				if("Y".equals(Item.get("netVtlt"))) {
					Toast toast = Toast.makeText(EvlClassActivity.this, (isEnglish? "It's the other questionnaire":"本課程為其他評量"), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					return;
				}
				// The course tab blocks rows with qfcFilled "Y". The teacher tab blocks rows where
				// cntY is non-zero and cntN is "0": cntY "3" with cntN "0" stays, while cntY "0"
				// with cntN "0" opens.
				if ("class".equals(type)) {
					if("Y".equals(Item.get("qfcFilled"))) return;
				} else {
					if (!"0".equals(Item.get("cntY")) && "0".equals(Item.get("cntN"))) return;
				}
				Intent intent = new Intent(EvlClassActivity.this, EvlQuestionActivity.class);
				// Every row field is passed as an extra, along with the current type, so
				// EvlQuestionActivity receives the full row.
				Set< String > set = Item.keySet();
				for (String key:set) {
					intent.putExtra(key, Item.get(key));
				}
				intent.putExtra("type",type);
				startActivity(intent);
			}
		});
		if (bundle != null) {
			Log.d(TAG, "bundle seqno is " + bundle.getString("seqno"));
			Log.d(TAG, "bundle teafno is " + bundle.getString("teafno"));
		}
		// The push log is uploaded once while the intent carries a seqno, even if no
		// row matches.
		if (bundle != null && bundle.getString("seqno") != null) {
			//上傳開啟App LOG
			if (!isPushLogUploaded) {
				isPushLogUploaded = true;
				UploadPushLog uploadData = new UploadPushLog();
				uploadData.execute("");
			}
			//開啟問卷
			Intent intent = new Intent(EvlClassActivity.this, EvlQuestionActivity.class);
			// The questionnaire opens only for the first row whose seqno equals the pushed seqno,
			// and only while isGCMEvent is set. teafno comes from the push extras: an empty teafno
			// selects "class", and any other value, null included, selects "teacher".
			for (HashMap<String, String> item : serverDataList) {
				if (bundle.getString("seqno").equals(item.get("seqno"))) {
					if(isGCMEvent) {
						Set <String> set = item.keySet();
						for (String key : set) {
							intent.putExtra(key, item.get(key));
						}
						intent.putExtra("teafno", bundle.getString("teafno"));
						intent.putExtra("type", "".equals(bundle.getString("teafno")) ? "class" : "teacher");
						startActivity(intent);
						isGCMEvent = false;
						return;
					}
				}
			}
		}
	}
	private ArrayList<HashMap<String, String>> readServerDataList() {
		ArrayList< HashMap< String, String > > serverDataList = new ArrayList< HashMap< String, String > >();
		//從暫存讀取
		serverDataList = readSharedPreferencesData();
		if ( isNetworkAlive() == false ) {
			// When offline, no fetch is attempted; code 2000 goes to mainHandler and the cached
			// list is returned.
			EvlClassActivity.this.mainHandler.sendEmptyMessage( 2000 );
		} else {
			try {
				//取得伺服器資料
				HashMap< String, String > map = new HashMap< String, String >();
				map.put("os", "android");
				map.put("version", globalVariable.getVersionName(EvlClassActivity.this));
				// The request URL is the configured base plus "/" plus the user ID, posted with os
				// and version fields.
				serverDataList = serverResource.readServerData(url+"/"+globalVariable.UserID, map, "post");
				//存入暫存資料
				SharedPreferences.Editor editor = sharedData.edit();
				// Stores the request map's "result" entry under TAG after the call;
				// readSharedPreferencesData reads it back on the next load.
				editor.putString(TAG, map.get("result"));
				editor.commit();
			} catch ( Exception e ) {
				Log.d( TAG, "Error:" + e.toString() );
				// A failure keeps the cached list and triggers the retry dialog through code 3000.
				handler.sendEmptyMessage(3000);
			}
		}
		return serverDataList;
	}
	//解析JSON
	public ArrayList< HashMap< String, String > > readSharedPreferencesData() {
		// Expects a JSON object whose "items" array holds flat objects; each value is stored as a
		// trimmed string, and null array entries are skipped. An empty or one-character string
		// gives an empty list, and a parse error returns the rows read before it.
		String strData = sharedData.getString( TAG, "" );
		ArrayList< HashMap< String, String > > list = new ArrayList< HashMap< String, String > >();
		try {
			if ( strData.length()>1 ) {
				JSONObject jsonObject = new JSONObject( strData );
				JSONArray  jsonArray = jsonObject.getJSONArray( "items" );
				for ( int i=0; i<jsonArray.length(); i++ ) {
					HashMap< String, String > map = new HashMap< String, String >();
					if (!jsonArray.isNull(i)) {
						JSONObject subJsonObject = jsonArray.getJSONObject( i );
						Iterator<String> iterator = subJsonObject.keys();
						while( iterator.hasNext() ){
							String key = iterator.next();
							map.put( key, subJsonObject.getString( key ).trim() );
						}
						list.add( map );
					}
				}
			}
		} catch ( Exception e ){
			Log.d( TAG, "Error:" + e.toString() );
		}

		return list;
	}
	@Override
	public void onBackPressed() {
		// Does not call super. GetEvlClassCheck finishes the activity once its request completes,
		// so Back closes the screen only after the check returns.
		GetEvlClassCheck getEvlClassCheck = new GetEvlClassCheck();
		getEvlClassCheck.execute("");
	}
	//主動更新資料
	@Override
	protected void onResume(){
		// Runs on every return to the screen, including after EvlQuestionActivity, so the fill
		// counts are reloaded each time.
		Log.d(TAG, "onResume");
		progressDialog.show();//顯示進度ProgressBar
		GetServerData serverDataTask = new GetServerData();// 實例化非同步類別來取得伺服器資料
		serverDataTask.execute( 1000 );//執行GetServerData()
		super.onResume();
	}

	/**UploadPushLog*/
	private class UploadPushLog extends AsyncTask< String, Integer, String > {
		private String result            = "";
		private String resultString      = "";
		private String returnCode        = "";        //取得JSON回傳的資料
		private String url               = getResources().getString( R.string.URL_EVL_PUSHLOG );

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			//顯示進度ProgressBar
			progressDialog.show();
		}
		@Override
		protected String doInBackground( String... params ) {
			try {
				// Reports the push open using year, sem, seqno and teafno from the launching
				// extras plus the user ID. The response must parse as JSON with a "result" key;
				// otherwise result becomes "false" and the exception is logged.
				HashMap< String, String> map = new HashMap< String, String>();
				map.put("year", bundle.getString("year"));
				map.put("sem", bundle.getString("sem"));
				map.put("stuno", globalVariable.UserID);
				map.put("seqno", bundle.getString("seqno"));
				map.put("teafno", bundle.getString("teafno"));
				map.put("os", "android");
				map.put("version", globalVariable.getVersionName(EvlClassActivity.this));
				Log.d(TAG,"map:"+map.toString());
				Log.d(TAG,"url:"+url);
				resultString = serverResource.getWebServiceDataUsingPost( url, map );

				JSONObject jsonObj         = new JSONObject( resultString );
				returnCode = jsonObj.getString( "result" );
				result = "true";
			} catch(Exception e) {
				result = "false";
				Log.d(TAG,"Exception:"+e.toString());
			}
			return "更新完成";
		}
		@Override
		protected void onPostExecute( String results ) {
			super.onPostExecute( results );
			// Closes the dialog opened in onPreExecute whether or not the upload succeeded.
			progressDialog.dismiss();
		}
	}

	/**GetEvlClassCheck*/
	private class GetEvlClassCheck extends AsyncTask< String, Integer, String > {
		private String result            = "";
		private String resultString      = "";
		private String returnCode        = "";        //取得JSON回傳的資料
		private String url               = getResources().getString( R.string.URL_EVL_CLASS_CHECK );
		private HashMap< String, String > resultMap = new HashMap<>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Each run starts with an empty map, so only this response decides whether a message
			// is shown.
			resultMap = new HashMap<>();
		}
		@Override
		protected String doInBackground( String... params ) {
			try {
				HashMap< String, String> map = new HashMap< String, String>();
				Log.d(TAG,"map is :"+map.toString());
				// Posts an empty form to the check URL plus the user ID. The response needs a
				// "result" key before its "items" object is read, so a reply missing either one
				// leaves resultMap empty.
				resultString = serverResource.getWebServiceDataUsingPost(url+"/"+globalVariable.UserID, map);
				JSONObject jsonObj         = new JSONObject( resultString );
				returnCode = jsonObj.getString( "result" );
				jsonObj     = new JSONObject(resultString);
				JSONObject subJsonObj = jsonObj.getJSONObject("items");
				Iterator<String> iterator = subJsonObj.keys();
				while( iterator.hasNext() ){
					String key = iterator.next();
					resultMap.put( key, subJsonObj.getString( key ).trim() );
				}
				result = "true";
			} catch(Exception e) {
				result = "false";
				Log.d(TAG,"Exception:"+e.toString());
			}
			return "更新完成";
		}
		@Override
		protected void onPostExecute( String results ) {
			super.onPostExecute( results );
			if (resultMap.size() > 0) {
				// Any entry in resultMap triggers the toast, using msg-en or msg depending on
				// language; both branches finish, so Back always closes the screen once the check
				// returns.
				String showMsg = isEnglish? resultMap.get("msg-en"):resultMap.get("msg");
				Toast toast = Toast.makeText(getApplicationContext(), showMsg, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				finish();
			} else {
				finish();
			}
		}
	}
}
