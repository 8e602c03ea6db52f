/*
 * Shows a list of bus routes fetched from the URL_ACTIVE_BUS address. onCreate shows the loading
 * dialog and starts a getServerData task. Its background step fills serverDataList and posts
 * CLOSE_PROGRESSBAR, and the handler then dismisses the dialog and builds the list. A read
 * exception posts 3000 instead, which offers a retry with a fresh task. Tapping a row either opens
 * the row's url in a viewer or passes the row's fields and the whole list to BusInfoListActivity.
 */
package tw.edu.belmelin.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class BusActivity extends BasicActivity {

	private ListView lv;
    private SimpleAdapter adapter;
	private String url;
	private ArrayList<HashMap<String, String>> serverDataList;

	private final int CLOSE_PROGRESSBAR = 10;
	private static final String TAG = BusActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate Start");
		super.onCreate(savedInstanceState);
		 setTitle(getResources().getString(R.string.traffic_icon_title2));
		display = getWindowManager().getDefaultDisplay();
		lv = (ListView) findViewById(R.id.listView);
		url = getResources().getString(R.string.URL_ACTIVE_BUS);
		// The dialog is dismissed by the handler when any message arrives.
		progressDialog.show();
		new getServerData().execute(1000);
		Log.d(TAG, "onCreate End");

	}

	/**
	 * Only entries whose goBack is "bk" are shown, and each gets a combined title key; nickname
	 * "A" with fromTo "B" gives "A B". With the English locale the rows bind enickname and efromTo
	 * instead.
	 */
	private void showList() {
		ArrayList<HashMap<String, String>> busDataList = new ArrayList<HashMap<String, String>>();
		for (HashMap<String, String> hashMap : serverDataList) {
			if (hashMap.get("goBack").equals("bk")) {
				hashMap.put("title",
						hashMap.get("nickname") + " " + hashMap.get("fromTo"));
				busDataList.add(hashMap);
			}
		}

		adapter = new SimpleAdapter(
				getApplicationContext(),
				busDataList,
				R.layout.bus_page_list_item,
				new String[] {  
						currentLocale.equals("en") ? "enickname" : "nickname",
						currentLocale.equals("en") ? "efromTo" : "fromTo" },
				new int[] { R.id.title, R.id.unit });
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The clicked item is the same HashMap that showList put into busDataList.
				HashMap<String, String> listItemDataMap = (HashMap<String, String>) lv
						.getItemAtPosition(position);
				if (listItemDataMap.containsKey("url")
						&& !"".equals(listItemDataMap.get("url"))) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(listItemDataMap.get("url")));
					startActivity(intent);
				} else {
					Intent intent = new Intent(BusActivity.this,
							BusInfoListActivity.class);
					// Each field of the row becomes a string extra, and the full server list is
					// passed as well so the next screen can look up related entries.
					for (String key : listItemDataMap.keySet()) {
						intent.putExtra(key, listItemDataMap.get(key));
					}
					intent.putExtra("serverDataList",
							serverDataList);
					startActivity(intent);
				}

			}
		});
	}

	/**
	 * Without a network it posts 2000 for the settings prompt and returns an empty list. When the
	 * read throws, it posts 3000 and returns the empty list created before the call. In both cases
	 * showList builds an empty list.
	 */
	private ArrayList<HashMap<String, String>> readServerDataList() {
		if (!isNetworkAlive()) {
			mainHandler.sendEmptyMessage(2000);
			return new ArrayList<HashMap<String, String>>();
		} else {
			ArrayList<HashMap<String, String>> serverDataList = new ArrayList<HashMap<String, String>>();
			try {
				HashMap<String, String> postData = new HashMap<String, String>();
				serverDataList = serverResource.readServerData(url, postData);
			} catch (Exception e) {
				Log.d(TAG, "Exception:" + e.toString());
				handler.sendEmptyMessage(3000);
			}
			return serverDataList;
		}

	}

    /**
     * Created during field initialisation on the UI thread, so showList and the dialogs run there.
     * The dismiss at the top covers both message codes.
     */
    private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			switch (msg.what) {
			case CLOSE_PROGRESSBAR:
				showList();
				break;

			case 3000:
				new AlertDialog.Builder(BusActivity.this).setTitle("目前連線錯誤")
						.setMessage("選擇重新連線或取消連線")
						.setPositiveButton("重新連線", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// AsyncTask instances can run only once, so a retry starts
										// a new task.
										new getServerData().execute(1000);
									}
								})
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
				break;
			}
			super.handleMessage(msg);
		}
	};

	private class getServerData extends AsyncTask<Integer, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(Integer... params) {
			serverDataList = readServerDataList();	
			handler.sendEmptyMessage(CLOSE_PROGRESSBAR);
			return "更新完成";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

		}
	}

	@Override
	protected int getLayoutId() {		
		return R.layout.bus_page;
	}
}
