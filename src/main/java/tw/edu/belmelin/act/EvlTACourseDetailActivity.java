/*
 * Shows one course's evaluation in two swipeable tabs: co-teachers, and evaluation content.
 * onCreate sets the layout, reads semCode, seqno and chinsesCo from the intent extras, starts
 * GetCourseDetailData and builds the tabs and pages. The task posts the user id, semCode and
 * seqno, then parses the "teafList" and "contentList" arrays nested under the response's "items"
 * object. showList renders according to queryType: "1" fills page 0's expandable list with one
 * child per co-teacher, and "2" fills page 1's list with content rows whose open-question answers
 * are joined. Selecting a tab sets queryType and re-renders, and tapping a content row opens a
 * dialog with up to ten per-question scores.
 */
package tw.edu.belmelin.act;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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

import tw.edu.belmelin.adapter.Evl4TACourseDetailExpandableListAdapter;
import tw.edu.belmelin.adapter.Evl4TAStatDetailListViewAdapter;
import tw.edu.belmelin.resource.ServerResource;
import tw.edu.belmelin.tool.ImageTool;

public class EvlTACourseDetailActivity extends Activity {
    private final static String TAG=EvlTACourseDetailActivity.class.getSimpleName();
    private ProgressDialog progressDialog;
    private ServerResource serverResource;
    private Bundle bundle;
    private boolean isEnglish = false;
    private MyApplication globalVariable;
    /**
     * Co-teacher rows for tab 0; each map serves as both a group header and that group's only
     * child.
     */
    private ArrayList<HashMap<String, String>> teafList;
    /**
     * Evaluation content rows for tab 1; showList adds a "title3" entry to each.
     */
    private ArrayList<HashMap<String, String>> contentList;
    private ViewPager mViewPager;
    private TabLayout mTablayout;
    private List<View> pageList;
    /**
     * The ListView of whichever page was last shown; it starts as page 0's list and is hidden when
     * the expandable list is used.
     */
    private ListView lv;
    private View header_View;
    /**
     * Chooses what showList renders: "1" for the co-teacher expandable list, "2" for the content
     * list. It starts as "1", so the first render after loading fills tab 0.
     */
    private String queryType = "1";
    protected Display display;
    private TextView myTitle;
    ExpandableListView expListView;
    Evl4TACourseDetailExpandableListAdapter listAdapter;
    HashMap<String, List<HashMap<String,String>>> listDataChild;
    List<HashMap<String, String>> listDataHeader;
    private GetCourseDetailData getCourseDetailData;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.d(TAG,"onCreate start");
        super.onCreate(savedInstanceState);
        this.setContentView(getLayoutId());
        bundle=this.getIntent().getExtras();
        serverResource= ServerResource.getInstance(getApplicationContext());
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();
        isEnglish = this.getResources().getString(R.string.app_locale).equals("en")?true:false;

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle((isEnglish?"Loading..":"讀取中..."));
        progressDialog.setMessage((isEnglish?"Please wait":"請稍候"));
        progressDialog.setCanceledOnTouchOutside(false);
        globalVariable = (MyApplication) getApplication();

        myTitle=(TextView)findViewById(R.id.title_txt);
        myTitle.setText(bundle.getString("chinsesCo"));

        // Inflated once with no parent and reused as the content list's header on every render.
        header_View = (View) this.getLayoutInflater().inflate(R.layout.evl_ta_cour_detail_header, null);
        TextView t2 = (TextView)header_View.findViewById(R.id.title2);
        t2.setText((isEnglish?"Average":"平均"));
        TextView t3 = (TextView)header_View.findViewById(R.id.title3);
        t3.setText((isEnglish?"Open questions":"開放問題"));

        //取得課程詳細資料
        getCourseDetailData = new GetCourseDetailData();
        // onPostExecute is posted to the main thread, which is busy running onCreate, so createTab
        // has always finished before showList runs.
        getCourseDetailData.execute();

