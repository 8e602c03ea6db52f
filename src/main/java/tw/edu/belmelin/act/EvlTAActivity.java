/*
 * Shows evaluation results for one semester in two swipeable tabs: statistics in a plain list and
 * courses in an expandable list. onCreate reads the semester from the launching intent's extras,
 * starts GetStatData to post the user ID and semester code to the server, and builds the tabs.
 * When the task finishes, parseList has filled statList and conoList, and showList draws the
 * statistics. Selecting a tab swaps the lv field and queryType, so showList and prepareListData
 * act on the page being shown.
 */
package tw.edu.belmelin.act;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.belmelin.adapter.Evl4TAListViewAdapter;
import tw.edu.belmelin.adapter.ExpandableListAdapter;
import tw.edu.belmelin.resource.ServerResource;

public class EvlTAActivity extends Activity {

    private static final String TAG = EvlTAActivity.class.getSimpleName();
    private MyApplication globalVariable;
    private ProgressDialog progressDialog;
    private ServerResource serverResource;
    private Bundle bundle;
    protected Display display;
    private TextView myTitle;
    ExpandableListView expListView;
    /**
     * "1" means the statistics tab and "2" the course tab; showList only builds rows for "1".
     */
    private String queryType = "1";
    private String queryClass;
    private boolean isEnglish = false;
    /**
     * Both lists start empty, so the size logging in onPostExecute and the tab handlers still run
     * when the request fails before parsing.
     */
    private ArrayList<HashMap<String, String>> statList = new ArrayList<HashMap<String, String>>();
    private ArrayList<HashMap<String, String>> conoList = new ArrayList<HashMap<String, String>>();
    private GetStatData getStatData;


    private TabLayout mTablayout;

    private List<View> pageList;

    /**
     * Points at the plain list of the current tab page and is reassigned on every tab selection.
     */
    private ListView lv;

    private ViewPager mViewPager;

    ExpandableListAdapter listAdapter;
    /**
     * Rebuilt by prepareListData each time the course tab is selected; child lists are keyed by
     * the header's index as a string.
     */
    List<HashMap<String, String>> listDataHeader;
    HashMap<String, List<HashMap<String, String>>> listDataChild;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate start");
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        Intent intent = getIntent();
        bundle = intent.getExtras();
        // With no extras, queryClass stays null.
        if (bundle != null)
            queryClass = bundle.getString("queryClass");

        serverResource = ServerResource.getInstance(getApplicationContext());
        //根據螢幕尺寸存取螢幕模式
        WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        display = wm.getDefaultDisplay();

        // The locale resource is compared to "en", and the result picks every label on this
        // screen.
        isEnglish = getResources().getString(R.string.app_locale).equals("en") ? true:false;

        //顯示讀取中, 請稍後...以後的Thread存取程序內容
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(isEnglish? "Loading..": "讀取中...");
        progressDialog.setMessage(isEnglish? "Please wait": "請稍候");
        // The dialog cannot be dismissed by touching outside, so it stays up until onPostExecute
        // dismisses it.
        progressDialog.setCanceledOnTouchOutside(false);
        globalVariable = (MyApplication) getApplication();//初始化共用變數

        myTitle = findViewById(R.id.title_txt);
        myTitle.setText(bundle.getString("semName"));

        getStatData = new GetStatData();
        // The task starts before createTab, but onPostExecute is delivered on the main thread
        // after onCreate returns, so lv is already set when showList runs.
        getStatData.execute();

