/*
 * Lets the user pick a room category, a room and a day, then lists that room's usage hour by hour
 * for that day. On start, ReadDataFromServer loads the room list in the background and posts 1015
 * to the main-thread handler, which builds one button per distinct category, a row of date buttons
 * and a spinner of the first category's rooms. Choosing a category refills the spinner. Choosing a
 * room or a date stores queryPlano or queryDate, and once both are set GetRoomData fetches usage
 * for that pair and fills the list with 14 hourly rows. Load failures post 3000, which brings up a
 * retry dialog.
 */
package tw.edu.belmelin.act;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import tw.edu.belmelin.adapter.ClassListViewAdapter;
import tw.edu.belmelin.tool.ImageTool;

public class ClassRoomQueryNewActivity extends BasicActivity {
    private static final String TAG = ClassRoomQueryNewActivity.class.getSimpleName();
    private String url;


    // layout cells
    private LinearLayout dateBtnLayout;
    private LinearLayout typeBtnLayout;

    // cell attr
    private int cellWidth = 0;
    /**
     * Date buttons are 50dp by 65dp, converted to pixels in initDateBtn before any button is
     * built.
     */
    private int dateCellWidth = 0;
    private int dateCellHeight = 0;

    // choose data
    private String queryType = "1";
    private int queryTypeIndex = 0;
    /**
     * Null until a date button is tapped, and the room query waits until this and queryPlano are
     * both set.
     */
    private String queryDate;
    /**
     * Holds the "no" of the room the spinner reports as selected, taken from planoValue.
     */
    private String queryPlano;

    /**
     * planoKey holds the spinner labels and planoValue the room numbers at the same index, so a
     * spinner position maps straight to a room number.
     */
    private String[] planoKey;
    /**
     * 90 "yyyy-MM-dd" strings; index 0 is today and index i is i days later.
     */
    private String[] dateKey;
    private String[] planoValue;

    // lisViewLayout
    private Spinner planoSpinner;

    // listview
    private ListView lv;