        createTab();
        Log.d(TAG,"onCreate End");
    }

    private class GetCourseDetailData extends AsyncTask<String, Integer,String> {
        private String result = "";
        private String resultString = "";
        private String returnCode = "";
        private String url = EvlTACourseDetailActivity.this.getResources().getString(R.string.URL_EVL_TA_COURSE_DETAIL);

        //onPreExecute方法用于在执行后台任务前做一些UI操作
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }
        //doInBackground方法內部执行后台任务,不可在此方法內修改UI
        @Override
        protected String doInBackground(String... params) {
            try {
                HashMap<String, String> requestData = new HashMap<String, String>();
                requestData.put("teafno", globalVariable.UserID);
                requestData.put("yearsem", bundle.getString("semCode"));
                requestData.put("seqno", bundle.getString("seqno"));
                resultString = serverResource.getWebServiceDataUsingPost(url,requestData);
                JSONObject jsonResult = new JSONObject(resultString);
                returnCode = jsonResult.getString("result");
                result = "true";

                teafList=parseList(resultString, "teafList");
                contentList=parseList(resultString, "contentList");
            }
            catch (Exception e) {
                result="false";
                teafList = new ArrayList<HashMap<String, String>>();
                contentList = new ArrayList<HashMap<String, String>>();
                Log.d(TAG,"Exception:" + e.toString());
            }
            return "更新完成";
        }
        //onPostExecute方法用于在执行完后台任务后更新UI,显示结果
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            Log.d(TAG, "contentList size:" + contentList.size());
            Log.d(TAG, "teafList size:" + teafList.size());
            showList();
        }
    }

    private void createTab(){
        pageList = new ArrayList<View>();
        mTablayout = (TabLayout) findViewById(R.id.tabs);
        // Tab order must match pageList order: position 0 is the co-teacher page, position 1 the
        // content page.
        mTablayout.addTab(mTablayout.newTab().setText((isEnglish?"Co-teacher":"協同授課教師")));
        mTablayout.addTab(mTablayout.newTab().setText((isEnglish?"Course evaluation":"課程評量內容")));
        // Both pages inflate the same layout, so each one holds a listView and an lvExp that the
        // code finds by id.
        View view = LayoutInflater.from(this).inflate(R.layout.evl_ta_stat_page_tab1, null);
        View view2 = LayoutInflater.from(this).inflate(R.layout.evl_ta_stat_page_tab1, null);
        pageList.add(view);
        pageList.add(view2);
        //實體化ListView
        lv=(ListView) view.findViewById(R.id.listView);

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(new SamplePagerAdapter());
        // The listeners are attached only after the adapter is set, because the page-change
        // listener drives the tab layout.
        initListener();
    }

    private void initListener() {
        mTablayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.d(TAG, "tab pos is " + tab.getPosition());
                // Moves the pager to the selected tab; the page-change listener added below does
                // the reverse, so a swipe selects the tab and runs this method too.
                mViewPager.setCurrentItem(tab.getPosition());

                if (tab.getPosition()==1){

                    View ST_view =  pageList.get(tab.getPosition());
                    lv=(ListView) ST_view.findViewById(R.id.listView);
                    // Tab 1 re-renders the content list; showList returns early while contentList
                    // is still null or empty.
                    queryType = "2";
                    showList();
                }else if(tab.getPosition()==0){

                    View ST_view =  pageList.get(tab.getPosition());
                    lv=(ListView) ST_view.findViewById(R.id.listView);
                    queryType = "1";

                    // Repeats the else branch of showList against page 0, rebuilding the
                    // co-teacher list each time tab 0 is selected.
                    expListView = (ExpandableListView)ST_view.findViewById(R.id.lvExp);
                    // setting list adapter
                    expListView.setGroupIndicator(null);
                    prepareListData();
                    listAdapter = new Evl4TACourseDetailExpandableListAdapter(EvlTACourseDetailActivity.this, listDataHeader, listDataChild);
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

        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTablayout));
    }

    /**
     * Serves the two pre-inflated pages from pageList instead of creating views, so each page
     * keeps its lists and adapters while it is off screen.
     */
    private class SamplePagerAdapter extends PagerAdapter {

        public SamplePagerAdapter() {
            super();
        }

        @Override
        public int getCount() {
            return pageList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The same View instance is returned as the page key, which isViewFromObject then
            // matches by identity.
            container.addView(pageList.get(position));
            return pageList.get(position);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            View page = (View) object;
            ViewPager pager = (ViewPager) container;
            // Only detaches the view; it stays in pageList and is added back by instantiateItem.
            pager.removeView(page);
        }

        @Override
        public boolean isViewFromObject(View view, Object arg1) {
            return arg1 == view;
        }
    }

    private void showList(){
        if (queryType.equals("2")){
            if(contentList==null || contentList.size()==0){
                return;
            }
            for (int k = 0; k < this.contentList.size(); k++) {
                HashMap<String, String> hashmap = this.contentList.get(k);
                String title3="";
                // Each content row must carry openQ1, openQ2 and openQ3. Non-empty answers are
                // joined with newlines; for openQ1 "", openQ2 "A" and openQ3 "B", title3 is
                // "\nA\nB".
                if(!hashmap.get("openQ1").equals("")){
                    title3=title3+hashmap.get("openQ1");
                }
                if(!hashmap.get("openQ2").equals("")){
                    title3=title3+"\n"+hashmap.get("openQ2");
                }
                if(!hashmap.get("openQ3").equals("")){
                    title3=title3+"\n"+hashmap.get("openQ3");
                }
                hashmap.put("title3",title3);
            }
            Evl4TAStatDetailListViewAdapter adapter = new Evl4TAStatDetailListViewAdapter(
                    this, this.contentList, R.layout.evl_ta_stat_detail_list_item,
                    new String[] { "title11", "title12" }, new int[] { R.id.title11, R.id.title12 });
            // Removing the header before adding it keeps repeated renders from stacking copies;
            // passing false makes the header row unselectable.
            lv.removeHeaderView(header_View);
            lv.addHeaderView(header_View,null,false);
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position counts the header row, and getItemAtPosition accounts for it,
                    // returning the tapped row's map; the cast expects the adapter to hand back
                    // that map.
                    HashMap<String, String> item = (HashMap<String, String>) lv.getItemAtPosition(position);
                    showScoreView(item);
                }
            });
        }else{
            // Page 0's expandable list replaces its plain list: prepareListData rebuilds both
            // collections from teafList and lv is hidden.
            expListView = (ExpandableListView)pageList.get(0).findViewById(R.id.lvExp);
            // setting list adapter
            expListView.setGroupIndicator(null);
            prepareListData();
            listAdapter = new Evl4TACourseDetailExpandableListAdapter(EvlTACourseDetailActivity.this, listDataHeader, listDataChild);
            expListView.setAdapter(listAdapter);
            lv.setVisibility(View.GONE);
            expListView.setVisibility(View.VISIBLE);
        }
    }

    public void showScoreView(HashMap<String, String> item)
    {
        final ViewDialog alertDialog = new ViewDialog();
        // The two arrays are parallel: index i holds the label and value views for question i+1.
        int[] tv_id_arr = {R.id.title1,R.id.title2,R.id.title3,R.id.title4,R.id.title5,R.id.title6,
                R.id.title7,R.id.title8,R.id.title9,R.id.title10};
        int[] data_id_arr = {R.id.data1,R.id.data2,R.id.data3,R.id.data4,R.id.data5,R.id.data6,
                R.id.data7,R.id.data8,R.id.data9,R.id.data10};
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.evl_ta_stat_detail_list_dialog, null);
        TextView t0 = (TextView)layout.findViewById(R.id.title0);
        t0.setText((isEnglish?"Score":"各題分數"));

        for (int i = 0; i < 10; i++) {
            TextView textView1 = (TextView)layout.findViewById(tv_id_arr[i]);
            TextView dataView1 = (TextView)layout.findViewById(data_id_arr[i]);
            // Reads score1 to score10. Only an exact empty string blanks the pair and makes its
            // background fully transparent (alpha 00); for score3 "4", label 3 shows "3" and value
            // 3 shows "4".
            String score = item.get("score"+(i+1));
            if("".equals(score)){
                textView1.setText("");
                dataView1.setText("");
                textView1.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                dataView1.setBackgroundColor(Color.parseColor("#00FFFFFF"));
            }else{
                textView1.setText(""+(i+1));
                dataView1.setText(score);
            }
        }

        // The dialog body goes in a ScrollView so ten rows can scroll, and a RelativeLayout lets
        // the close button sit over its top right corner.
        ScrollView scrollView = new ScrollView(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        scrollView.setLayoutParams(params);
        scrollView.addView(layout);
        RelativeLayout relativeLayout = new RelativeLayout(this);
        relativeLayout.addView(scrollView);

        final Button button1 = new Button(this);
        button1.setBackgroundResource(R.drawable.irs_dialog_close_btn);
        // Both sides of the close button use ImageTool.dip2px(this, 30).
        RelativeLayout.LayoutParams button_params = new RelativeLayout.LayoutParams(ImageTool.dip2px(this, 30), ImageTool.dip2px(this, 30));
        button_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        button1.setLayoutParams(button_params);
        relativeLayout.addView(button1);

        Button btn_ok = (Button) layout.findViewById(R.id.btn1);
        btn_ok.setText((isEnglish?"Submit":"確定"));
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                alertDialog.dismiss();
            }
        });

        // "00" is not "99", so the dialog fills the width and wraps its height. The dialog cannot
        // be cancelled, so only the two buttons close it.
        alertDialog.showDialog(EvlTACourseDetailActivity.this, relativeLayout, "00");
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Each co-teacher map becomes a header and the only child under its position key, "0", "1" and
     * so on, after semCode is written into it.
     */
    private void prepareListData() {
        listDataHeader = new ArrayList<HashMap<String, String>>();
        listDataChild = new HashMap<String, List<HashMap<String, String>>>();
        int i=0;
        for(HashMap<String, String> hashmap : teafList) {
            hashmap.put("semCode", bundle.getString("semCode"));
            listDataHeader.add(hashmap);
            List<HashMap<String, String>> stList = new ArrayList<HashMap<String, String>>();
            stList.add(hashmap);
            listDataChild.put(i + "", stList);
            i++;
        }
    }

    /**
     * Unlike a flat response, the arrays sit inside the "items" object. Short or unparsable text
     * gives an empty list, and an entry that fails partway leaves the maps parsed before it in the
     * list.
     */
    public ArrayList<HashMap<String, String>> parseList(String returnString,String obtString) {
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        try {
            if (returnString.length() > 1) {
                JSONObject jsonObject = new JSONObject(returnString);//step1:解析json中的大分類
                JSONArray jsonArray = jsonObject.getJSONObject("items").getJSONArray(obtString);
                for (int i = 0; i < jsonArray.length() ; i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    if (!jsonArray.isNull(i)) {
                        JSONObject jsonObject2 = jsonArray.getJSONObject(i);//step2:解析json中的子分類
                        Iterator iterator = jsonObject2.keys();
                        while (iterator.hasNext()) {
                            String key = (String)iterator.next();//step3:取得json的各個欄位
                            map.put(key, jsonObject2.getString(key).trim());//step4:將解析出來的資料放到map裡面
                        }
                        list.add(map);
                    }
                }
            }
        }catch (Exception e) {
            Log.d(TAG, "parseList Error:" + e.toString());
        }
        return list;
    }

    @Override
    protected void onDestroy(){
        Log.d(TAG,"onDestroy");
        // A cancelled AsyncTask does not call onPostExecute, so no list is built after the
        // activity is gone.
        if (getCourseDetailData != null)
            getCourseDetailData.cancel(true);
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        super.onDestroy();
    }

    private int getLayoutId() {
        return R.layout.evl_ta_page;
    }

    /**
     * Holds the Dialog created by the last showDialog call; dismiss must only be called after
     * showDialog has set it.
     */
    public class ViewDialog {
        private Dialog d;

        public void showDialog(Activity activity, View view, String big) {
            d = new Dialog(activity);
            // requestWindowFeature must be called before setContentView, and setLayout after it,
            // so the window size applies to the set content.
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setCancelable(false);
            d.setContentView(view);

            // "99" makes the dialog fill the screen; any other code keeps the full width and wraps
            // the height.
            if ("99".equals(big)) {
                d.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            } else {
                d.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }
            d.show();
        }

        public void dismiss() {
            d.dismiss();
        }
    }
}
