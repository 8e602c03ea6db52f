/*
 * Fetches and lists the courses of one term, with each course's score or state, category and
 * credits. The year, semester and title come from the extras MyScoreActivity puts in the Intent.
 * GetServerData fetches rows into serverDataList in the background and leaves the reply's result
 * text in resultString. onPostExecute, on the main thread, checks that text and either shows the
 * server's reason or posts CLOSE_PROGRESSBAR so handler builds the list.
 */
package tw.edu.belmelin.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import tw.edu.belmelin.tool.EncodeTool;

public class MyScoreDetailActivity extends BasicActivity {
	private static final String TAG = "MyScoreDetailActivity";
	private String url;

	private ListView lv;
	private Bundle bundle;
	private MyApplication globalVariable;

	// ListView使用
	private ArrayList<HashMap<String, String>> serverDataList;

	// handler訊息種類定義
	private final int CLOSE_PROGRESSBAR = 10;

	// 相關請求結果內容
	private String resultString = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate Start");
		super.onCreate(savedInstanceState);
		// The extras must be present: bundle is used here for the title and again by
		// readServerDataList for syear and sem, which MyScoreActivity copies from the tapped row.
		bundle = getIntent().getExtras();
		setTitle(bundle.getString("title"));

		// 取得globalVariable
		globalVariable = (MyApplication) getApplication();

		// 初始化Widget
		lv = (ListView) findViewById(R.id.listView);

		// 取得web server伺服器資源
		url = getResources().getString(R.string.URL_MYSCORE_HIS);

		// 顯示PROGRESS_DIALOG
		progressDialog.show();
		// get Server Data For List
		new GetServerData().execute(1000);
		Log.d(TAG, "onCreate End");
	}

	@Override
	protected int getLayoutId() {
		return R.layout.myscore_detail;
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			switch (msg.what) {
			case CLOSE_PROGRESSBAR:
				showList();
				break;
			// readServerDataList posts 3000 when the request throws, and onPostExecute when the reply
			// cannot be read. Retry shows the dialog again
			// and starts a fresh task, because a task runs only once.
			case 3000:
				progressDialog.dismiss();
				new AlertDialog.Builder(MyScoreDetailActivity.this)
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

	private class GetServerData extends AsyncTask<Integer, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			// Unlike the term list, no message is posted here; onPostExecute decides whether to
			// show the list after reading resultString.
			serverDataList = readServerDataList();
			return "更新完成";
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			super.onPostExecute(result);

			// If the text is not JSON or lacks the result key, the network error dialog with a
			// retry is shown.
			try {
				JSONObject jObject = new JSONObject(resultString);
				// Only the exact text "false" counts as failure; any other value, such as "true"
				// or "1", leads to CLOSE_PROGRESSBAR.
				boolean rtnResult = !"false".equals(jObject.getString("result"));
				// The reason is read before the branch; a missing reason key gives an empty text.
				String rtnReason = jObject.optString((isEnglish) ? "ereason"
						: "reason").toString();
				if (rtnResult == false) {
					// The server's reason is shown instead of the list, and showList is not run.
					new AlertDialog.Builder(MyScoreDetailActivity.this)
							.setMessage(rtnReason)
							.setPositiveButton(
									getStringById(R.string.system_msg_OK),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {
										}
									}).show();
				} else {
					// progressDialog完成
					handler.sendEmptyMessage(CLOSE_PROGRESSBAR);
				}
			} catch (Exception e) {
				Log.e(TAG, "reply could not be read", e);
				// A failed request has already posted 2000 or 3000 and left resultString empty.
				if (!"".equals(resultString)) {
					handler.sendEmptyMessage(3000);
				}
			}

		}
	}

	private void showList() {

		// 變更字串
		for (int i = 0; i < serverDataList.size(); i++) {
			HashMap<String, String> data = serverDataList.get(i);
			// A statecod containing 未 means the state text is shown in place of a score, taken
			// from estatecod when isEnglish is set; otherwise score is shown. E.g. a statecod
			// without 未 and a score of 85 give "成績:85", or "Score:85" in English.
			String score = ((String) data.get("statecod")).contains("未") ? isEnglish ? (String) data
					.get("estatecod") : (String) data.get("statecod")
					: (String) data.get("score");

			// 放入英文內容
			if (isEnglish) {
				// English rows read englishco, esm and ecsk, while Chinese rows read chineseco, sm
				// and csk; credit is used by both.
				serverDataList.get(i).put(
						"title1",
						"Subject:" + (String) data.get("englishco") + "\nScore:"
								+ score);
				serverDataList.get(i).put(
						"title2",
						"Category:" + (String) data.get("esm") + " "
								+ (String) data.get("ecsk") + "\nCredit:"
								+ (String) data.get("credit"));
			} else {
				// 放入中文內容
				serverDataList.get(i).put("title1",
						"課程名稱:" + (String) data.get("chineseco") + "\n成績:" + score);
				serverDataList.get(i).put(
						"title2",
						"課程類別:" + (String) data.get("sm") + " "
								+ (String) data.get("csk") + "\n學分數:"
								+ (String) data.get("credit"));
			}

		}

		// 設定List adapter
		SimpleAdapter adapter = new SimpleAdapter(this.getApplicationContext(),
				serverDataList, R.layout.myscore_detail_list_item, new String[] {
						"title1", "title2" }, new int[] { R.id.title,
						R.id.unit });

		// 顯示list內容
		lv.setAdapter(adapter);
	}

	/**
	 * 取得web server伺服器資源並將內容轉換成HashMap存入<br>
	 * 回傳給serverDataList
	 * 
	 * @return serverDataList
	 */
	private ArrayList<HashMap<String, String>> readServerDataList() {
		// resultString is cleared first, so a run that returns early or throws leaves it empty,
		// and onPostExecute's error path treats that as already reported.
		resultString = "";
		// 判斷是否有網路連線
		if (!isNetworkAlive()) {
			mainHandler.sendEmptyMessage(2000);
			return new ArrayList<HashMap<String, String>>();
		}

		ArrayList<HashMap<String, String>> serverDataList = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> parameter;
		try {
			// 發送加密後的使用者帳號及學年、學期給伺服器
			parameter = new HashMap<String, String>();
			parameter.put("id", EncodeTool.encrypt(globalVariable.UserID));
			// year and sem are filled from the extras named syear and sem.
			parameter.put("year", bundle.getString("syear"));
			parameter.put("sem", bundle.getString("sem"));

			// 取得web server伺服器資源
			serverDataList = serverResource.readServerData(url, parameter);

			// The result entry is read back from the parameter map after readServerData returns,
			// not from the returned rows.
			resultString = parameter.get("result");
		} catch (Exception e) {
			handler.sendEmptyMessage(3000);
		}
		return serverDataList;
	}
}
