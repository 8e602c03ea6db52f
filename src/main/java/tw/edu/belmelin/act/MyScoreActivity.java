/*
 * Loads the list of terms for the user ID held in MyApplication and shows one row per term;
 * tapping a row opens MyScoreDetailActivity with that row's fields as extras. onCreate shows the
 * progress dialog and starts GetServerData. Its background step fills the shared serverDataList
 * field and then posts CLOSE_PROGRESSBAR to handler. handler runs on the main thread, dismisses
 * the dialog, and either builds the list or, for code 3000, offers a retry.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import tw.edu.belmelin.tool.EncodeTool;

public class MyScoreActivity extends BasicActivity {
	private static final String TAG = "MyScoreActivity";
	private String url;

	private ListView lv;
	private MyApplication globalVariable;

	// ListView使用
	private ArrayList<HashMap<String, String>> serverDataList;

	// handler訊息種類定義
	private final int CLOSE_PROGRESSBAR = 10;

	/**
	 * The progress dialog is shown before the task starts so it covers the whole fetch; only
	 * handler dismisses it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate Start");
		super.onCreate(savedInstanceState);
		setTitle(getResources().getString(R.string.mykmu_icon_title1));

		// 取得globalVariable
		globalVariable = (MyApplication) getApplication();

		// 初始化Widget
		lv = (ListView) findViewById(R.id.listView);

		// 取得web server伺服器資源
		url = getResources().getString(R.string.URL_MYSCORE_SEM);

		// 顯示PROGRESS_DIALOG
		progressDialog.show();
		// get Server Data For List
		new GetServerData().execute(1000);
		Log.d(TAG, "onCreate End");
	}

	@Override
	protected int getLayoutId() {
		return R.layout.myscore_page;
	}

	private class GetServerData extends AsyncTask<Integer, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			// This runs on a worker thread and writes the shared serverDataList field.
			// CLOSE_PROGRESSBAR is posted only afterwards, so showList on the main thread reads
			// the finished list. When the request throws, 3000 is queued first, so the error
			// dialog appears and showList then runs on the empty list.
			serverDataList = readServerDataList();
			// progressDialog完成
			handler.sendEmptyMessage(CLOSE_PROGRESSBAR);
			return "更新完成";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * The handler is created while the activity is constructed on the main thread, so it handles
	 * messages there and may touch views; the background task reaches the UI only through it.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			switch (msg.what) {
			case CLOSE_PROGRESSBAR:
				showList();
				break;
			case 3000:
				progressDialog.dismiss();
				new AlertDialog.Builder(MyScoreActivity.this)
						.setTitle(getStringById(R.string.net_error_title))
						.setMessage(
								getStringById(R.string.net_error_message))
						.setPositiveButton(
								getStringById(R.string.net_error_retry),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										progressDialog.show();
										new GetServerData()
												.execute(1000);
									}
								})
						.setNegativeButton(
								getStringById(R.string.net_error_cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
									}
								}).show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void showList() {

		// 變更字串
		for (int i = 0; i < serverDataList.size(); i++) {
			// The row label is built from syear and sem, then replaced with English when isEnglish
			// is set; e.g. syear 105 and sem 1 give "105年度第1學期" or "105 academic year 1 semester
			// ".
			serverDataList.get(i).put(
					"title",
					(String) serverDataList.get(i).get("syear") + "年度第"
							+ (String) serverDataList.get(i).get("sem")
							+ "學期");
			if (isEnglish) {
				serverDataList.get(i).put(
						"title",
						(String) serverDataList.get(i).get("syear")
								+ " academic year "
								+ (String) serverDataList.get(i).get("sem")
								+ " semester ");
			}
		}

		// 設定List adapter
		SimpleAdapter adapter = new SimpleAdapter(this.getApplicationContext(),
				serverDataList, R.layout.myscore_page_list_item, new String[] {
						"title" }, new int[] { R.id.title });

		// 顯示list內容
		lv.setAdapter(adapter);

		// The adapter hands back the same HashMap objects, so the clicked row still carries every
		// server field plus title. All of them go to MyScoreDetailActivity as string extras, and
		// that activity reads title, syear and sem from them.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				@SuppressWarnings("unchecked")
				HashMap<String, String> itemMap = (HashMap<String, String>) lv
						.getItemAtPosition(position);
				Intent mIntent = new Intent(MyScoreActivity.this,
						MyScoreDetailActivity.class);
				for (String key : itemMap.keySet()) {
					mIntent.putExtra(key, itemMap.get(key));
				}
				startActivity(mIntent);
			}

		});
	}

	/**
	 * 取得web server伺服器資源並將內容轉換成HashMap存入<br>
	 * 回傳給serverDataList
	 * 
	 * @return serverDataList
	 */
	private ArrayList<HashMap<String, String>> readServerDataList() {
		// 判斷是否有網路連線
		if (!isNetworkAlive()) {
			// Without a connection no request is made: code 2000 goes to mainHandler and an empty
			// list is returned, so showList shows no rows.
			mainHandler.sendEmptyMessage(2000);
			return new ArrayList<HashMap<String, String>>();
		}
		ArrayList<HashMap<String, String>> serverDataList = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> parameter;
		try {
			// 發送加密後的使用者帳號給伺服器
			parameter = new HashMap<String, String>();
			// The server receives the user ID only in EncodeTool-encrypted form, under the key id.
			parameter.put("id", EncodeTool.encrypt(globalVariable.UserID));

			// 取得web server伺服器資源
			serverDataList = serverResource.readServerData(url, parameter);

		} catch (Exception e) {
			handler.sendEmptyMessage(3000);
		}
		return serverDataList;
	}
}
