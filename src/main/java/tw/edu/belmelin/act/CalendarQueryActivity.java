/*
 * Lists campus calendar events for one of 90 consecutive days or for a search keyword, and shows
 * them in a ListView. onCreate builds a horizontal row of date buttons, starting with today, which
 * also sets queryDate. It then starts a background date query. Tapping a date button, or searching
 * with an empty box, reruns the date query for queryDate. Searching with text runs the keyword
 * query instead. Either background task stores its result in serverDataList and posts message
 * 1015, and the main-thread handler then renders the list through showList. Failures post 3000,
 * which offers a retry.
 */
package tw.edu.belmelin.act;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import tw.edu.belmelin.adapter.CalnedarListViewAdapter;
import tw.edu.belmelin.tool.ImageTool;

public class CalendarQueryActivity extends BasicActivity {
	private final static String TAG = ClassRoomQueryActivity.class.getSimpleName();

	private ListView lv;
	private LinearLayout dateBtnLayout;

	// 設定初始日期按鈕的長、寬
	private int dateCellWidth = 0, dateCellHeight = 0;

	// 查詢時需要輸入的參數值
	private String[] dateKey;
	/**
	 * Sent as the d= parameter of date queries, in yyyy-MM-dd form. It starts as today in
	 * initDateBtn and is replaced on each date-button tap.
	 */
	private String queryDate;

	// 連線用 變數
	private String url;
	/**
	 * Written on the background thread by whichever task ran last, then read on the main thread by
	 * showList once message 1015 arrives.
	 */
	private ArrayList<HashMap<String, String>> serverDataList;

	private EditText editText;
	private InputMethodManager imm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Log.d(TAG, "onCreate Start");
		super.onCreate(savedInstanceState);
		// 標題圖示選擇
		setTitle(getResources().getString(R.string.icon_title_calendar));
		// 連線網址 資源內容
		url = getResources().getString(R.string.URL_CALENDAR);
		// 取得螢幕資訊
		display = getWindowManager().getDefaultDisplay();

		lv = (ListView) findViewById(R.id.listView);
		// Must run before the first query starts, because it is what gives queryDate its initial
		// value of today.
		initDateBtn();
		initSearchText();

		// 開啟 loadingDialog
		progressDialog.show();

		// call asyntask
		new ReadDataFromServer().execute(1000);

