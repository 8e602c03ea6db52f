/*
 * Shows a teacher's course schedule for one semester, split into seven weekday tabs and three
 * course categories. onCreate reads the semester name from the extras and starts GetProgData, then
 * builds the tab pages and category buttons. The background task posts the teacher id and semester
 * code to the server and parses three lists out of the reply's "items" object. When the reply's
 * "result" is "true", onPostExecute picks today's tab and calls showList in init mode, which picks
 * the first non-empty category. After that, tab changes, the three buttons and the type dialog all
 * call showList again, which filters the chosen category by weekday and binds it to the current
 * pager page.
 */
package tw.edu.belmelin.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.edu.belmelin.adapter.WacTAprogListViewAdapter;
import tw.edu.belmelin.resource.ServerResource;
import tw.edu.belmelin.tool.ImageTool;

public class WacTeaFun3Activity extends Activity {


    //region 宣告區域變數
    private final static String TAG=WacTeaFun3Activity.class.getSimpleName();
    private Bundle bundle;
    private MyApplication globalVariable;
    private ProgressDialog progressDialog;
    private TabLayout mTablayout;
    private ViewPager mViewPager;
    /**
     * One list per course category, filled by GetProgData; their order matches typeIdx 0, 1 and 2.
     */
    private ArrayList<HashMap<String, String>> crsopenfList = new ArrayList<>(), crsprogList = new ArrayList<>(), crscentimeList = new ArrayList<>();
    /**
     * Tab labels start on Monday, so tab index i stands for the "clweek" value i+1 used in
     * showList.
     */
    private String[] weekName = {"一", "二", "三", "四", "五", "六", "日"};
    private List<View> pageList;
    private boolean isEnglish = false;
    /**
     * Labels for the three categories, indexed by typeIdx; onCreate swaps in typeEnKey when the
     * app locale is English.
     */
    private String[] typeKey = new String[]{"主授課","非主授課","集中上課block"};
    private String[] typeEnKey = new String[]{"Main leacture","Non-main leacture","Block"};
    private int typeIdx = 0;
    /**
     * Points at one of the three category lists rather than a copy; showList reassigns it.
     */
    ArrayList<HashMap<String, String>> oriList = new ArrayList<>();
    private TextView title1, myTitle;
    private Button btn1,btn2,btn3;
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 指定Layout
        setContentView(getLayoutId());

        // 取得傳入資料
        bundle = this.getIntent().getExtras();
        globalVariable = (MyApplication)this.getApplication();

        // 取得在地化語言
        isEnglish = getResources().getString(R.string.app_locale).equals("en");
        if(isEnglish){
            typeKey = typeEnKey;
        }

        myTitle = findViewById(R.id.title_txt);
        myTitle.setText(bundle.getString("semName"));

        // 顯示讀取資料等待訊息
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(isEnglish ? "Loading.." : "讀取中...");
        progressDialog.setMessage(isEnglish ? "Please wait" :"請稍候");
        progressDialog.setCanceledOnTouchOutside(false);

        // 取得教師課程資料
        new GetProgData().execute();