        createTab();
        Log.d(TAG, "onCreate End");
    }

    /**
     * Posts the request on a worker thread, parses both lists from the one response, then renders
     * on the main thread.
     */
    private class GetStatData extends AsyncTask<String, Integer, String> {
        private String result = "";
        private String resultString = "";
        private String returnCode = "";
        /**
         * Resolved when the task is constructed, which happens on the main thread in onCreate.
         */
        private String url = getResources().getString(R.string.URL_EVL_TA_STAT);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... arg0) {
            try {

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("teafno", globalVariable.UserID);
                params.put("yearsem",  bundle.getString("semCode"));

                resultString = serverResource.getWebServiceDataUsingPost(url, params);
                JSONObject items = new JSONObject(resultString);
                // getString throws when the response has no "result" key, which skips both parse
                // calls below and leaves the lists as they were.
                returnCode = items.getString("result");
                result = "true";

                // The same response text is parsed twice, once per array name.
                statList = parseList(resultString, "statList");
                conoList = parseList(resultString, "conoList");
            } catch (Exception e) {
                result = "false";
                Log.d(TAG, "Exception:" + e.toString());
            }

            // The return value is constant; the outcome shows only through the result field and
            // the two lists.
            return "更新完成";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The dialog is dismissed before rendering, so it closes even if showList throws.
            progressDialog.dismiss();

            Log.d(TAG, "statList size:" + statList.size());
            Log.d(TAG, "conoList size:" + conoList.size());
            showList();

        }
    }

    /**
     * Adds two tabs and two pages inflated from the same layout, so each page has both a plain and
     * an expandable list; lv starts on page 0's list.
     */
    private void createTab() {
        pageList = new ArrayList<View>();
        mTablayout = (TabLayout) this.findViewById(R.id.tabs);
        mTablayout.addTab(mTablayout.newTab().setText(isEnglish? "Statistics":"評量統計"));
        mTablayout.addTab(mTablayout.newTab().setText(isEnglish? "Course list":"課程清單"));

        LayoutInflater inflater = LayoutInflater.from(this);
        // No parent is given here because the pager attaches each page later in instantiateItem.
        View page01 = inflater.inflate(R.layout.evl_ta_stat_page_tab1, null);
        View page02 = inflater.inflate(R.layout.evl_ta_stat_page_tab1, null);

        pageList.add(page01);
        pageList.add(page02);

        lv = (ListView) page01.findViewById(R.id.listView);

        mViewPager = (ViewPager) this.findViewById(R.id.pager);
        mViewPager.setAdapter(new SamplePagerAdapter());
        initListener();
    }

    private void initListener() {
        mTablayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.d(TAG, "tab pos is " + tab.getPosition());
                mViewPager.setCurrentItem(tab.getPosition());

                // Tab 0 re-renders the statistics from the already parsed statList without a new
                // request.
                if (tab.getPosition() == 0){
                    View v0 = pageList.get(tab.getPosition());
                    lv = (ListView) v0.findViewById(R.id.listView);
                    queryType = "1";
                    showList();
                }else if (tab.getPosition()== 1){
                    View v1 = pageList.get(tab.getPosition());
                    lv = (ListView) v1.findViewById(R.id.listView);
                    queryType = "2";

                    // The course page hides its plain list and shows the expandable one, filled
                    // from conoList.
                    expListView = (ExpandableListView) v1.findViewById(R.id.lvExp);
                    expListView.setGroupIndicator(null);
                    prepareListData();


                    listAdapter = new ExpandableListAdapter(EvlTAActivity.this, listDataHeader, listDataChild);
                    expListView.setAdapter(listAdapter);

                    lv.setVisibility(View.GONE);
                    expListView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Swipes update the selected tab; together with the tab listener above, this keeps pager
        // and tabs in step in both directions.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTablayout));
    }

    /**
     * Serves the pre-inflated pages; the page View itself is the key the pager tracks.
     */
    private class SamplePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return o == view;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The same View instance is added each time; destroyItem removes it so it can be
            // attached again later.
            container.addView(pageList.get(position));

            return pageList.get(position);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            View v = (View) object;
            ((ViewPager) container).removeView(v);
        }
    }

    /**
     * Builds the statistics rows for the current lv when queryType is "1".
     */
    private void showList() {
        Evl4TAListViewAdapter adapter = null;
        if (queryType.equals("1")) {

            ArrayList<HashMap<String, String>> tmpList = new ArrayList<HashMap<String, String>>();
            // Column header row, with an empty first column.
            HashMap<String, String> item = new HashMap<String, String>();
            item.put("title1", "");
            item.put("title2", isEnglish? "Total" : "全部評量");
            item.put("title3", isEnglish? "Authentic" : "有效評量");
            tmpList.add(item);

            // Rows are changed in place, so the title keys are written into statList itself.
            // Example: a row with stKey "A", stKeyEng "B", stValAll "10" and stValValid "8" gets
            // title1 "B" in English, title2 "10" and title3 "8".
            for (HashMap<String, String> row : statList) {
                row.put("title1", row.get(isEnglish? "stKeyEng" : "stKey"));
                row.put("title2", row.get("stValAll"));
                row.put("title3", row.get("stValValid"));
                tmpList.add(row);
            }


            adapter = new Evl4TAListViewAdapter(this,
                    tmpList,
                    R.layout.evl_ta_stat_list_item,
                    new String[] {"title11", "title12"},
                    new int[] {R.id.title11, R.id.title12});
        }

        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent,View v,int pos, long id) {
                HashMap<String, String> jobj = (HashMap<String, String>) lv.getItemAtPosition(pos);



            }
        });

    }


    /**
     * Turns each course row into a group header that is also its own only child, tagged with the
     * current semester code.
     */
    private void prepareListData() {
        listDataHeader = new ArrayList<HashMap<String, String>>();
        listDataChild = new HashMap<String, List<HashMap<String, String>>>();

        int i = 0;
        for (HashMap<String, String> row : conoList) {
            row.put("semCode", bundle.getString("semCode"));
            listDataHeader.add(row);
            List<HashMap<String, String>> rowList = new ArrayList<>();
            rowList.add(row);
            // Keys are "0", "1", and so on; two courses give headers [c0, c1] and children {"0":
            // [c0], "1": [c1]}.
            listDataChild.put("" + i++, rowList);
        }
    }

    /**
     * Expects a top-level object whose "items" object holds an array under dataKey, and copies
     * each element's fields as trimmed strings.
     */
    public ArrayList<HashMap<String, String>> parseList(String listString, String dataKey) {

        ArrayList<HashMap<String, String>> tmpList = new ArrayList<HashMap<String, String>>();

        try {
            // Empty or one-character input yields an empty list without attempting to parse.
            if (listString.length() > 1) {
                JSONObject items = (new JSONObject(listString)).getJSONObject("items");
                JSONArray jsonArray = items.getJSONArray(dataKey);

                for (int i = 0; i < jsonArray.length(); i++) {
                    HashMap<String, String> item = new HashMap<String, String>();
                    // Null elements are skipped, so list positions can differ from JSON positions.
                    if (!jsonArray.isNull(i)) {

                        JSONObject obj = jsonArray.getJSONObject(i);
                        Iterator keys = obj.keys(); // 把key拿出來放到一個Iterator 的集合中方便取出
                        while (keys.hasNext()) {
                            String key = keys.next().toString();
                            // getString turns numbers and booleans into text before trimming.
                            item.put(key, obj.getString(key).trim());
                        }
                        tmpList.add(item);
                    }
                }
            }
        } catch (Exception e) {
            // On any parse error, the rows collected so far are returned.
            Log.d(TAG, "parseList Error:" + e.toString());
        }
        return tmpList;
    }


    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Cancels the request so it does not deliver results after the screen has gone away.
        if (getStatData != null)
            getStatData.cancel(true);
        // A still-showing dialog is dismissed before the activity is destroyed.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        super.onDestroy();
    }

    private int getLayoutId() {
        return R.layout.evl_ta_page;
    }
}
