/*
 * Shows a student's answer and question records for one chosen class in two tabs, plus a pop-up
 * with the details of a single answered item. onCreate reads an optional preselected class, starts
 * GetCurrentClassData to fetch the class list, and builds the tabs. The class list fills the
 * spinner, and each spinner or tab selection starts GetQAData or GetAskData according to
 * queryType. Those tasks replace the shared list fields, and showList binds the result to
 * whichever ListView lv points at. getExamData fetches one item into examMap and examDataList, and
 * show99View turns them into a full-screen dialog built in code. All tasks share one
 * ProgressDialog.
 */
package tw.edu.belmelin.act;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayout.OnTabSelectedListener;
import com.google.android.material.tabs.TabLayout.Tab;
import com.google.android.material.tabs.TabLayout.TabLayoutOnPageChangeListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.belmelin.adapter.IRSRecordListViewAdapter;
import tw.edu.belmelin.resource.ServerResource;
import tw.edu.belmelin.tool.ImageDownloaderTask;
import tw.edu.belmelin.tool.ImageTool;

public class IRSRecordActivity extends Activity {
	
	private final static String TAG = IRSRecordActivity.class.getSimpleName();
	private Bundle bundle;	
	private MyApplication globalVariable;
	private TabLayout mTablayout;
	private ViewPager mViewPager;
	/**
	 * Holds the two tab pages in tab order. createTab fills it, and both the pager adapter and the
	 * tab listener index into it by position.
	 */
	private List<View> pageList;
	private TextView myTitle;
	private ServerResource serverResource;
	private ProgressDialog progressDialog;
	private Spinner classSpinner;	
	
	/**
	 * Course number (cono) of the chosen class. It starts from the intent extra, if there is one,
	 * so initClassSpinner can preselect it. Each spinner selection then overwrites it, and the
	 * list tasks send it as cono.
	 */
	private String queryClass;
	private String queryType = "1" ; //1-問答,2-詢問

	/**
	 * Parallel arrays built by initClassSpinner: classKey holds the shown names and classValue the
	 * cono at the same index, so a spinner position maps straight to a course number.
	 */
	private String [] classKey;
	private String [] classValue;
	
	private boolean isEnglish = false;
    /**
     * Used by show99View to size columns as percentages of the screen width.
     */
    protected Display display;
	
	/**
	 * Stays null until a class-list request parses, which initClassSpinner allows for.
	 */
	private ArrayList<HashMap<String, String>> classDataList;
	/**
	 * Each list task replaces qaDataList or askDataList with a new list, and with an empty one on
	 * failure.
	 */
	private ArrayList<HashMap<String, String>> qaDataList;
	private ArrayList<HashMap<String, String>> askDataList;
	private ArrayList<HashMap<String, String>> examDataList;
	/**
	 * examMap and examDataList are written by GetExamData and read by show99View, and they keep
	 * their last values between detail requests.
	 */
	private HashMap<String, String> examMap;
	
	/**
	 * Points at the ListView of the tab selected last, so a finished list task fills the page that
	 * is current when it completes.
	 */
	private ListView lv;
	/**
	 * Prefix to which an item's imgPath is appended to form the download address passed to
	 * ImageDownloaderTask.
	 */
	private String imageUrl = "https://files.example:443/ImageServer/file.serv?fileID=";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate start");
		super.onCreate(savedInstanceState);
		// Must run before any findViewById call, since title_txt, dep, tabs and pager all come
		// from this layout.
		setContentView(getLayoutId());
		
        // Extras are absent when the activity is started without any, and queryClass then stays
        // null so nothing is preselected.
        bundle = this.getIntent().getExtras();
        if (bundle!=null) {
    	 	queryClass = bundle.getString("queryClass");
        }
        
		serverResource = ServerResource.getInstance(getApplicationContext());
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();	
		isEnglish = getResources().getString(R.string.app_locale).equals("en")?true:false;
		// A single dialog is shared by every task: each shows it in onPreExecute and dismisses it
		// in onPostExecute.
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(isEnglish?"Loading..":"讀取中...");
		progressDialog.setMessage(isEnglish?"Please wait":"請稍候");
		progressDialog.setCanceledOnTouchOutside(false);		
		globalVariable = (MyApplication)getApplication();
        myTitle = (TextView)findViewById(R.id.title_txt);
        myTitle.setText(getResources().getString(R.string.mykmu_icon_title7_2));
	 				
        // The class list arrives asynchronously, so createTab runs before the spinner has any
        // entries.
        new GetCurrentClassData().execute();
       