    // server data
    private ArrayList<HashMap<String, String>> serverDataList;
    /**
     * Reset to an empty list by GetRoomData before each fetch, so a failed fetch leaves it empty
     * and showRoomList shows the no-data dialog.
     */
    private ArrayList<HashMap<String, String>> roomDataList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate Start");
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.mykmu_icon_title3));

        url = this.getResources().getString(R.string.URL_CLASSROOM_LIST);
        // getting screen dimensions
        display = getWindowManager().getDefaultDisplay();

        lv = (ListView) findViewById(R.id.listView);
        // progressDialog is not dismissed here; the handler dismisses it when ReadDataFromServer
        // posts its message.
        progressDialog.show();
        new ReadDataFromServer().execute(1000);
        Log.d(TAG, "onCreate End");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.classroom_query_page_new;
    }

    /**
     * Fires when the spinner reports a selection. That covers the first item after an adapter is
     * set, so a newly filled spinner also updates queryPlano.
     */
    private AdapterView.OnItemSelectedListener planoSelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            queryPlano = planoValue[planoSpinner.getSelectedItemPosition()];
            // The room query needs both keys, so with no date chosen yet this only warns; the
            // later date tap starts the query instead.
            if (queryDate == null) {
                Toast toast = Toast.makeText(ClassRoomQueryNewActivity.this, "日期不能空白",
                        Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                new GetRoomData().execute(1000);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Created on the main thread with the activity, so handleMessage runs there; the background
     * tasks post messages here instead of touching views themselves.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message closes the shared loading dialog first, whichever case follows.
            progressDialog.dismiss();
            switch (msg.what) {

                // Posted by ReadDataFromServer once serverDataList is assigned, including after a
                // failure, when the list is empty and updateData does nothing.
                case 1015:
                    updateData();
                    break;

                // Posted when a server read throws; the retry button reruns the full room-list
                // load, not the usage query.
                case 3000:
                    progressDialog.dismiss();
                    new AlertDialog.Builder(ClassRoomQueryNewActivity.this)
                            .setTitle(getStringById(R.string.net_error_title))
                            .setMessage(getStringById(R.string.net_error_message))
                            .setPositiveButton(getStringById(R.string.net_error_retry),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            progressDialog.show();
                                            new ReadDataFromServer().execute(1000);
                                        }
                                    })
                            .setNegativeButton(getStringById(R.string.net_error_cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).show();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };


    /**
     * Returns the parsed rows of the room-list request, or an empty list when the network is down
     * or the read throws, so callers never get null from this method itself.
     */
    private ArrayList<HashMap<String, String>> readServerDataList() {
        ArrayList<HashMap<String, String>> httpList = new ArrayList<HashMap<String, String>>();
        if (isNetworkAlive()) {
            try {
                HashMap<String, String> params1 = new HashMap<String, String>();
                httpList = serverResource.readServerData(url, params1);
            } catch (Exception e) {
                handler.sendEmptyMessage(3000);
            }
        } else {
            // No network goes to the inherited mainHandler with 2000 instead of the local handler,
            // so the local retry dialog is not shown here.
            mainHandler.sendEmptyMessage(2000);
        }

        return httpList;
    }

    private class ReadDataFromServer extends AsyncTask<Integer, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params) {
            String result = "更新完成";

            // Runs on a worker thread; the result is handed to the UI only through the 1015
            // message below.
            serverDataList = readServerDataList();
            handler.sendEmptyMessage(1015);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

    }

    /**
     * Fetches one room's usage for queryDate and queryPlano, then draws it; its own progress
     * dialog is set non-cancelable, so taps can't start a second query over it.
     */
    private class GetRoomData extends AsyncTask<Integer, Integer, String> {
        ProgressDialog mProgressDialog;
        String url = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            roomDataList = new ArrayList<HashMap<String, String>>();
            // This local url shadows the activity's url, which stays pointed at the room-list
            // request.
            url = getResources().getString(R.string.URL_CLASSROOM_USAGE_BYDATE);

            mProgressDialog = new ProgressDialog(ClassRoomQueryNewActivity.this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setTitle("讀取中...");
            mProgressDialog.setMessage("請稍候");
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(Integer... params) {
            String result = "更新完成";

            HashMap<String, String> params1 = new HashMap<String, String>();
            params1.put("date", queryDate);
            params1.put("plano", queryPlano);
            try {
                // On an exception, roomDataList keeps the empty list from onPreExecute, and
                // handler also receives 3000 for the retry dialog.
                roomDataList = serverResource.readServerData(url, params1);
            } catch (Exception e) {
                handler.sendEmptyMessage(3000);
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressDialog.dismiss();
            // onPostExecute runs on the main thread, so showRoomList can set the list adapter
            // directly.
            showRoomList();
        }

    }

    /**
     * 更新畫面
     */
    private void updateData() {
        // An empty or null room list leaves every control unbuilt, so typeNames.get(0) below is
        // only reached with at least one name.
        if ((serverDataList != null) && (serverDataList.size() > 0)) {
            ArrayList<String> typeNames = new ArrayList<String>();

            // Collects distinct category names in first-seen order, using the English key when
            // isEnglish is set; for example rows with names A, B, A give [A, B], and button i
            // matches index i.
            for (Map<String, String> plakInfo : serverDataList) {
                if (!typeNames.contains(plakInfo.get(isEnglish ? "eplaknam" : "plaknam"))) {
                    typeNames.add(plakInfo.get(isEnglish ? "eplaknam" : "plaknam"));
                }
            }
            initTypeBtn(typeNames);
            initDateBtn();
            initPlanoSpinner(typeNames.get(0));
        }
    }

    private void initPlanoSpinner(String initName) {

        Log.d(TAG, "initPlanoSpinner initName is " + initName);
        planoSpinner = (Spinner) findViewById(R.id.dep);
        ArrayList<HashMap<String, String>> _serverDataList = new ArrayList<HashMap<String, String>>();
        // Keeps only the rows whose category name equals initName, compared with the same language
        // key used to build the buttons.
        for (HashMap<String, String> _HashMap : serverDataList) {

            if (_HashMap.get(isEnglish ? "eplaknam" : "plaknam").equals(initName)) {
                _serverDataList.add(_HashMap);
            }
        }

        planoKey = new String[_serverDataList.size()];
        planoValue = new String[_serverDataList.size()];

        for (int i = 0; i < planoKey.length; i++) {
            // A row with no "A101" and name "Lab" becomes the label "[A101]Lab" with value "A101".
            planoKey[i] = "[" + _serverDataList.get(i).get("no") + "]" + _serverDataList.get(i).get("name");
            planoValue[i] = _serverDataList.get(i).get("no");
        }

        //將陣列包裝成 Adapter
        ArrayAdapter<String> planoSpinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, planoKey);
        //設定 Spinner 內容框的樣式
        planoSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        planoSpinner.setAdapter(planoSpinnerAdapter);
        //設定 Spinner 事件監聽
        planoSpinner.setOnItemSelectedListener(planoSelectListener);
    }


    /**
     * 初始化日期按鈕座標
     */
    private void initDateBtn() {
        dateBtnLayout = (LinearLayout) findViewById(R.id.linearLayout2);
        dateBtnLayout.removeAllViews();

        // Converts the dp sizes to pixels for this screen density.
        dateCellWidth = ImageTool.dip2px(this, 50);
        dateCellHeight = ImageTool.dip2px(this, 65);

        // 取系統目前時間
        Date now = new Date();
        // The pattern carries no locale, so formatting uses the device default.
        SimpleDateFormat dmyFormat = new SimpleDateFormat("yyyy-MM-dd");
        String Begindmy = dmyFormat.format(now);

        Calendar c = Calendar.getInstance();
        // Calendar months start at 0, hence the minus 1; the time of day is left as it is, since
        // only the date fields are set.
        c.set(Integer.parseInt(Begindmy.split("-")[0]), Integer.parseInt(Begindmy.split("-")[1]) - 1,
                Integer.parseInt(Begindmy.split("-")[2]));

        dateKey = new String[90];
        dateKey[0] = Begindmy;

        // Starts at 1, so buttons are made only for the 89 days after today; Calendar.add rolls
        // month and year ends, so the day after Jan 31 is Feb 1.
        for (int i = 1; i < dateKey.length; i++) {
            c.add(Calendar.DAY_OF_MONTH, 1);
            dateKey[i] = dmyFormat.format(c.getTime());
            // %tb and %ta give the locale's abbreviated month and weekday names, English under
            // Locale.US and Taiwanese forms otherwise.
            String monthStr = String.format(isEnglish ? Locale.US : Locale.TAIWAN, "%tb", c.getTime());
            String weekStr = String.format(isEnglish ? Locale.US : Locale.TAIWAN, "%ta", c.getTime());
            // The label shows day, weekday and month on three lines, for example "05", "Mon" and
            // "Jan"; the full date goes in as the tag.
            View btnView = getDateBtnView(dateKey[i], dateKey[i].split("-")[2] + "\n" + weekStr + "\n" + monthStr);
            dateBtnLayout.addView(btnView, dateCellWidth, dateCellHeight);
        }
        // Paints every date button by its tag compared with today's date.
        setDateBtnColor(dateKey[0]);
    }

    public View getDateBtnView(final String qTag, String qDate) {
        Button btn = new Button(this);
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(dateCellWidth, dateCellHeight);
        btn.setLayoutParams(btnParams);
        // The tag is the full "yyyy-MM-dd" date, which setDateBtnColor compares against and
        // setDateBtnAction sends as the query date.
        btn.setTag(qTag);
        btn.setText(qDate);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        btn.setGravity(Gravity.CENTER);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setDateBtnAction(qTag);
            }
        });
        return btn;
    }

    private void setDateBtnAction(final String _queryDate) {
        setDateBtnColor(_queryDate);
        queryDate = _queryDate;

        // Mirrors the spinner listener: whichever of room and date is chosen second starts
        // GetRoomData.
        if (queryPlano == null) {
            Toast toast = Toast.makeText(this, "場地不能空白", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            new GetRoomData().execute(1000);
        }

    }

    private void setDateBtnColor(String date) {
        for (int i = 0; i < dateBtnLayout.getChildCount(); i++) {
            // Casts each child to Button, so this layout must hold only buttons made by
            // getDateBtnView.
            Button btn = (Button) dateBtnLayout.getChildAt(i);
            if (date.equals(btn.getTag())) {
                btn.setBackgroundDrawable((getResources().getDrawable(R.drawable.date_baseline_blue)));
                btn.setTextColor(Color.RED);
            } else {
                btn.setBackgroundColor(Color.WHITE);
                btn.setTextColor(Color.BLACK);
            }
        }
    }

    /**
     * 初始化類別按鈕
     */
    private void initTypeBtn(ArrayList<String> typeName) {
        typeBtnLayout = (LinearLayout) findViewById(R.id.linearLayout1);
        typeBtnLayout.removeAllViews();

        // Splits the screen width into one more share than there are categories, but never below
        // 80dp; for example a 1080px screen with 3 categories gives 270px per button.
        cellWidth = display.getWidth() / (typeName.size() + 1) > ImageTool.dip2px(this, 80) ? display.getWidth()
                / (typeName.size() + 1) : ImageTool.dip2px(this, 80);

        for (int i = 0; i < typeName.size(); i++) {
            // In English mode buttons wrap their text, so cellWidth sets only the Chinese widths.
            typeBtnLayout.addView(getTypeBtnView(typeName.get(i), i), isEnglish ? ViewGroup.LayoutParams.WRAP_CONTENT
                    : cellWidth, ImageTool.dip2px(this, 50));
        }
        // Highlights the first category, matching the spinner that updateData builds.
        setTypeBtnColor(0);
    }

    public View getTypeBtnView(final String qName, final int qType) {
        Button btn = new Button(this);
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                isEnglish ? ViewGroup.LayoutParams.WRAP_CONTENT : cellWidth, ImageTool.dip2px(this, 50));

        btnParams.topMargin = ImageTool.dip2px(this, 2);
        btn.setLayoutParams(btnParams);
        btn.setTag(qName);
        btn.setSingleLine(true);
        btn.setText("" + qName);
        if (isEnglish) {
            // English names get a space on each side, which widens their wrap-content buttons.
            btn.setText(" " + qName + " ");
        }
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        btn.setGravity(Gravity.CENTER);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The button's index is passed along so setTypeBtnColor can highlight by position.
                setTypeBtnAction(qName, qType);
            }
        });
        return btn;
    }


    /**
     * Refills the spinner with the tapped category's rooms, in the same way as initPlanoSpinner;
     * it reuses the planoSpinner that initPlanoSpinner found.
     */
    private void setTypeBtnAction(final String btnName, final int qType) {
        setTypeBtnColor(qType);
        ArrayList<HashMap<String, String>> _serverDataList = new ArrayList<HashMap<String, String>>();
        for (HashMap<String, String> _HashMap : serverDataList) {

            if (_HashMap.get(isEnglish ? "eplaknam" : "plaknam").equals(btnName)) {
                _serverDataList.add(_HashMap);
            }
        }

        planoKey = new String[_serverDataList.size()];
        planoValue = new String[_serverDataList.size()];

        for (int i = 0; i < planoKey.length; i++) {
            planoKey[i] = "[" + _serverDataList.get(i).get("no") + "]" + _serverDataList.get(i).get("name");
            planoValue[i] = _serverDataList.get(i).get("no");
        }

        //將陣列包裝成 Adapter
        ArrayAdapter<String> planoSpinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, planoKey);
        //設定 Spinner 內容框的樣式
        planoSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // queryPlano keeps the previous room until the spinner reports a selection from this new
        // adapter.
        planoSpinner.setAdapter(planoSpinnerAdapter);
        //設定 Spinner 事件監聽
        planoSpinner.setOnItemSelectedListener(planoSelectListener);
    }

    private void setTypeBtnColor(int qType) {
        // Recorded here as the currently highlighted category.
        queryTypeIndex = qType;
        for (int i = 0; i < typeBtnLayout.getChildCount(); i++) {
            Button btn = (Button) typeBtnLayout.getChildAt(i);
            // Matches by child position, which equals the category's index in the list given to
            // initTypeBtn.
            if (i == qType) {
                btn.setBackgroundDrawable((getResources().getDrawable(R.drawable.baseline_red)));
                btn.setTextColor(Color.RED);
            } else {
                btn.setBackgroundColor(Color.parseColor("#B3D465"));
                btn.setTextColor(Color.BLACK);
            }
        }
    }


    private void showRoomList() {
        // Only the first returned row is read; it carries one usage value per hour slot.
        if ((roomDataList.size() != 0) && (roomDataList != null)) {
            ArrayList<HashMap<String, String>> _roomDataList = new ArrayList<HashMap<String, String>>();
            HashMap<String, String> _timeMap = new HashMap<String, String>();

            // Builds 14 rows, for the hours starting at 8 through 21; the last row is
            // "21:10~22:00" with keys "t14" and "et14".
            int time = 8;
            while (time < 22) {
                HashMap<String, String> _HashMap = new HashMap<String, String>();
                String TimeStr = ((time < 10) ? "0" + time : time + "");
                time = time + 1;
                // time has already been incremented, so for the first slot the label is
                // "08:10~09:00" and the keys are "t1" and "et1".
                _HashMap.put("time", TimeStr + ":10~" + ((time < 10) ? "0" + time : time + "") + ":00");
                _HashMap.put("status", roomDataList.get(0).get("t" + (time - 8)));
                _HashMap.put("estatus", roomDataList.get(0).get("et" + (time - 8)));

                _roomDataList.add(_HashMap);
            }

            // Binds each row's "time" and "status" values to title1 and title2 of the item layout.
            ClassListViewAdapter _listViewAdapter = new ClassListViewAdapter(this.getApplicationContext(), _roomDataList,
                    R.layout.classroom_result_detail_list_item, new String[]{"time", "status"}, new int[]{
                    R.id.title1, R.id.title2}, getResources(), getPackageName(), 100, 60, 5);
            lv.setAdapter(_listViewAdapter);
        } else {
            new AlertDialog.Builder(this).setTitle(isEnglish ? "No Datas" : "查無資料")
                    .setNegativeButton(isEnglish ? "OK" : "確定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
            // Clears any list left from an earlier query, so stale usage is not shown under the
            // no-data dialog.
            lv.setAdapter(null);
        }
    }

}