		Log.d(TAG, "onCreate End");
	}

	private void initSearchText() {
		editText = (EditText) findViewById(R.id.edit_text);
		imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
				// The search only runs when a KeyEvent comes with the action; with a null event
				// the method returns false and nothing is queried.
				if (event == null) {
					return false;
				}
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
					// Empty text falls back to the date query for the currently selected queryDate
					// rather than sending an empty keyword.
					if (editText.getText().toString().length() == 0) {
						// 這是在沒有檢索字串直接按檢索時之處理。
						new ReadDataFromServer().execute(1000);
						// 關閉軟鍵盤
						imm.hideSoftInputFromWindow(CalendarQueryActivity.this.editText.getWindowToken(), 0);
					} else {
						// 收鍵盤
						imm.hideSoftInputFromWindow(CalendarQueryActivity.this.editText.getWindowToken(), 0);
						// 拿關鍵字檢索
						new GetKeyWordData().execute(1000);
					}
				}
				return false;
			}
		});
	}

	private void initDateBtn() {
		dateBtnLayout = (LinearLayout) findViewById(R.id.linearLayout2);
		// Clearing first keeps the layout holding only date buttons, which setDateBtnColor relies
		// on when it casts every child to Button.
		dateBtnLayout.removeAllViews();

		dateCellWidth = ImageTool.dip2px(this, 50);
		dateCellHeight = ImageTool.dip2px(this, 65);

		Date today = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String d = sdf.format(today);
		int year = Integer.parseInt(d.split("-")[0]);
		// Calendar months are zero-based, so the parsed month number is reduced by one before
		// cal.set.
		int month = Integer.parseInt(d.split("-")[1]) - 1;
		int day = Integer.parseInt(d.split("-")[2]);
		Calendar cal = Calendar.getInstance();
		cal.set(year, month, day);
		int planoSize = 90;
		// Holds 90 yyyy-MM-dd keys, with index 0 being today and index i being today plus i days.
		// Each key is also the tag of its button.
		dateKey = new String[planoSize];
		dateKey[0] = d;
		// Button label has three lines: the day of month taken from the key, then the abbreviated
		// weekday (%ta), then the abbreviated month (%tb). Locale.US is used when currentLocale is
		// "en", and Locale.TAIWAN otherwise.
		dateBtnLayout.addView(getDateBtnView(d, dateKey[0].split("-")[2] + "\n"
				+ String.format((currentLocale.equals("en")) ? Locale.US : Locale.TAIWAN, "%ta", cal.getTime()) + "\n"
				+ String.format((currentLocale.equals("en")) ? Locale.US : Locale.TAIWAN, "%tb", cal.getTime())),
				dateCellWidth, dateCellHeight);

		for (int i = 1; i < dateKey.length; i++) {
			// cal.add rolls across month and year ends, so after a month's last day the next key
			// has day 01 of the following month.
			cal.add(Calendar.DATE, 1);
			dateKey[i] = sdf.format(cal.getTime());
			String mm = String.format((currentLocale.equals("en")) ? Locale.US : Locale.TAIWAN, "%tb", cal.getTime());
			String dd = String.format((currentLocale.equals("en")) ? Locale.US : Locale.TAIWAN, "%ta", cal.getTime());
			dateBtnLayout.addView(getDateBtnView(dateKey[i], dateKey[i].split("-")[2] + "\n" + dd + "\n" + mm),
					dateCellWidth, dateCellHeight);
		}

		queryDate = d;
		setDateBtnColor(dateKey[0]);
	}

	public View getDateBtnView(final String queryTag, String text) {
		Button button = new Button(this);
		// Every button gets the same fixed size, 50 by 65 dp converted to pixels in initDateBtn.
		button.setLayoutParams(new LinearLayout.LayoutParams(dateCellWidth, dateCellHeight));
		button.setTag(queryTag);
		button.setText(text);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		button.setGravity(Gravity.CENTER);

		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each listener captures its own button's date key, so a tap queries exactly that
				// day.
				setDateBtnAction(queryTag);
			}

		});
		return button;
	}

	private void setDateBtnAction(String queryDate) {
		// The date is stored before the task starts, because readServerDataList reads queryDate on
		// the background thread.
		this.queryDate = queryDate;
		setDateBtnColor(queryDate);
		progressDialog.show();
		new ReadDataFromServer().execute(1000);
	}

	private void setDateBtnColor(String queryDate) {

		for (int i = 0; i < dateBtnLayout.getChildCount(); i++) {
			Button button = (Button) dateBtnLayout.getChildAt(i);
			// The button whose tag equals the chosen date gets the blue baseline drawable and red
			// text; all other buttons are reset to white with black text.
			if (queryDate.equals(button.getTag())) {
				button.setBackgroundDrawable((getResources().getDrawable(R.drawable.date_baseline_blue)));
				button.setTextColor(Color.RED);
			} else {
				button.setBackgroundColor(Color.WHITE);
				button.setTextColor(Color.BLACK);
			}
		}
	}

	private void showList() {
		// A null or empty result shows a "no data" dialog and clears the adapter, so the previous
		// day's rows do not stay on screen.
		if (serverDataList == null || serverDataList.size() == 0) {
			Log.d(TAG, "showList No Data");
			new AlertDialog.Builder(CalendarQueryActivity.this).setTitle("查無資料")
					.setNegativeButton("確定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					}).show();
			lv.setAdapter(null);
		} else {
			// Only the "time" and "status" values of each row map to title1 and title2; the other
			// keys are read only in the click dialog.
			CalnedarListViewAdapter adapter = new CalnedarListViewAdapter(getApplicationContext(), serverDataList,// 需要綁定的數據
					R.layout.calendar_result_detail_list_item,
					// 一個定義在XML中的每一行的layout
					new String[] { "time", "status" },
					// 將被添加到Item的mapping的鍵名稱
					new int[] { R.id.title1, R.id.title2, },
					// mapping的鍵ID，資料內容相更動，如更動欄位數目，可在此修正
					getResources(), getPackageName(), 100, 60, 5);

			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
					// The detail dialog takes etitle/einfo when currentLocale is "en", and
					// title/info otherwise.
					HashMap<String, String> item = (HashMap<String, String>) lv.getItemAtPosition(position);
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(CalendarQueryActivity.this);
					alertDialog.setTitle(item.get(currentLocale.equals("en") ? "etitle" : "title"))
							.setMessage(item.get(currentLocale.equals("en") ? "einfo" : "info"))
							.setPositiveButton(currentLocale.equals("en") ? "OK" : "確定",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
										}
									})
							.show();
				}
			});
		}
	}

	// 檢索由網路讀取資料列表
	private ArrayList<HashMap<String, String>> readServerDataList(String mode) {
		// 確認網路連線
		if (!isNetworkAlive()) {
			// When there is no network, message 2000 goes to mainHandler and an empty list is
			// returned, so the caller's 1015 message shows "no data".
			mainHandler.sendEmptyMessage(2000);
			return new ArrayList<HashMap<String, String>>();
		}
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		try {
			if ("keyWord".equals(mode)) {
				url = getResources().getString(R.string.URL_CALENDAR_SEARCH);
				Map<String, String> paramPairs = new HashMap<String, String>();
				// The search URL also overwrites the url field. The keyword is URL-encoded as
				// UTF-8 into the k= parameter, and the request carries no extra parameters.
				String finalUrl = url + "?k=" + URLEncoder.encode(editText.getText().toString(), "utf-8");
				Log.d(TAG, "finalUrl is " + finalUrl);
				list = serverResource.readServerData(finalUrl, paramPairs);
				return list;
			} else {
				url = getResources().getString(R.string.URL_CALENDAR);
				Map<String, String> paramPairs = new HashMap<String, String>();
				// The date query appends queryDate as d= to the calendar URL.
				list = serverResource.readServerData(url + "?d=" + queryDate, paramPairs);
			}
		} catch (Exception e) {
			// If the request fails, list is still the empty list made above, so the later 1015
			// message renders an empty result once this 3000 error dialog is up.
			handler.sendEmptyMessage(3000);
		}
		return list;
	}

	// 開啟執行緒的方法
	private class ReadDataFromServer extends AsyncTask<Integer, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... arg0) {
			// An empty mode string selects the date branch of readServerDataList.
			serverDataList = readServerDataList("");
			handler.sendEmptyMessage(1015);

			return "更新完成";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}

	private class GetKeyWordData extends AsyncTask<Integer, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... arg0) {
			serverDataList = readServerDataList("keyWord");
			handler.sendEmptyMessage(1015);

			return "更新完成";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * This Handler is created while the activity is being constructed, so it runs on the main
	 * thread and can touch views safely for the background tasks.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The loading dialog is dismissed for every message, including when the empty-search
			// path starts a query without showing it.
			progressDialog.dismiss();
			switch (msg.what) {
			case 1015:
				showList();
				break;
			case 3000:
				progressDialog.dismiss();
				new AlertDialog.Builder(CalendarQueryActivity.this).setTitle("目前連線錯誤")
						.setMessage("選擇重新連線或取消連線")
						.setPositiveButton("重新連線", new DialogInterface.OnClickListener() {
							// Retry always reruns the date query for the current queryDate, even
							// if the failed request was a keyword search.
							public void onClick(DialogInterface dialog, int whichButton) {
								progressDialog.show();
								new ReadDataFromServer().execute(1000);
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).show();
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected int getLayoutId() {
		return R.layout.calendar_query_page;
	}

}
