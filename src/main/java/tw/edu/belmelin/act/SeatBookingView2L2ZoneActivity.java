/*
 * Shows the zones of the location passed in the starting intent, together with a grid of bookable
 * dates, and opens the seat screen for the zone the user taps. The zone list is fetched with the
 * same pattern as the location list: a background task reads the raw rows, handler shows the list
 * on the UI thread, and "resdata" is parsed into rows. initCalendar fills the date grid from today
 * up to the system's booking limit. Tapping a day stores it in yyyymmdd and shows the list only
 * for days within range. A zone tap passes that stored date on as bookdate.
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
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.belmelin.adapter.CalendarAdapter;

public class SeatBookingView2L2ZoneActivity extends BasicActivity{
	private static final String TAG = SeatBookingView2L2ZoneActivity.class.getSimpleName();
	private static final int READ_SERVER_DATA_DONE = 1015;
	private static final int READ_SERVER_DATA_TIMEOUT = 3000;
	private static final int NETWORK_ERROR = 2000;
	private MyApplication globalVariable ;
	private ListView lv;
	private SimpleAdapter lv_adapter;
  
	private Bundle bundle;
	private ArrayList<HashMap<String, String>> serverDataList;//接server回來的清單
	private String url;
	
	/**
	 * todayYyyyMmDd stays fixed at creation, and yyyymmdd is the selected day, which starts as
	 * today. bookDateLimit is compared with both as an eight-digit yyyyMMdd number.
	 */
	private String todayYyyyMmDd;
	private String yyyymmdd;
	private String bookDateLimit;
	
	public GregorianCalendar month, itemmonth;// calendar instances.
	public CalendarAdapter adapter;// adapter instance
	public ArrayList<String> items;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		String functionName = "onCreate";
		Log.d(TAG, functionName + " Start");
		super.onCreate(savedInstanceState);
		// The starting intent must carry extras: locationname gives the title, and locationid
		// filters the zone request.
		bundle = getIntent().getExtras();
		globalVariable = (MyApplication) this.getApplication();
			
		Log.d(TAG, "globalVariable is "+globalVariable);
		setTitle(bundle.getString("locationname"));
		lv=(ListView) findViewById(R.id.listView);
		Date today = new Date();
	    SimpleDateFormat fmtYyyyMmDd = new SimpleDateFormat("yyyyMMdd");
	    todayYyyyMmDd = yyyymmdd = fmtYyyyMmDd.format(today);	    	    
		Log.d(TAG, "globalVariable.systemInfo is "+globalVariable.systemInfo);
		// Must be read before initCalendar, which parses it to bound the date list.
		bookDateLimit = globalVariable.systemInfo.get("bookdatelimit");		
		Log.d(TAG, "bookDateLimit is "+bookDateLimit);	
		initCalendar();

		progressDialog.show();
		new GetServerDataInfo().execute(1000);	
		
		Log.d(TAG, functionName +" end");
	}
	
	/**
	 * Parses the zone JSON array the same way the location screen does: null entries are skipped,
	 * values are trimmed, and any error yields the rows parsed so far.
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
			serverDataList = readServerDataList();				
			// Posted even when the read failed, which is why showList first checks for an empty
			// list.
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
		// The zone rows come from the JSON text in the first raw row's "resdata" field.
		serverDataList=praseData(serverDataList.get(0).get("resdata"));
		lv_adapter = new SimpleAdapter(this, 
				serverDataList, 
				R.layout.seatbooking_view2_list_item,
				new String[] { "zonename"}, 
				new int[] { R.id.title1 });
		lv.setAdapter(lv_adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
			    HashMap<String,String> map = (HashMap<String, String>) lv.getItemAtPosition(arg2);
				
				Intent intent = new Intent(SeatBookingView2L2ZoneActivity.this,SeatBookingView2L3SeatV2Activity.class);
				for( String str:map.keySet()){
					intent.putExtra(str, map.get(str));
				}
				// Passes the day selected in the grid when the zone is tapped, or today if no day
				// has been picked.
				intent.putExtra("bookdate",yyyymmdd);	 	
				intent.putExtra("title",bundle.getString("locationname"));
				Log.d(TAG, "yyyymmdd is "+yyyymmdd);
				startActivity(intent);
			}//end of onItemClick()
		});			
	}	
	
	/**
	 * Mirrors the location request but adds locationid. When the network is down it returns an
	 * empty list, and when the call throws it posts READ_SERVER_DATA_TIMEOUT first.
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
			params.put("sid",globalVariable.sid);
			params.put("locationid", bundle.getString("locationid"));
			params.put("restype","json");
			url ="https://seatbooking.example/booking/APPAPI/GetZoneInfo.aspx"; 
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
			progressDialog.dismiss();
			switch(msg.what){
				case READ_SERVER_DATA_DONE :
					showList();
					break ;
				case READ_SERVER_DATA_TIMEOUT :
					progressDialog.dismiss();
					new AlertDialog.Builder(SeatBookingView2L2ZoneActivity.this)
						.setTitle("目前連線錯誤")
						.setMessage("選擇重新連線或取消連線")
						.setPositiveButton("重新連線",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								progressDialog.show();
								new GetServerDataInfo().execute(1000);	
							}
						})
						.setNegativeButton("取消",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {}
						})
						.show();
					break ;					
			}
			super.handleMessage(msg);
		}//end of handleMessage(Message msg)
	};	
	
	/**
	 * Changes the process-wide default locale before building the month title. The date list holds
	 * today and then each following day, stopping once a day reaches the limit. If the limit is
	 * three days after today, the list holds four days. Because date starts at 0, the loop always
	 * runs at least once, so a limit before today still adds tomorrow.
	 */
	public void initCalendar(){
		Locale.setDefault( Locale.TAIWAN );
		month = (GregorianCalendar) GregorianCalendar.getInstance();
		itemmonth = (GregorianCalendar) month.clone();
		//将当前的日期放入到list中
		Date today = new Date();
	    SimpleDateFormat fmtYyyyMmDdDash = new SimpleDateFormat("yyyy-MM-dd");
	    SimpleDateFormat fmtYyyyMmDd = new SimpleDateFormat("yyyyMMdd");
	    String dateStr = fmtYyyyMmDdDash.format(today);

		Calendar calendar   = Calendar.getInstance(); 
		
		// Calendar months are zero-based, hence the minus one. The time of day stays that of
		// getInstance.
		calendar.set(Integer.parseInt(dateStr.split("-")[0]), Integer.parseInt(dateStr.split("-")[1])-1, Integer.parseInt(dateStr.split("-")[2])); 
		int date=0;
		items = new ArrayList<String>();
		items.add(dateStr);
		// The loop ends only when a day's yyyyMMdd value is at least the limit, so bookDateLimit
		// must parse as an integer.
		while( date < Integer.parseInt(bookDateLimit)){
			calendar.add(Calendar.DATE, 1);
			date = Integer.parseInt(fmtYyyyMmDd.format(calendar.getTime()));
			dateStr = fmtYyyyMmDdDash.format(calendar.getTime());
			items.add(dateStr);
		}
		
		adapter = new CalendarAdapter(this, month);
		
		GridView gridview = (GridView) findViewById(R.id.gridview);
		gridview.setAdapter(adapter);
		adapter.setItems(items);
		
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(android.text.format.DateFormat.format("yyyy MMMM", month));
		
		RelativeLayout previous = (RelativeLayout) findViewById(R.id.previous);
		
		previous.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    setPreviousMonth();
				refreshCalendar();
			}
		});

		RelativeLayout next = (RelativeLayout) findViewById(R.id.next);
		next.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setNextMonth();
				refreshCalendar();
			}
		});
		
		gridview.setOnItemClickListener(new OnItemClickListener() {
	        @Override
			public void onItemClick(@SuppressWarnings("rawtypes") AdapterView parent, View v, int position, long id) {		        
	            ((CalendarAdapter)parent.getAdapter()).setSelected(v);
	            
				// The tapped position indexes the adapter's static dayString list, which holds
				// yyyy-MM-dd strings.
				String selectedGridDate = CalendarAdapter.dayString.get(position);
				// Dropping the dashes yields yyyyMMdd digits, which order numerically the same way
				// the dates do.
				yyyymmdd = selectedGridDate.replaceAll("-", "");
				 
			    Log.d(TAG, "yyyymmdd is "+yyyymmdd+"todayYyyyMmDd is "+todayYyyyMmDd);
			    
				// The limit is read again from systemInfo on each tap rather than taken from
				// bookDateLimit.
				String bookdatelimit = globalVariable.systemInfo.get("bookdatelimit");
				Log.d(TAG, "bookdatelimit is "+bookdatelimit);
			    // The zone list is visible only for today through the limit, both inclusive.
			    // INVISIBLE keeps the list's space in the layout.
			    if(Integer.parseInt(yyyymmdd)<=Integer.parseInt(bookdatelimit)&&
				        	Integer.parseInt(yyyymmdd)>=Integer.parseInt(todayYyyyMmDd)){
					
				    lv.setVisibility(View.VISIBLE);	
				 }else{
					
					lv.setVisibility(View.INVISIBLE);
				 }   
			} 
	    });
	}
	protected void setNextMonth() {
		// In the year's last month it moves to the first month of the next year, on day 1;
		// otherwise it adds one to the month field.
		if (month.get(Calendar.MONTH) == month.getActualMaximum(Calendar.MONTH)) {
			month.set((month.get(Calendar.YEAR) + 1),
					month.getActualMinimum(Calendar.MONTH), 1);
		} else {
			month.set(Calendar.MONTH, month.get(Calendar.MONTH) + 1);
		}

	}

	protected void setPreviousMonth() {
		// In the year's first month it moves to the last month of the previous year, on day 1;
		// otherwise it subtracts one from the month field.
		if (month.get(Calendar.MONTH) == month.getActualMinimum(Calendar.MONTH)) {
			month.set((month.get(Calendar.YEAR) - 1),
					month.getActualMaximum(Calendar.MONTH), 1);
		} else {
			month.set(Calendar.MONTH, month.get(Calendar.MONTH) - 1);
		}

	}

	protected void showToast(String string) {
		Toast.makeText(this, string, Toast.LENGTH_SHORT).show();

	}

	
	/**
	 * Called after each previous or next tap. The adapter was built around the same month object,
	 * so it rebuilds its days for the new month and redraws, and the title is reformatted to
	 * match.
	 */
	public void refreshCalendar() {
		TextView title = (TextView) findViewById(R.id.title);

		adapter.refreshDays();
		adapter.notifyDataSetChanged();
		title.setText(android.text.format.DateFormat.format("yyyy MMMM", month));

	}

	@Override
	protected int getLayoutId() {
	    return R.layout.seatbooking_view2_level2;
	}
}