        createTab();
	 			
        Log.d(TAG, "onCreate End");
	}
	
	private int getLayoutId() {
		return R.layout.irs_record_page;
	}	
 
	 /**
	  * Posts the user's stuno to the class-list URL and stores the items array as classDataList.
	  * onPostExecute then runs initClassSpinner on the UI thread whether the request worked or
	  * not.
	  */
	 private class GetCurrentClassData extends AsyncTask < String, Integer, String > {
		 private String result="",resultString="", returnCode = "";
		 private String url = getResources().getString(R.string.URL_IRS_STU_CLASS);
		 @Override
		 protected void onPreExecute() {
			 super.onPreExecute();
			 progressDialog.show();
		 }
		 @Override
		 protected String doInBackground( String ...params) {
			try {
				HashMap< String, String> parameters = new HashMap < String, String> ();
				parameters.put("stuno", globalVariable.UserID);	
				resultString = serverResource.getWebServiceDataUsingPost(url, parameters);	
				JSONObject receivejo = new JSONObject(resultString);
				// A reply without a result field throws here, so classDataList is left unchanged
				// (null on the first load) and initClassSpinner builds an empty spinner.
				returnCode = receivejo.getString("result");
				result = "true";
				classDataList = parseList(resultString, "items");	
			} catch (Exception e) {
				result = "false";	
				Log.d(TAG, "Exception:" + e.toString() );	
			}
			return "更新完成";
		}			
		@Override
		protected void onPostExecute( String s) {
			super.onPostExecute(s);
		 	progressDialog.dismiss();
		 	initClassSpinner();
		}
	}	
	 
	 /**
	  * Maps the selected position to its cono. A null or empty course number shows a centred toast
	  * instead of starting a load.
	  */
	 private OnItemSelectedListener classSelectListener = new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView <? > parent, View view, int position,	long id) {
				queryClass = classValue[classSpinner.getSelectedItemPosition()];
					if (null!=queryClass && !"".equals(queryClass)) {
						// queryType decides which list is refreshed, so changing the class reloads
						// the data of the tab that is open.
						if (queryType.equals("1")) {
							new GetQAData().execute();
						} else {
							new GetAskData().execute();
						}
					} else {
						Toast toast = Toast.makeText(IRSRecordActivity.this, "課程不能空白", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
			}
			@Override
			public void onNothingSelected(AdapterView <? > parent) {
			}
	};
	 
	/**
	 * Rebuilds the spinner from classDataList and preselects the entry whose cono equals
	 * queryClass. For entries A (cono 101) and B (cono 205) with queryClass "205", selPos becomes
	 * 1. With no match, or a null queryClass, position 0 is used.
	 */
	private void initClassSpinner() {
		classSpinner = (Spinner) findViewById(R.id.dep);
		
		// the class list stays unset when loading it failed
		if (classDataList == null) {
			classDataList = new ArrayList<HashMap<String, String>>();
		}
		
		classKey = new String[classDataList.size()];
		classValue = new String[classDataList.size()];
		int selPos=0;
		for (int i = 0; i < classKey.length; i++) {
			// The shown name is taken from englishco or chineseco depending on the app locale.
			classKey[i] = classDataList.get(i).get(isEnglish?"englishco":"chineseco");
			classValue[i] = classDataList.get(i).get("cono");
    		if (classDataList.get(i).get("cono").equals(queryClass))  {
    			selPos = i;
    		}
		}		

		ArrayAdapter <String> adapter = new ArrayAdapter <String> (IRSRecordActivity.this , android.R.layout.simple_spinner_item, classKey);	
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		classSpinner.setAdapter(adapter);
		classSpinner.setSelection(selPos);
		// The listener is set after the arrays and adapter are filled, so any selection it sees
		// can already be looked up in classValue.
		classSpinner.setOnItemSelectedListener(classSelectListener); 
	}
	 
	 /**
	  * Posts stuno and the current cono to the question-and-answer list URL and stores the items
	  * array as qaDataList.
	  */
	 private class GetQAData extends AsyncTask < String, Integer, String > {
		 private String result="",resultString="", returnCode = "";
		 private String url = getResources().getString(R.string.URL_IRS_STU_QALIST);
		 @Override
		 protected void onPreExecute() {
			 super.onPreExecute();
			 progressDialog.show();
		 }
		 @Override
		 protected String doInBackground( String ...params) {
			try {
				HashMap< String, String> parameters = new HashMap < String, String> ();
				parameters.put("stuno", globalVariable.UserID);
				// queryClass is read on the worker thread when the task runs, so a selection made
				// meanwhile decides which class is sent.
				parameters.put("cono", queryClass);
				Log.d(TAG, "map:" + parameters.toString());
				resultString = serverResource.getWebServiceDataUsingPost(url, parameters);	
				JSONObject receivejo = new JSONObject(resultString);
				returnCode = receivejo.getString("result");
				result = "true";
				qaDataList = parseList(resultString, "items");
			} catch (Exception e) {
				result = "false";	
				// An empty list on failure gives showList a list to bind instead of the result of
				// an earlier class.
				qaDataList = new ArrayList<HashMap<String, String>>();
				Log.d(TAG, "Exception:" + e.toString() );	
			}
			return "更新完成";
		}			
		@Override
		protected void onPostExecute( String s) {
			super.onPostExecute(s);
		 	progressDialog.dismiss();
		 	// showList chooses between qaDataList and askDataList by queryType at the time it
		 	// runs, not by which task finished. A failed request leaves an empty list.
		 	showList();
		}
	}
	 
	 /**
	  * Same flow as GetQAData against the asked-questions URL, storing into askDataList.
	  */
	 private class GetAskData extends AsyncTask < String, Integer, String > {
		 private String result="",resultString="", returnCode = "";
		 private String url = getResources().getString(R.string.URL_IRS_STU_ASKLIST);
		 @Override
		 protected void onPreExecute() {
			 super.onPreExecute();
			 progressDialog.show();
		 }
		 @Override
		 protected String doInBackground( String ...params) {
			try {
				HashMap< String, String> parameters = new HashMap < String, String> ();
				parameters.put("stuno", globalVariable.UserID);
				parameters.put("cono", queryClass);
				resultString = serverResource.getWebServiceDataUsingPost(url, parameters);	
				JSONObject receivejo = new JSONObject(resultString);
				returnCode = receivejo.getString("result");
				result = "true";
				askDataList = parseList(resultString, "items");
			} catch (Exception e) {
				result = "false";	
				askDataList = new ArrayList<HashMap<String, String>>();
				Log.d(TAG, "Exception:" + e.toString() );	
			}
			return "更新完成";
		}			
		@Override
		protected void onPostExecute( String s) {
			super.onPostExecute(s);
		 	progressDialog.dismiss();	
		 	showList();
		}
	}
	 
	 /**
	  * Creates the two tabs and two pages inflated from the same layout, so each page has its own
	  * R.id.listView. It then wires the pager and the listeners.
	  */
	 private void createTab() {
		 pageList = new ArrayList<View>();
		 
		 mTablayout= (TabLayout) findViewById(R.id.tabs);
		 
	     mTablayout.addTab(mTablayout.newTab().setText(isEnglish?"Answering":"作答記錄"));
	     mTablayout.addTab(mTablayout.newTab().setText(isEnglish?"Questioning":"提問記錄"));
	      
		 // Inflated without a parent; the pager adapter attaches each page to the container in
		 // instantiateItem.
		 View view1 = LayoutInflater.from(this).inflate(R.layout.irs_record_page_tab1, null);
		 View view2 = LayoutInflater.from(this).inflate(R.layout.irs_record_page_tab1, null);

		 pageList.add(view1);
		 pageList.add(view2);
		 
		 // lv starts on the first page, matching the initial queryType of "1".
		 lv = (ListView)view1.findViewById(R.id.listView);

		 mViewPager = (ViewPager)findViewById(R.id.pager); 
	     mViewPager.setAdapter(new SamplePagerAdapter());
	        
	     initListener();
	 }
	 
	/**
	 * Links tabs and pager both ways. A tab tap moves the pager, and a swipe selects the tab
	 * through TabLayoutOnPageChangeListener. That selection fires onTabSelected too, so swiping
	 * also reloads the list.
	 */
	private void initListener() {
		 
		mTablayout.setOnTabSelectedListener(new OnTabSelectedListener() {
				
			@Override
			public void onTabSelected(Tab tab) {      
				Log.d(TAG, "tab pos is " + tab.getPosition());      
				mViewPager.setCurrentItem(tab.getPosition());
				
		        if (tab.getPosition() == 0) {
		        	// lv and queryType are changed before the task starts, so showList later binds
		        	// this page's ListView to the matching list.
		        	View view = pageList.get(tab.getPosition());
		       	 	lv = (ListView)view.findViewById(R.id.listView);
		       	 	queryType = "1";
					new GetQAData().execute();
				} else if (tab.getPosition() == 1) {
					View view = pageList.get(tab.getPosition());
					lv = (ListView)view.findViewById(R.id.listView);					
					queryType = "2";	
					new GetAskData().execute();
				}				
			}        
			
			// Reselecting the current tab neither reloads nor rebinds.
			@Override public void onTabUnselected(Tab tab) {}    
			
			@Override public void onTabReselected(Tab tab) {}
		});   
	 
		mViewPager.addOnPageChangeListener(new TabLayoutOnPageChangeListener(mTablayout));   
	}	
	 
	/**
	 * Serves the fixed views in pageList, using each view as its own page key, so isViewFromObject
	 * is a plain identity test.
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
	   
	   /**
	    * The same view object is added again each time its page is needed, so the ListView keeps
	    * the adapter that was bound earlier.
	    */
	   public Object instantiateItem(ViewGroup container, int position) {      
		   container.addView(pageList.get(position));
		   return pageList.get(position);   
		   }
		     
	   @Override   
	   public void destroyItem(View container, int position, Object object) {     
		   View view = (View) object;       
		   ((ViewPager) container).removeView(view);
	   	}
   }		
	
	/**
	 * Builds a new adapter on each call from qaDataList or askDataList, chosen by queryType,
	 * showing the title11 and title12 fields in the item layout, and sets it on lv.
	 */
	private void showList() {
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		
		IRSRecordListViewAdapter adapter=null;
		if (queryType.equals("1")) {		
			adapter = new IRSRecordListViewAdapter(this, qaDataList, R.layout.evl_class_list_item_v2, new String[] {"title11","title12"}, new int[] {R.id.title11,R.id.title12});
		} else {
			adapter = new IRSRecordListViewAdapter(this, askDataList, R.layout.evl_class_list_item_v2, new String[] {"title11","title12"}, new int[] {R.id.title11,R.id.title12});
		}	
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView <?> parent, View v, int position, long id) {  
	    	    HashMap<String, String> map = (HashMap<String, String>)lv.getItemAtPosition(position);
			}
		});
	}	 
	 
	/**
	 * Starts GetExamData with quid as its single task parameter.
	 */
	public void getExamData(String quid) {
		new GetExamData().execute(quid); 	 
	 }	
	 
	 /**
	  * Posts stuno and quid to the detail URL, parses the reply's items object into examMap and
	  * its subquList array into examDataList, then builds the dialog in onPostExecute.
	  */
	 private class GetExamData extends AsyncTask < String, Integer, String > {
		 private String result="",resultString="", returnCode = "";
		 private String url = getResources().getString(R.string.URL_IRS_STU_EXAM_DETAIL);
		 @Override
		 protected void onPreExecute() {
			 super.onPreExecute();
			 progressDialog.show();
		 }
		 @Override
		 protected String doInBackground( String ...params) {
			try {  
				HashMap< String, String> parameters = new HashMap < String, String> ();
				parameters.put("stuno", globalVariable.UserID);			
				parameters.put("quid", params[0]);
				resultString = serverResource.getWebServiceDataUsingPost(url, parameters);	
				JSONObject receivejo = new JSONObject(resultString);
				returnCode = receivejo.getString("result");
				result = "true";
				// parseExamMap stores every field as a string, so subquList also appears in
				// examMap as raw JSON text. The next lines parse it again into one map per
				// sub-question.
				examMap = parseExamMap(resultString);				
				JSONObject jo = new JSONObject(resultString);
				JSONObject items = jo.getJSONObject("items");
				examDataList  = parseList(items.toString(), "subquList");
				Log.d(TAG, "examDataList size is :" + examDataList.size());
				Log.d(TAG, "examMap is :" + String.valueOf(examMap));
			} catch (Exception e) {
				// On failure examMap and examDataList keep their earlier values, which are null on
				// the first call.
				result = "false";	
				Log.d(TAG, "Exception:" + e.toString() );	
			}
			return "更新完成";
		}			
		@Override
		protected void onPostExecute( String s) {
			super.onPostExecute(s);
		 	progressDialog.dismiss();
		 	// Any exception while building the dialog, such as from missing data or malformed
		 	// option JSON, is logged, and then no dialog is shown.
		 	try {
				show99View();
			} catch (Exception e) {
				Log.d(TAG, "show99View Exception:" + e.toString() );
			}
		}
	}
	 
	 /**
	  * Builds the detail view in code. A header card holds the answer time, teacher, question text
	  * and score. One card follows per sub-question, filled according to its questionType. The
	  * cards sit in a ScrollView inside a RelativeLayout with a close button at the top right,
	  * shown as a full-screen dialog.
	  */
	 public void show99View() throws Exception {
    	LinearLayout dialog_99_layout = new LinearLayout(this);	
    	dialog_99_layout.setOrientation(LinearLayout.VERTICAL);	
    	dialog_99_layout.setBackgroundColor(Color.parseColor("#FFFFFF"));
    	
    	LinearLayout dialog_99_test_title_layout = new LinearLayout(this);	
    	dialog_99_test_title_layout.setOrientation(LinearLayout.VERTICAL);	 	
    	dialog_99_test_title_layout.setBackgroundResource(R.drawable.irs_record_bg);    	
    	
    	TextView myscoreDate = new TextView(this);	
    	myscoreDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    	myscoreDate.setTextColor(Color.BLACK);
    	myscoreDate.setText(examMap.get("ansTime")+"      ");
		Drawable drawable = (getResources().getDrawable(R.drawable.irs_ans_time ));
		// setCompoundDrawables uses the drawable's own bounds, so they are set first, to a 20dp
		// square.
		drawable.setBounds(0,0,ImageTool.dip2px(this, 20), ImageTool.dip2px(this, 20));				
    	myscoreDate.setCompoundDrawables(drawable, null, null, null);
    	
    	TextView myscoreTeacher= new TextView(this);		
    	myscoreTeacher.setTextSize(TypedValue.COMPLEX_UNIT_SP , 18);   
    	myscoreTeacher.setTextColor(Color.BLACK);
    	// Teacher name key depends on the locale: teafEnam for English, teafNam otherwise.
    	myscoreTeacher.setText(examMap.get(isEnglish?"teafEnam":"teafNam"));
		drawable = (getResources().getDrawable(R.drawable.irs_teacher ));
		drawable.setBounds(0,0,ImageTool.dip2px(this, 20), ImageTool.dip2px(this, 20));				
    	myscoreTeacher.setCompoundDrawables(drawable, null, null, null);
    	
    	LinearLayout dialog_99_test_title_layout_1 = new LinearLayout(this);	
    	dialog_99_test_title_layout_1.setOrientation(LinearLayout.HORIZONTAL);	
    	
    	dialog_99_test_title_layout_1.addView(myscoreDate);
    	dialog_99_test_title_layout_1.addView(myscoreTeacher);		
    	dialog_99_test_title_layout.addView(dialog_99_test_title_layout_1);
    	
    	TextView myscoreQ = new TextView(this);  
    	// Columns are sized from the display width: on a 1080-pixel-wide screen the question takes
    	// 1080*50/100 = 540 px and the score 1080*30/100 = 324 px.
    	LayoutParams textParam1 =	new LayoutParams((int) (display.getWidth()* 50 / 100), LayoutParams.WRAP_CONTENT);
		textParam1.gravity = Gravity.LEFT;
		myscoreQ.setLayoutParams(textParam1);
		myscoreQ.setGravity(Gravity.LEFT);
    	myscoreQ.setTextColor(Color.BLACK);
    	myscoreQ.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    	myscoreQ.setText("Q:"+(String)examMap.get("description"));

    	TextView myscoreScore = new TextView(this);   
    	LayoutParams textParam2 =	new LayoutParams((int) (display.getWidth()* 30 / 100), LayoutParams.WRAP_CONTENT);
		textParam2.gravity = Gravity.LEFT;
		myscoreScore.setLayoutParams(textParam2);
		myscoreScore.setGravity(Gravity.LEFT);
    	myscoreScore.setTextColor(Color.BLACK);
    	myscoreScore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    	// With myScore "8" and totalScore "10", the Chinese text reads "得分:8/10".
    	myscoreScore.setText((isEnglish?"Score":"得分:") +  examMap.get("myScore") + "/" +  examMap.get("totalScore"));
    	
    	LinearLayout dialog_99_test_title_layout_2 = new LinearLayout(this);	
    	dialog_99_test_title_layout_2.setOrientation(LinearLayout.HORIZONTAL);	
    	dialog_99_test_title_layout_2.addView(myscoreQ);
    	dialog_99_test_title_layout_2.addView(myscoreScore);
    	dialog_99_test_title_layout.addView(dialog_99_test_title_layout_2);    	
    	dialog_99_layout.addView(dialog_99_test_title_layout);
		
		for (int i=0; i<examDataList.size(); i++) {
			
	    	LinearLayout dialog_99_test_title_layout_3 = new LinearLayout(this);	
	    	dialog_99_test_title_layout_3.setOrientation(LinearLayout.VERTICAL);	 	
	    	dialog_99_test_title_layout_3.setBackgroundResource(R.drawable.irs_record_bg);    
			
			HashMap<String, String> map = examDataList.get(i);
			String questionType = map.get("questionType");
			
			TextView qaTitle = new TextView(this); 
			qaTitle.setTextColor(Color.BLACK);
			qaTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			// Numbering starts at 1, so the first sub-question (i = 0) is labelled "1.".
			qaTitle.setText((i + 1)+"." + map.get("description"));
			dialog_99_test_title_layout_3.addView(qaTitle);
			
			TextView scoreTextView = new TextView(this);	
			scoreTextView.setTag("timer");
			LayoutParams textParam11 =	new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			textParam11.gravity = Gravity.RIGHT;	
			textParam11.leftMargin = ImageTool.dip2px(this, 5);
			textParam11.rightMargin = ImageTool.dip2px(this, 5);
			textParam11.topMargin = ImageTool.dip2px(this, 5);
			textParam11.bottomMargin = ImageTool.dip2px(this, 5);
			
			scoreTextView.setLayoutParams(textParam11);	
			
			scoreTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			scoreTextView.setTextColor(Color.BLACK);
			scoreTextView.setText((isEnglish?"  Score":"  得分:") + map.get("scoreDesc") + "  ");
			scoreTextView.setBackgroundResource(R.drawable.irs_record_btn_detail);			
			dialog_99_test_title_layout_3.addView(scoreTextView);		
			
			String imgPath = map.get("imgPath");
			ImageView imageView = new ImageView(this);
			LayoutParams viewParam =	new LayoutParams(LayoutParams.WRAP_CONTENT,ImageTool.dip2px(this, 150));
			viewParam.gravity = Gravity.CENTER;
			imageView.setLayoutParams(viewParam);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);			
			final String finalFileName = imgPath;
			String finalUrl = imageUrl +finalFileName;
			// An image view, its zoom-on-tap handler and its caption are added only for a
			// non-empty imgPath.
			if (!"".equals(finalFileName)) {
				imageView.setOnClickListener(new OnClickListener() {
		       		  public void onClick(View v) {
		       			  Intent intent = new Intent(IRSRecordActivity.this, ZoomImageActivity.class);
		       			  intent.putExtra("imgFileName", finalFileName);   
		       			  intent.putExtra("header", "");  
		       			  intent.putExtra("inSampleSize", "1");  
		       			  startActivity(intent);
		       		  }
		       	  });
				// The downloader gets the full address and the file name, while the zoom activity
				// receives only the file name.
				new ImageDownloaderTask(imageView, null, this).execute(finalUrl, finalFileName);		
				dialog_99_test_title_layout_3.addView(imageView);
				TextView imgText = new TextView(this); 
				imgText.setText(isEnglish?"Click image to enlarge":"點擊圖片可放大");
				imgText.setTextColor(Color.BLACK); 
				LayoutParams textParam =	new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				textParam.gravity = Gravity.CENTER;
				imgText.setLayoutParams(textParam);
				dialog_99_test_title_layout_3.addView(imgText);
			}

			
			// Type "2" lists options in a RadioGroup, type "3" adds a CheckBox per option directly
			// to the card, and type "4" shows the student's answer in a read-only EditText. Any
			// other type shows only the title, score and optional image.
			if ("2".equals(questionType)) {
				RadioGroup radioButton = new RadioGroup(this);
				radioButton.setTag("radioGroup"+i);
				// optionList holds a JSON array as text because parseList stored each field with
				// getString. Each element needs optKey, optVal and correct, or the get call throws
				// and the whole dialog is dropped.
				JSONArray answerList = new JSONArray(map.get("optionList"));
				for (int j=0; j<answerList.length(); j++) {
					JSONObject joAnswer = answerList.getJSONObject(j);					
					
					RadioButton answerRadioButton = new RadioButton(this);
					answerRadioButton.setTag("radioButton"+(j+1));
					answerRadioButton.setTextColor(Color.BLACK); 
					answerRadioButton.setText(joAnswer.getString("optKey")+"."+joAnswer.getString("optVal"));
					// setTag with an id key uses a separate slot from the plain tag set above, so
					// both values are kept.
					answerRadioButton.setTag(R.id.btn, joAnswer.getString("optKey"));				
					// Options are disabled and checked by their correct flag, so they show the
					// right answers. The student's own choice appears as text below.
					answerRadioButton.setEnabled(false);
					answerRadioButton.setChecked(joAnswer.getBoolean("correct"));
					radioButton.addView(answerRadioButton);		
				}
				dialog_99_test_title_layout_3.addView(radioButton);
				
				TextView myAnsText = new TextView(this); 
				LayoutParams textParam =	new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
				textParam.leftMargin = ImageTool.dip2px(this, 5);
				textParam.rightMargin = ImageTool.dip2px(this, 5);
				textParam.topMargin = ImageTool.dip2px(this, 5);
				textParam.bottomMargin = ImageTool.dip2px(this, 5);
				myAnsText.setLayoutParams(textParam);
	        	myAnsText.setTextColor(Color.BLACK);	   
				myAnsText.setText((isEnglish?"My ans:":"我的答案:") + map.get("myAnswer"));
				dialog_99_test_title_layout_3.addView(myAnsText);				
				
			} else if ("3".equals(questionType)) {
				JSONArray answerList = new JSONArray(map.get("optionList"));
				for (int j=0; j<answerList.length(); j++) {
					JSONObject joAnswer = answerList.getJSONObject(j);					
					
					CheckBox answerCheckBox = new CheckBox(this);
					answerCheckBox.setTag("checkBox"+i+"_"+(j+1));		
					answerCheckBox.setTextColor(Color.BLACK); 
					answerCheckBox.setText(joAnswer.getString("optKey")+"."+joAnswer.getString("optVal"));
					answerCheckBox.setTag(R.id.btn, joAnswer.getString("optKey"));
					
					answerCheckBox.setChecked(joAnswer.getBoolean("correct"));
					answerCheckBox.setEnabled(false);
					
					dialog_99_test_title_layout_3.addView(answerCheckBox);	
				}
				
				TextView myAnsText = new TextView(this); 
				LayoutParams textParam =	new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
				textParam.leftMargin = ImageTool.dip2px(this, 5);
				textParam.rightMargin = ImageTool.dip2px(this, 5);
				textParam.topMargin = ImageTool.dip2px(this, 5);
				textParam.bottomMargin = ImageTool.dip2px(this, 5);
				myAnsText.setLayoutParams(textParam);
	        	myAnsText.setTextColor(Color.BLACK);
				myAnsText.setText((isEnglish?"My ans:":"我的答案:") + map.get("myAnswer"));
				dialog_99_test_title_layout_3.addView(myAnsText);	
				
			} else if ("4".equals(questionType)) {
        		EditText editText = new EditText(this);   
        		LayoutParams textParam =	new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
				textParam.leftMargin = ImageTool.dip2px(this, 5);
				textParam.rightMargin = ImageTool.dip2px(this, 5);
				textParam.topMargin = ImageTool.dip2px(this, 5);
				textParam.bottomMargin = ImageTool.dip2px(this, 5);
        		editText.setLayoutParams(textParam); 
        		editText.setEnabled(false);
        		editText.setTag("edit1");
               	editText.setTextColor(Color.BLACK);
        		editText.setBackgroundResource(R.drawable.irs_record_blue_round);
        		editText.setText(map.get("myAnswer"));
        		dialog_99_test_title_layout_3.addView(editText);    
	        	
				TextView stdAnsText = new TextView(this); 
				// A new params object is assigned to textParam2, so myscoreScore keeps the one it
				// was given earlier.
				textParam2 =	new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
				textParam2.leftMargin = ImageTool.dip2px(this, 5);
				textParam2.rightMargin = ImageTool.dip2px(this, 5);
				textParam2.topMargin = ImageTool.dip2px(this, 5);
				textParam2.bottomMargin = ImageTool.dip2px(this, 5);
				stdAnsText.setLayoutParams(textParam2);
	        	stdAnsText.setTextColor(Color.BLACK);
				stdAnsText.setText((isEnglish?"Right ans:":"標準答案:") +  map.get("stdAnswer"));
				// The standard-answer line is added only when stdAnswer is non-empty.
				if (!"".equals(map.get("stdAnswer"))) {
					dialog_99_test_title_layout_3.addView(stdAnsText);
				}					
			}
			
			dialog_99_layout.addView(dialog_99_test_title_layout_3);
		}

    	ScrollView dialog_scrollView = new ScrollView(this);
    	// RelativeLayout params are used because the scroll view's parent is a RelativeLayout.
    	RelativeLayout.LayoutParams scrollParam =	new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
    	dialog_scrollView.setLayoutParams(scrollParam);
    	dialog_scrollView.addView(dialog_99_layout);	
		
		RelativeLayout layout = new RelativeLayout(this);
		// The scroll view is added before the button, so the button is drawn above the content in
		// the top-right corner.
		layout.addView(dialog_scrollView);
		
		Button btnclose = new Button(this);
		btnclose.setBackgroundResource(R.drawable.irs_dialog_close_btn);
    	RelativeLayout.LayoutParams btnParam =	new RelativeLayout.LayoutParams(ImageTool.dip2px(this, 30),ImageTool.dip2px(this, 30));
		btnParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		btnclose.setLayoutParams(btnParam);
		layout.addView(btnclose);
		
		ViewDialog alert = new ViewDialog();	

		// The third argument "99" makes ViewDialog size the window to match the parent in both
		// directions.
		alert.showDialog(this, layout, "99");
		
    	// The listener is attached after the dialog is shown. It only runs on a click, by which
    	// time alert holds the shown dialog.
    	btnclose.setOnClickListener(new OnClickListener() {								
    		@Override
    		public void onClick(View v) {
    			alert.dismiss(); 
    		}
    	});
	 }

	/**
	 * Wraps a Dialog for a view built in code. showDialog must run before dismiss, since dismiss
	 * uses the dialog it creates.
	 */
	public class  ViewDialog {
		private Dialog dialog;
		public void showDialog(Activity activity, View v, String freeQuestion){ 
			dialog = new Dialog(activity);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Not cancelable, so the back key does not close it; the close button in the content
			// does.
			dialog.setCancelable(false);
			dialog.setContentView(v);   

			if ("99".equals(freeQuestion)) {
				// Window size is applied after setContentView. "99" fills the screen, while any
				// other value keeps the full width and wraps the height.
				dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT); 		
			} else {
				dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);			
			}
			dialog.show();  
		}
		public void dismiss(){
			dialog.dismiss();
		}
	}
	 
	 /**
	  * Reads the array under key act from JSON object text and turns each non-null element into a
	  * map of field name to trimmed string. For {"items":[{"cono":" 101 ","n":5},null]} with act
	  * "items", it returns one map {cono="101", n="5"}. Nested objects or arrays are kept as JSON
	  * text. An error stops parsing and returns the maps completed so far, and the result is not
	  * null.
	  */
	 public ArrayList<HashMap<String, String>> parseList(String dataJsonStr, String act) {
		 HashMap<String, String> map = null;
		 ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		 String data = null;
		 try {
		 	// Input of length 0 or 1 cannot hold an object, so it yields an empty list.
		 	if (dataJsonStr.length() > 1) {
		    	JSONArray jsonArray = new JSONObject(dataJsonStr).getJSONArray(act);
		    	Iterator<String> keys;
		    	String key;
		    	JSONObject itemJo;		    	
		    	for(int i=0; i<jsonArray.length(); i++) {
		    		map = new HashMap<String, String>();
		    		// JSON null elements are skipped, so list positions need not match array
		    		// positions.
		    		if (!jsonArray.isNull(i)) {
		    			itemJo = jsonArray.getJSONObject(i);
	    			    keys = itemJo.keys();
	    			    while(keys.hasNext()) {
	    			    	key = (String)keys.next();
	    			    	data = itemJo.getString(key).trim();
	    			    	map.put(key, data);
	    			    }
	    			    list.add(map);
		    		}	    		
		    	}
		 	}
		 }catch(Exception e) {
		 	Log.d(TAG, "parseList Error:" + e.toString());		
		 }
		 return list;
	 }	 
	 
	 /**
	  * Copies each field of the items object into a map as trimmed strings. A missing items
	  * object, or an error, leaves the map empty or with the fields read so far.
	  */
	 public HashMap<String, String> parseExamMap(String dataJsonStr) {
		 HashMap<String, String> map = new HashMap<String, String>();
		 String data;
		 try {
		 	if (dataJsonStr.length() > 1) {
			    	JSONObject jsonObj = new JSONObject(dataJsonStr).getJSONObject("items");
			    	Iterator<String> keys;
			    	String key;
				    keys = jsonObj.keys();
				    while(keys.hasNext()) {
				    	key = (String)keys.next();
				    	data = jsonObj.getString(key).trim();
				    	map.put(key, data);
				    }
		 	}
		 }catch(Exception e) {
		 	Log.d(TAG, "parseExamMap Error:" + e.toString());		
		 }
		 return map;
	 }	 

	/**
	 * Only logs, then defers to the default teardown.
	 */
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
	}	
}