        createTab();
        initBtnFunction();
    }

    //region -------------------------------------------------------------------

    /**
     * 初始化按鈕相關功能
     */
    private void initBtnFunction(){

        title1 =findViewById(R.id.title1);
        // title1 is hidden, yet its text is still kept in step with the chosen category by the
        // dialog and by showList.
        title1.setVisibility(View.GONE);
        title1.setText(typeKey[0]);
        Drawable drawable = getResources().getDrawable(R.drawable.index_down);
        // setCompoundDrawables draws with the bounds already set on the drawable, so the bounds
        // are set first to a 15-by-15 size from ImageTool.dip2px.
        drawable.setBounds(0, 0, ImageTool.dip2px(this, 15), ImageTool.dip2px(this,15));
        title1.setCompoundDrawables(null,null,drawable,null);
        title1.setTextSize(TypedValue.COMPLEX_UNIT_SP,(float)16.0);
        title1.setTextColor(Color.WHITE);

        title1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTypeDialog();
            }
        });

        btn1 = findViewById(R.id.btn1);
        btn1.setText(typeKey[0]);
        btn1.setTextColor(Color.WHITE);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn1.setBackgroundColor(Color.parseColor("#FFCC66"));
                btn2.setBackgroundColor(Color.parseColor("#555555"));
                btn3.setBackgroundColor(Color.parseColor("#555555"));
                // The chosen category is redrawn for the weekday page the pager is currently on.
                typeIdx = 0;
                showList(mViewPager.getCurrentItem(),false);
            }
        });

        btn2 = findViewById(R.id.btn2);
        btn2.setText(typeKey[1]);
        btn2.setTextColor(Color.WHITE);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn2.setBackgroundColor(Color.parseColor("#FFCC66"));
                btn1.setBackgroundColor(Color.parseColor("#555555"));
                btn3.setBackgroundColor(Color.parseColor("#555555"));
                typeIdx = 1;
                showList(mViewPager.getCurrentItem(),false);
            }
        });

        btn3 = findViewById(R.id.btn3);
        btn3.setText(typeKey[2]);
        btn3.setTextColor(Color.WHITE);
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn3.setBackgroundColor(Color.parseColor("#FFCC66"));
                btn1.setBackgroundColor(Color.parseColor("#555555"));
                btn2.setBackgroundColor(Color.parseColor("#555555"));
                typeIdx = 2;
                showList(mViewPager.getCurrentItem(),false);
            }
        });

        // Category 0 is highlighted to begin with; showList in init mode redraws the highlight
        // once the data has arrived.
        btn1.setBackgroundColor(Color.parseColor("#FFCC66"));
        btn2.setBackgroundColor(Color.parseColor("#555555"));
        btn3.setBackgroundColor(Color.parseColor("#555555"));

    }

    /**
     * Lists the category labels in a dialog; picking one sets typeIdx to the row's position and
     * redraws the current page, so rows must stay in typeKey order.
     */
    private void showTypeDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_listview, null);

        final AlertDialog queryDialog = new AlertDialog.Builder(this)
                .setTitle("")
                .setView(v)
                .setNegativeButton("", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                })
                .create();
        // 設定點選清單事件
        ListView lv = (ListView)v.findViewById(R.id.lv);
        ListAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, typeKey);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                typeIdx = position;
                title1.setText(typeKey[position]);
                showList(mViewPager.getCurrentItem(),false);
                queryDialog.cancel();
            }
        });
        queryDialog.show();
    }

    /**
     * Expands each course of the chosen category into one row per entry of its "clList" JSON
     * array, keeping only courses whose "clweek" equals weekNumm+1. For example, a course with
     * clweek "3" and clList ["2","3"] gives two rows, with "time" set to "2" and to "3", when
     * weekNumm is 2. In init mode, typeIdx and oriList keep their old values if all three lists
     * are empty.
     */
    private void showList(int weekNumm, boolean init) {
        ArrayList<HashMap<String, String>> userList= new ArrayList<>();
        if(init){
            //初始化，抓取列表中有資料的
            if(crsopenfList.size()!=0){
                oriList = crsopenfList;
                typeIdx=0;
                title1.setText(typeKey[0]);
            }else if(crsprogList.size()!=0){
                oriList = crsprogList;
                typeIdx=1;
                title1.setText(typeKey[1]);
            }else if(crscentimeList.size()!=0){
                oriList = crscentimeList;
                typeIdx=2;
                title1.setText(typeKey[2]);
            }
            // Highlights the button that matches the category picked above.
            btn1.setBackgroundColor(Color.parseColor(typeIdx==0 ? "#FFCC66" : "#555555"));
            btn2.setBackgroundColor(Color.parseColor(typeIdx==1 ? "#FFCC66" : "#555555"));
            btn3.setBackgroundColor(Color.parseColor(typeIdx==2 ? "#FFCC66" : "#555555"));
        }else{
            if(typeIdx==0){
                oriList = crsopenfList;
            }else if(typeIdx ==1){
                oriList = crsprogList;
            }else if(typeIdx==2){
                oriList = crscentimeList;
            }
        }
        try {

            for (HashMap<String, String> map : oriList) {

                String weekC = map.get("clweek");
                // A malformed "clList" throws a JSONException, which ends the scan; the rows built
                // before it are still shown.
                JSONArray clListAry = new JSONArray(map.get("clList"));
                for (int j = 0; j < clListAry.length(); j++) {
                    String timeNo = clListAry.getString(j);
                    if (weekC.equals((weekNumm + 1)+"")) {
                        HashMap<String, String> userMap = new HashMap<>();
                        userMap.putAll(map);
                        userMap.put("time", timeNo);
                        userList.add(userMap);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Rows go into the page of the pager's current item; onTabSelected moves the pager before
        // calling here.
        View v = pageList.get(mViewPager.getCurrentItem());
        ListView listView = (ListView) v.findViewById(R.id.listView);
        TextView msgV = (TextView) v.findViewById(R.id.msg);
        // The "msg" view starts hidden and is shown only when no rows match, with the adapter
        // cleared so old rows disappear.
        msgV.setVisibility(View.GONE);
        if (userList.size() == 0) {
            Toast toast = Toast.makeText(WacTeaFun3Activity.this, "無課程", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            listView.setAdapter(null);
            msgV.setVisibility(View.VISIBLE);
            return;
        }
        WacTAprogListViewAdapter adapter = new WacTAprogListViewAdapter(this, userList,
                R.layout.wac_ta_prog_item,
                new String[]{"title1", "title2"},
                new int[]{R.id.title1, R.id.title2});
        listView.setAdapter(adapter);
    }

    /**
     * Adds one tab and one inflated page per weekday label, so tab index, page index and weekday
     * line up; the pages are built once and reused by SamplePagerAdapter.
     */
    private void createTab() {
        pageList = new ArrayList<>();
        mTablayout = (TabLayout) findViewById(R.id.tabs);


        for (int i = 0; i < weekName.length; i++) {
            mTablayout.addTab(mTablayout.newTab().setText(weekName[i]));
            View page = getLayoutInflater().inflate(R.layout.wac_ta_prog_tab, null);
            pageList.add(page);
        }
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(new SamplePagerAdapter());
        initListener();
    }

    private void initListener() {
        // Selecting a tab moves the pager and redraws that weekday.
        mTablayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            // 在获取焦点时调用
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.d(TAG, "tab pos is " + tab.getPosition());
                mViewPager.setCurrentItem(tab.getPosition());
                showList(tab.getPosition(),false);
            }

            // 失去焦点时调用
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            // 在已经获取焦点的选项卡上调用
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Swiping the pager selects the matching tab, which in turn fires onTabSelected and
        // redraws the list.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTablayout));
    }

    /**
     * Serves the fixed views in pageList; each view is its own key, which is why isViewFromObject
     * compares by identity.
     */
    private class SamplePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pageList.get(position));
            return pageList.get(position);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return object == view;
        }
    }

    //endregion -------------------------------------------------------------------

    //region parseList:將JSONArray拆開成ArrayList<HashMap<String, String>>
    public  ArrayList<HashMap<String, String>> parseList(String result,String key) {
        // 建立回傳物件
        ArrayList<HashMap<String, String>> item_list = new ArrayList<HashMap<String, String>>();
        JSONObject JsonObject;
        try{
            // Expects a reply shaped like {"items":{key:[{...},...]}}; a missing key throws, and
            // the catch below returns an empty list.
            if(result.length()>1){
                // 將伺服器回傳的資料轉換成JSONArray
                JsonObject = new JSONObject(result);
                JSONArray JsonArray = JsonObject.getJSONObject("items").getJSONArray(key);

                for(int i =0; i<JsonArray.length(); i++){
                    HashMap<String, String> map = new HashMap<String, String>();
                    // Null entries are skipped, and each object's values are stored trimmed, just
                    // as in the single-array parser.
                    if(JsonArray.isNull(i)){
                        continue;
                    }
                    // 取得JSONObject
                    JsonObject = JsonArray.getJSONObject(i);

                    // 取得每個變數並放入HashMap中
                    Iterator<String> iter = JsonObject.keys();
                    while(iter.hasNext()){
                        String listkey = iter.next();
                        String value = JsonObject.getString(listkey).trim();
                        map.put(listkey, value);
                    }

                    // 將物件加入回傳物件中
                    item_list.add(map);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "parseList Error:"+e.toString());
        }
        return item_list;
    }
    //endregion

    //region -------------------------------------------------------------------

    // 讀取教師課程資料
    private class GetProgData extends AsyncTask<String, Integer, String>{

        private ServerResource serverResource;
        private String result;
        private String resultString = "";
        private String returnCode = "";
        /**
         * Server address for the schedule request, read once when the task is built.
         */
        private String url;
        public GetProgData() {
            url  = getResources().getString(R.string.URL_WAC_TA_PROG);
            result="";
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();

            serverResource = ServerResource.getInstance(getApplicationContext());
            // The dialog stays up until onPostExecute dismisses it.
            progressDialog.show();


        }//onPreExecute

        @Override
        protected String doInBackground(String... params) {
            try {
                HashMap<String, String> map = new HashMap<String, String>();
                // The request is sent as a POST with the logged-in teacher's id and the semester
                // code taken from the extras.
                map.put("teafno", globalVariable.UserID);
                map.put("yearsem", bundle.getString("semCode"));

                resultString = serverResource.getWebServiceDataUsingPost(url, map);
                // returnCode decides in onPostExecute whether anything is shown; it stays "" if
                // the request or the JSON parse throws.
                returnCode = new JSONObject(resultString).getString("result");
                result = "true";

                // 取得修課課程清單
                crsopenfList 	= parseList(resultString,"crsopenf");
                crsprogList 	= parseList(resultString,"crsprog");
                crscentimeList 	= parseList(resultString,"crscentime");
            } catch (Exception e) {
                result = "false";
                Log.d(TAG, "Exception:" + e.toString());
            }

            return "更新完成";
        }//doInBackground

        @Override
        protected void onPostExecute(String aLong) {
            super.onPostExecute(aLong);
            progressDialog.dismiss();

            // Only a "true" result fills the list; otherwise the pages are left as they are after
            // the dialog closes.
            if (returnCode.equals("true")) {

                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                // DAY_OF_WEEK counts Sunday as 1 and Monday as 2 through Saturday as 7, so
                // dayOfWeek-2 gives the tab index. For example, Wednesday is 4, which gives tab 2,
                // labelled "三".
                int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
                // Sunday would give -1, so it is mapped to the last tab, index 6.
                if (dayOfWeek == Calendar.SUNDAY) {
                    showList(6,true);
                    mViewPager.setCurrentItem(6);
                    return;
                    //周日
                }
                showList(dayOfWeek - 2,true);
                mViewPager.setCurrentItem(dayOfWeek - 2);
            }
        }
    }//GetProgData
    //endregion

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    private int getLayoutId()
    {
        // Page layout that onCreate passes to setContentView.
        return R.layout.wac_ta_prog_page;
    }
}
