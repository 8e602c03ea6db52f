/*
 * Shows a teacher's teaching-hour figures and course list for one semester on two swipeable tab
 * pages. onCreate reads the semester from the intent extras and builds the tabs and pager. It then
 * starts GetHrData, which posts the user ID and semester code to the server on a background
 * thread. The task parses the JSON "items" object into hrMap (flat key to string) and courList
 * (its "courList" array). Back on the UI thread it fills the first page through showTab1Info and
 * the second through showList. The tab strip and the pager follow each other through the listeners
 * set in initListener, and onDestroy cancels the task.
 */
package tw.edu.belmelin.act;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.belmelin.adapter.WacTAhrListViewAdapter;
import tw.edu.belmelin.resource.ServerResource;

public class WacTeaFun4Activity extends Activity {
    /**
     * 教師授課時數與課程清單，tab page
     */

    private static final String TAG = WacTeaFun4Activity.class.getSimpleName();
    /**
     * Obtained once in onCreate and used by GetHrData for the POST request.
     */
    private ServerResource serverResource;
    private ProgressDialog progressDialog;
    private MyApplication globalVariable;
    private TabLayout mTablayout;
    private ViewPager mViewPager;
    private List<View> pageList;
    private TextView myTitle;
    private Bundle bundle;
    /**
     * Set only by GetHrData. It is never null when showList runs, because parseList always returns
     * a list and showList runs only when the task succeeded.
     */
    private ArrayList<HashMap<String, String>> courList;
    /**
     * Created up front so the background loop can put into it directly. It holds every field of
     * the response's "items" object as a trimmed string, keyed by field name.
     */
    private HashMap<String, String> hrMap = new HashMap<>();
    /**
     * Chooses between the English and Chinese literals used for every label, tab name, dialog text
     * and toast in this screen.
     */
    private boolean isEnglish = false;
    private ListView lv;
    protected Display display;
    /**
     * Kept in a field so onDestroy can cancel it.
     */
    private GetHrData getHrData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate start");
        super.onCreate(savedInstanceState);
        // Must come before any findViewById call, including those in createTab.
        setContentView(getLayoutId());
        // The launching intent must carry extras: semName becomes the title, and semCode is sent
        // as yearsem by GetHrData. If there are no extras, getExtras returns null and the
        // getString call below throws.
        bundle = this.getIntent().getExtras();
        serverResource = ServerResource.getInstance(this.getApplicationContext());
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();
        String language = getResources().getString(R.string.app_locale);
        // Locale-specific resources decide the value. An "en" resource gives English text; any
        // other value gives Chinese.
        isEnglish = language.equals("en");
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(this.isEnglish ? "Loading.." : "讀取中...");
        progressDialog.setMessage(this.isEnglish ? "Please wait" : "請稍候");
        progressDialog.setCanceledOnTouchOutside(false);
        globalVariable = (MyApplication) getApplication();
        myTitle = this.findViewById(R.id.title_txt);
        myTitle.setText(bundle.getString("semName"));
        // Builds the pages before the task starts, so lv and the page views exist by the time
        // onPostExecute fills them.
        createTab();
        getHrData = new GetHrData();
        getHrData.execute();
        Log.d(TAG, "onCreate End");
    }

    private void createTab() {
        pageList = new ArrayList<View>();
        mTablayout = findViewById(R.id.tabs);
        // Tabs are added in the same order as the pages in pageList, so tab position 0 maps to the
        // hours page and 1 maps to the course list.
        mTablayout.addTab(mTablayout.newTab().setText(isEnglish ? "Hours" : "時數統計"));
        mTablayout.addTab(mTablayout.newTab().setText(isEnglish ? "Course list" : "課程清單"));
        // Both pages are inflated once and kept in pageList, and the adapter attaches and detaches
        // these same View objects. showTab1Info finds its views through the activity, so it
        // depends on view1 having been added to the pager by instantiateItem.
        View view1 = LayoutInflater.from(this).inflate(R.layout.wac_ta_hr_tab1, null);
        View view2 = LayoutInflater.from(this).inflate(R.layout.wac_ta_hr_tab2, null);
        pageList.add(view1);
        pageList.add(view2);
        // Kept so showList can set the adapter without searching the hierarchy again.
        lv = view2.findViewById(R.id.listView);
        mViewPager = findViewById(R.id.pager);
        mViewPager.setAdapter(new SamplePagerAdapter());
        initListener();
    }

    private void initListener() {
        // Tab taps move the pager to the same index. The listener added below does the reverse,
        // selecting the tab when the user swipes.
        mTablayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.d(TAG, "tab pos is " + tab.getPosition());
                mViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTablayout));
    }

    private int getLayoutId() {
        // The layout must contain title_txt, tabs and pager, all of which onCreate and createTab
        // look up.
        return R.layout.evl_ta_page;
    }


    /**
     * 取得授課時數與課程資訊
     */
    private class GetHrData extends AsyncTask<String, Integer, String> {
        /**
         * result is the success flag ("true" or "false") that onPostExecute checks. It is separate
         * from the fixed string that doInBackground returns.
         */
        private String result = "", resultString = "", returnCode = "";
        /**
         * Read from resources when the task object is constructed in onCreate.
         */
        private String url = getResources().getString(R.string.URL_WAC_TA_HR);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground. onPostExecute dismisses the dialog on
            // both its success and failure paths.
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... arg0) {
            try {
                // Request body: teafno is the logged-in user's ID and yearsem is the semester code
                // from the extras.
                HashMap<String, String> postData = new HashMap<String, String>();
                postData.put("teafno", globalVariable.UserID);
                postData.put("yearsem", bundle.getString("semCode"));
                resultString = serverResource.getWebServiceDataUsingPost(url, postData);
                // Throws if the response is not a JSON object or lacks "result", which sends
                // control to the catch with result "false". Only the presence of "result" is
                // required here; its value is not compared.
                JSONObject object1 = new JSONObject(resultString);
                returnCode = object1.getString("result");
                // Set before the "items" parsing below. A missing "items" object then throws, and
                // the catch resets the flag to "false".
                result = "true";
                // parseList catches its own errors, so a missing or malformed "courList" array
                // gives an empty list rather than a failure.
                courList = parseList(resultString, "courList");
                //hrMap
                JSONObject pos = new JSONObject(resultString).getJSONObject("items");
                Iterator keys = pos.keys();
                while (keys.hasNext()) {
                    String key = keys.next().toString();
                    hrMap.put(key, pos.getString(key).trim());
                }
            } catch (Exception e) {
                result = "false";
                Log.d(TAG, "Exception:" + e.toString());
            }
            // The returned string does not drive the UI. onPostExecute reads the result field
            // through this.result, because its parameter has the same name.
            return "更新完成";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            Log.d(TAG, "courList size:" + (courList == null ? 0 : courList.size()));
            // On failure, a toast is shown and neither page is filled, so the value cells keep
            // their layout defaults.
            if (!"true".equals(this.result)) {
                Toast.makeText(WacTeaFun4Activity.this,
                        isEnglish ? "Failed to load data" : "讀取資料失敗", Toast.LENGTH_LONG).show();
                return;
            }
            //顯示第一頁
            showTab1Info();
            //顯示第二頁
            showList();
        }
    }

    /**
     * 顯示第一tab page資料
     */
    private void showTab1Info() {

        //title
        TextView title1 = findViewById(R.id.title1);
        // Labels are fixed literals picked by isEnglish. The value cells below take their text
        // from hrMap.
        title1.setText(isEnglish ? "Weekly/Total hours" : "週時數/總時數");

        TextView title111 = findViewById(R.id.title111);
        TextView title112 = findViewById(R.id.title112);
        TextView title113 = findViewById(R.id.title113);
        title111.setText(isEnglish ? "Weekly weighted" : "加權週時數");
        title112.setText(isEnglish ? "Total weighted" : "加權總時數");
        title113.setText(isEnglish ? "Unweighted" : "未加權總時數");

        TextView title131 = findViewById(R.id.title131);
        TextView title132 = findViewById(R.id.title132);
        title131.setText(isEnglish ? "Including other working hours" : "含其他週時數");
        title132.setText(isEnglish ? "Total hours" : "含其他總時數");

        TextView title12 = findViewById(R.id.title12);
        TextView title41 = findViewById(R.id.title41);
        TextView title51 = findViewById(R.id.title51);
        title12.setText(isEnglish ? "Weighted hours of each category" : "加權各類別時數");
        title41.setText(isEnglish ? "Other (No.2 is not included in the calculation)" : "其他(自2不列入計算)");
        title51.setText(isEnglish ? "Decreased hours" : "減授時數");

        TextView title121 = findViewById(R.id.title121);
        TextView title122 = findViewById(R.id.title122);
        TextView title123 = findViewById(R.id.title123);
        // Each value cell is set to black and filled from one hrMap key. A key absent from the
        // response yields null, which TextView shows as empty text.
        title121.setTextColor(Color.BLACK);
        title122.setTextColor(Color.BLACK);
        title123.setTextColor(Color.BLACK);
        title121.setText(hrMap.get("hrw"));
        title122.setText(hrMap.get("hrtot"));
        title123.setText(hrMap.get("hrtotnw"));

        TextView title141 = findViewById(R.id.title141);
        TextView title142 = findViewById(R.id.title142);
        title141.setTextColor(Color.BLACK);
        title142.setTextColor(Color.BLACK);
        title141.setText(hrMap.get("hrwcz"));
        title142.setText(hrMap.get("hrtotcz"));

        TextView title221 = findViewById(R.id.title221);
        TextView title222 = findViewById(R.id.title222);
        TextView title223 = findViewById(R.id.title223);
        TextView title224 = findViewById(R.id.title224);
        title221.setTextColor(Color.BLACK);
        title222.setTextColor(Color.BLACK);
        title223.setTextColor(Color.BLACK);
        title224.setTextColor(Color.BLACK);
        // hr1 through hrd fill the per-category grid four cells to a row, in key order hr1–hr9
        // then hra–hrd.
        title221.setText(hrMap.get("hr1"));
        title222.setText(hrMap.get("hr2"));
        title223.setText(hrMap.get("hr3"));
        title224.setText(hrMap.get("hr4"));

        TextView title241 = findViewById(R.id.title241);
        TextView title242 = findViewById(R.id.title242);
        TextView title243 = findViewById(R.id.title243);
        TextView title244 = findViewById(R.id.title244);
        title241.setTextColor(Color.BLACK);
        title242.setTextColor(Color.BLACK);
        title243.setTextColor(Color.BLACK);
        title244.setTextColor(Color.BLACK);
        title241.setText(hrMap.get("hr5"));
        title242.setText(hrMap.get("hr6"));
        title243.setText(hrMap.get("hr7"));
        title244.setText(hrMap.get("hr8"));

        TextView title261 = findViewById(R.id.title261);
        TextView title262 = findViewById(R.id.title262);
        TextView title263 = findViewById(R.id.title263);
        TextView title264 = findViewById(R.id.title264);
        title261.setTextColor(Color.BLACK);
        title262.setTextColor(Color.BLACK);
        title263.setTextColor(Color.BLACK);
        title264.setTextColor(Color.BLACK);
        title261.setText(hrMap.get("hr9"));
        title262.setText(hrMap.get("hra"));
        title263.setText(hrMap.get("hrb"));
        title264.setText(hrMap.get("hrc"));

        TextView title281 = findViewById(R.id.title281);
        title281.setTextColor(Color.BLACK);
        title281.setText(hrMap.get("hrd"));

        TextView title321 = findViewById(R.id.title321);
        TextView title322 = findViewById(R.id.title322);
        TextView title323 = findViewById(R.id.title323);
        title321.setTextColor(Color.BLACK);
        title322.setTextColor(Color.BLACK);
        title323.setTextColor(Color.BLACK);
        title321.setText(hrMap.get("hrc1"));
        title322.setText(hrMap.get("hrc2"));
        title323.setText(hrMap.get("hrcz"));

        TextView title421 = findViewById(R.id.title421);
        TextView title422 = findViewById(R.id.title422);
        TextView title423 = findViewById(R.id.title423);
        TextView title424 = findViewById(R.id.title424);
        title421.setTextColor(Color.BLACK);
        title422.setTextColor(Color.BLACK);
        title423.setTextColor(Color.BLACK);
        title424.setTextColor(Color.BLACK);
        // hrr1 to hrr3 and hrrt fill the last row, which sits under the label for reduced hours.
        title421.setText(hrMap.get("hrr1"));
        title422.setText(hrMap.get("hrr2"));
        title423.setText(hrMap.get("hrr3"));
        title424.setText(hrMap.get("hrrt"));
    }

    /**
     * 顯示處理資料，顯示在listView
     */
    private void showList() {
        // Each courList row is a map of server field names. The adapter is given the keys title11
        // and title12 alongside the matching view ids in the item layout.
        WacTAhrListViewAdapter adapter = new WacTAhrListViewAdapter(
                WacTeaFun4Activity.this, courList, R.layout.wac_ta_hr_tab2_item,
                new String[]{"title11", "title12"}, new int[]{
                R.id.title11, R.id.title12});
        lv.setAdapter(adapter);
        ColorDrawable divider = new ColorDrawable(Color.GRAY);
        lv.setDivider(divider);
        // A zero height means the gray divider takes no space between rows.
        lv.setDividerHeight(0);
        lv.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                HashMap<String, String> map = (HashMap<String, String>) lv
                        .getItemAtPosition(pos);
            }
        });
    }

    /**
     * 解析server回傳字串
     */
    public ArrayList<HashMap<String, String>> parseList(String responseString, String itemName) {
        // Looks up items.<itemName> as an array and turns each non-null element into a map of its
        // fields as trimmed strings. Null elements are skipped. Any parse error is logged, and the
        // rows collected so far are returned. Example: [{"a":" x "}, null] gives one row with a =
        // "x".
        ArrayList<HashMap<String, String>> tableList = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> item;
        String key;
        try {
            // An empty or one-character response skips parsing and returns an empty list.
            if (responseString.length() > 1) {//有資料
                JSONArray jsonArray = new JSONObject(responseString).getJSONObject(
                        "items").getJSONArray(itemName);
                for (int i = 0; i < jsonArray.length(); i++) {
                    item = new HashMap<String, String>();
                    if (!jsonArray.isNull(i)) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        Iterator keys = object.keys();
                        while (keys.hasNext()) {
                            key = keys.next().toString();
                            item.put(key, object.getString(key).trim());
                        }
                        tableList.add(item);
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "parseList Error:" + e.toString());
        }
        return tableList;
    }


    /**
     * 自訂ViewPager Adapeter
     */
    private class SamplePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Always 2, the two pages built in createTab.
            return pageList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Reuses the pre-inflated view. The returned object is the same view, which is what
            // isViewFromObject compares against.
            container.addView(pageList.get(position));
            return pageList.get(position);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            // Only detaches the view. It stays in pageList and is added back by instantiateItem
            // when the page returns.
            View view = (View) object;
            ((ViewPager) container).removeView(view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison, since instantiateItem returns the page view itself as its key.
            return object == view;
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        // cancel(true) interrupts the background request. AsyncTask then calls onCancelled instead
        // of onPostExecute, so no UI work runs after the activity is gone.
        if (getHrData != null) {
            getHrData.cancel(true);
        }
        super.onDestroy();
    }

}
