/*
 * Shows a list of safety entries and acts on taps. onCreate starts a getServerData task, which
 * loads the list off the UI thread. The list comes from the copy saved in SharedPreferences and,
 * when the network is up, from the server URL. The task then posts CLOSE_PROGRESSBAR to handler,
 * and handler calls showList on the UI thread. showList binds the entries to the ListView and sets
 * a click listener that takes at most one action per entry: a phone call, a named activity, a raw
 * text file, an image or a map.
 */
package tw.edu.belmelin.act;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.alralia.resource.RawResource;

public class SafetyActivity extends BasicActivity {
	private ProgressBar progressbar;
	private ArrayList<HashMap<String,String>> serverDataList;
	private String url;
	private static final String TAG = "SafetyActivity";
	/**
	 * Matches two or three leading digits, an optional dash, then seven or eight digits; for
	 * example "02-12345678" gives groups "02" and "12345678".
	 */
	private Pattern phonePattern1 = Pattern.compile("(\\d\\d\\d?)-?(\\d?\\d{7})");
	private Pattern phonePattern2 = Pattern.compile("(\\d{9,10})");
	private Matcher matcher;
	private ListView lv;
	/**
	 * Holds the last server response text under key TAG; readServerDataList writes it and
	 * readSharedPreferencesData reads it.
	 */
	private SharedPreferences sharedData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sharedData = getSharedPreferences("Data",Context.MODE_PRIVATE);
		setTitle(getResources().getString(R.string.icon_title_safety));
		progressbar=(ProgressBar)super.findViewById(R.id.progressbar);
		progressbar.setVisibility(ProgressBar.VISIBLE);
		url = getResources().getString(R.string.URL_SECURITY_DATA);
		getServerData d = new getServerData();
		d.execute(1000);
	}
	/**
	 * What code handler checks to know the list is ready; doInBackground sends it.
	 */
	private final int CLOSE_PROGRESSBAR = 10;
	/**
	 * Runs once serverDataList is filled, and must run on the UI thread because it touches the
	 * ListView, which is why handler calls it.
	 */
	private void showList() {
		for(HashMap<String,String> map:serverDataList){
			String tel = map.get("tel");
				// Blanks a tel that is the text "null", so neither the row nor the phone search
				// below sees those four letters.
				if("null".equals(tel)){
					map.put("tel","");
				}
		}
		lv = (ListView) super.findViewById(R.id.listView);
		Context c = this.getApplicationContext();
		int resource = R.layout.safety_list_item;
		ArrayList<HashMap<String,String>> data = serverDataList;

      /*
       * 一個String陣列，表示欲傳入項目的Key
       * 這些mappingkey是用在HashMap內的
       */     
		String[] mappingkey = new String[]{currentLocale.equals("en")?"ename":"name","tel"};
		// Pairs by index with mappingkey: the localized name goes to listTitle and tel goes to the
		// tel view.
		int[] to = {R.id.listTitle,R.id.tel};
		SimpleAdapter adapter =  new SimpleAdapter(c,data,resource,mappingkey,to);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				progressbar.setVisibility(ProgressBar.VISIBLE);
				@SuppressWarnings("unchecked")
				HashMap<String,String> map = (HashMap<String, String>) lv.getItemAtPosition(position);
				Log.d(TAG,"map is :"+map.toString());
				String title = map.get(currentLocale.equals("en")?"ename":"name");
				String searchtel = map.get("tel");
				// Name and tel are joined so that a number written inside the name is also found;
				// for example "Guard room" plus "02-12345678" gives "Guard room02-12345678", and
				// the pattern still finds "02-12345678".
				if(searchtel != null){
					title = title + searchtel;
				}
				matcher = phonePattern1.matcher(title);
				// A match turns the entry into a call offer; otherwise the entry's other keys
				// decide, checked in the order action, file, image, map.
				if(matcher.find()){
					final StringBuffer phoneNumber = new StringBuffer("tel:");

					// Appends the groups without the dash, so "02-12345678" becomes
					// "tel:0212345678".
					for (int i = 1; i <= matcher.groupCount(); i++) {
						phoneNumber.append(matcher.group(i));
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(SafetyActivity.this);
					builder.setIcon(android.R.drawable.ic_menu_call);
					builder.setTitle((CharSequence) (currentLocale.equals("en")?map.get("ename"):map.get("name")));
					String title1 = currentLocale.equals("en")?"Tel:":"播打電話:";
					
					builder.setItems(new String[]{title1+phoneNumber.toString()}, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Log.d(TAG+" phoneNumber",phoneNumber.toString());
							Uri uri = Uri.parse(phoneNumber.toString());
							// ACTION_CALL places the call directly instead of only opening the
							// dialer.
							Intent intent = new Intent(Intent.ACTION_CALL,uri);
							startActivity(intent);
						}
					});
					builder.setNegativeButton(currentLocale.equals("en")?"Cancel":"取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.show();
					progressbar.setVisibility(ProgressBar.GONE);
				}else{
					String file = map.get("file");
					boolean isFileEmpty = isEmpty(file);

					String strImage = map.get("image");
					boolean isImageEmpty = isEmpty(strImage);

					String strClassName = map.get("action");
					// action holds a fully qualified class name that is loaded by reflection; if
					// the class is not found, the exception is printed and the tap does nothing
					// more.
					if (!isEmpty(strClassName)) {
						try {
							progressbar.setVisibility(ProgressBar.VISIBLE);
							Class<?> aClass = Class.forName(strClassName);
							Context context = SafetyActivity.this.getApplicationContext();
							Intent intent = new Intent(context, aClass);
							startActivity(intent);
							progressbar.setVisibility(ProgressBar.GONE);
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
							progressbar.setVisibility(ProgressBar.GONE);
						}
					}
					else if(!isFileEmpty){
						// file names a raw resource read through RawResource; its lines are joined
						// without line breaks and shown as the dialog message.
						InputStream is = RawResource.getInstance().getFileString(file, getResources(), getPackageName());
						InputStreamReader isr = new InputStreamReader(is);
						BufferedReader br = new BufferedReader(isr);
						StringBuffer sb = new StringBuffer();
						String strLine = null;
						try {
							while ((strLine = br.readLine()) != null) {
								sb.append(strLine);
							}
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							try {
								br.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						new AlertDialog.Builder(SafetyActivity.this).setTitle(currentLocale.equals("en")?map.get("ename"):map.get("name")).setMessage(sb).show();
						progressbar.setVisibility(ProgressBar.GONE);
					}
					else{
						// The image name is passed to ZoomImageActivity, with the untranslated
						// name as header.
						if(!isImageEmpty){
							Intent bintent = new Intent();
							bintent.setClass(SafetyActivity.this,ZoomImageActivity.class);
							bintent.putExtra("imgFileName", strImage);
							bintent.putExtra("header", map.get("name"));
							startActivity(bintent);
							progressbar.setVisibility(ProgressBar.GONE);
						}else {
							String vmap = map.get("map");
							progressbar.setVisibility(ProgressBar.GONE);
							// map carries a JSON array of points, passed on as text to
							// SafetyMapV2Activity; if it is blank, the tap ends with no action.
							if(vmap != null && vmap.trim().length() > 0) {
								Intent bintent = new Intent();
								bintent.setClass(SafetyActivity.this,SafetyMapV2Activity.class);
								bintent.putExtra("map", vmap);
								bintent.putExtra("header", map.get("name"));
								startActivity(bintent);
								progressbar.setVisibility(ProgressBar.GONE);
							}		
						} // end of not isImageEmpty
					} // end of not isFileEmpty
				}// end of not matcher.find()
			}
		});
		// Hides the progress bar once the adapter and listener are in place.
		progressbar.setVisibility(ProgressBar.GONE);
	}
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Any other what value only reaches the superclass call.
			if(msg.what == CLOSE_PROGRESSBAR){
				showList();
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Loads the list in doInBackground; showing it is left to handler, not to onPostExecute.
	 */
	private class getServerData extends AsyncTask<Integer, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(Integer... arg0) {
			serverDataList = readServerDataList();
			// Posts a message instead of calling showList directly, because this runs off the UI
			// thread.
			handler.sendEmptyMessage(CLOSE_PROGRESSBAR);
			return "更新完成";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}

	}
	/*
	 *  取得伺服器端資料
	 *  先從SharedPreferences 讀取資料
	 *  有連網時利用url從伺服器上取得資料並存入SharedPreferences
	 */
	private ArrayList<HashMap<String,String>> readServerDataList(){
		ArrayList<HashMap<String,String>> ret = new ArrayList<HashMap<String,String>>();
		// This cached list is what the method returns when offline or when the server request
		// fails.
		ret = readSharedPreferencesData();
		// 檢查是否連網，未連網則回傳SharedPreferences內的資料
		//---------------------------------------------------------------------------
		if(!isNetworkAlive()){
			Message msg = new Message();
			msg.what = 2000;
			// Sends what code 2000 to mainHandler, then returns the cached list.
			mainHandler.sendEmptyMessage(msg.what);
			return ret;
		}
		// 向伺服器取得資料
		try {
			HashMap<String,String> map1 = new HashMap<String,String>();
			// readServerData returns the parsed list and puts the raw response text into map1
			// under "result"; that text is saved so a later offline start can parse it.
			ret = serverResource.readServerData(url, map1);
			SharedPreferences.Editor editor = sharedData.edit();
			
			editor.putString(TAG, map1.get("result"));
			editor.commit();
			
		} catch (Exception ex) {
			// On any failure, sends what code 3000 to handler and returns the cached list.
			handler.sendEmptyMessage(3000);
			return ret;
		}
		
    	return ret;
	}
	/**
	 * 取得SharedPreferences 內的資料
	 * @return serverDataList
	 */
    public ArrayList<HashMap<String,String>> readSharedPreferencesData(){
    	JSONObject JOData;
    	JSONArray JAItems;
		// The empty default stands for nothing saved yet.
		String json = sharedData.getString(TAG,"");
		ArrayList<HashMap<String,String>> ret = new ArrayList<HashMap<String,String>>();
		try {
			// A stored text of one character or less counts as no data and gives an empty list.
			if(json.length()>1){
				JOData = new JSONObject(json);
				// Expects an object whose "items" array holds flat objects, one per list entry.
				JAItems = JOData.getJSONArray("items");
				for (int j = 0; j < JAItems.length(); j++) {
					HashMap<String,String> data = new HashMap<String,String>(); 
					// Null array entries are skipped and do not add an empty map.
					if (!JAItems.isNull(j)) {
						JSONObject jsonObj = JAItems.getJSONObject(j);
						Iterator x = jsonObj.keys();
						while(x.hasNext()){
							String key = (String) x.next();
							String value = jsonObj.getString(key);
							// Each value is read as a string and trimmed before it is stored.
							data.put(key, value.trim());
						}
						ret.add(data);
					}
				}
			}
		} catch (Exception e) {
			// A parse error stops the loop; entries already added are still returned.
			Log.d(TAG,"Error:"+e.toString());
		}		
		return ret;
    }

	@Override
	protected int getLayoutId() {
		return R.layout.safety;
	}
}
