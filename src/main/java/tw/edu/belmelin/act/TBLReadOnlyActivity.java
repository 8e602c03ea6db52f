/*
 * An Android screen that shows one question set read-only, with the student's answers, the marked
 * correct options and the scores. onCreate clears the root view and starts GetReadOnlyData. That
 * task posts the user ID and the question ID on a background thread and parses the reply into
 * examMap and examDataList, using parseExamMap and parseList. Back on the UI thread, onPostExecute
 * either calls show99View, which builds the whole view tree in code and installs it as the content
 * view, or shows an error dialog. The fields are written by doInBackground before onPostExecute
 * reads them, so show99View must not run before the task finishes.
 */
package tw.edu.belmelin.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.belmelin.tool.ImageDownloaderTask;
import tw.edu.belmelin.tool.ImageTool;

/**
 * Members such as isEnglish, progressDialog, globalVariable, serverResource, display and
 * getStringById are used here but not declared in this class, so they come from BasicActivity.
 */
public class TBLReadOnlyActivity extends BasicActivity{
	private static final String TAG = "TBLReadOnlyActivity";
	private Bundle bundle;
	/**
	 * Holds each field of the reply's "items" object as a trimmed string, including nested arrays
	 * as their JSON text; show99View reads ansTime, the teacher name and description from it.
	 */
	private HashMap<String, String> examMap;
	/**
	 * Holds one map per non-null entry of items.subquList, and each map becomes one card in
	 * show99View.
	 */
	private ArrayList<HashMap<String, String>> examDataList;
	/**
	 * The imgPath file name is appended to this prefix unchanged to form the download URL.
	 */
	private String imageUrl = "https://files.example/tblapi/tbl/download?file=";
	@Override
	protected int getLayoutId() {
		return R.layout.tbl_page;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The intent extras must hold "qutype" and "questionId"; if the intent has no extras,
		// getExtras returns null and the next lines throw.
		bundle = this.getIntent().getExtras();
		((RelativeLayout)findViewById(R.id.root)).removeAllViews();
		setTitle(bundle.get("qutype")+ (isEnglish ? "(Raed Only)" : "(唯讀)"));
		// The post runs off the main thread; onPostExecute then decides between the content and
		// the error dialog.
		new GetReadOnlyData().execute();
	}
	private class GetReadOnlyData extends AsyncTask<String, Integer, String>{
		/**
		 * Field initializers run when the task is constructed on the UI thread, so the service URL
		 * is read from resources there.
		 */
		private String url = getResources().getString(R.string.URL_TBL_STU_GRAT_RO_PREVIEW_QU); 
		private String resultString ="";		
		/**
		 * An empty returnCode means "result" was never read, and both the catch block and the
		 * dialog listener test for that.
		 */
		private String returnCode ="";
		private String rtnCode ="";
		private String reason ="";
		private String ereason ="";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Dismissed in onPostExecute on every path, whether the reply succeeded or not.
			progressDialog.show();
		}
		@Override
		protected String doInBackground(String... params) {
			try{				
			  HashMap<String, String> postMap = new HashMap<String, String>();
	          postMap.put("stuno", globalVariable.UserID);
	          postMap.put("quid", bundle.getString("questionId")); 
	          resultString = serverResource.getWebServiceDataUsingPost(url, postMap);
	          // getString throws if "result" or "rtnCode" is missing, and that skips every later
	          // step. Without a result, the error dialog names the network error and closes the screen.
	          returnCode = new JSONObject(resultString).getString("result");
	          rtnCode = new JSONObject(resultString).getString("rtnCode");
	          // Both parse helpers catch their own errors and return empty containers. A malformed
	          // items object therefore leaves fewer cards rather than raising the error dialog.
	          examMap = parseExamMap(resultString);
	          // If the outer reply has no "items" object, this throws after returnCode is already
	          // set, so reason stays empty and examDataList keeps its earlier value.
	          examDataList = parseList(new JSONObject(resultString).getJSONObject("items").toString(),"subquList");
	          reason = new JSONObject(resultString).optString("reason");
	          ereason = new JSONObject(resultString).optString("ereason");
			}catch(Exception e){
				Log.d(TAG, "Exception:"+e.toString());
				// When the reply was read but a later step failed, reason and ereason keep
				// whatever was parsed, which may be empty.
				if (returnCode.isEmpty())
					reason = ereason = getStringById(R.string.net_error_title);
			}
			// onPostExecute ignores this text and decides by returnCode alone.
			return "更新完成";		
		}	
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// Only the exact string "true" shows the content; "false", an empty code or any other
			// value shows the dialog.
			if("true".equals(returnCode)){
		    	try{
		    		// show99View builds and sets the content only at its end, so if it throws
		    		// partway the screen stays cleared and the error is only logged.
		    		show99View();		
				}catch(Exception e){
					Log.d(TAG, "show99View Exception:"+e.toString());
				}
		    }else{
		    	// The dialog title is the server's reason in the current language, or the network
		    	// error text set in the catch block.
		    	new AlertDialog.Builder(TBLReadOnlyActivity.this)
		        .setTitle(isEnglish ? ereason : reason)
		        .setPositiveButton(isEnglish ? "OK" : "確定", new DialogInterface.OnClickListener() { 	            
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Any rtnCode that contains "90" anywhere, such as "90" or "1905", closes
						// the activity, as does no result at all. Other codes only dismiss the dialog.
						if (rtnCode.contains("90") || returnCode.isEmpty()){
							TBLReadOnlyActivity.this.finish();
						}
					}
				})
	   	        .show();
		    }				
		}
	}
	/**
	 * Builds a header card, one card per examDataList entry, a scroll view and a close button,
	 * then calls setContentView. JSON errors from an optionList abort the whole build.
	 */
	public void show99View() throws Exception {
		LinearLayout layoutList = new LinearLayout(this);
    	layoutList.setOrientation(LinearLayout.VERTICAL);
    	layoutList.setBackgroundColor(Color.parseColor("#FFFFFF"));
    	LinearLayout itemTitle = new LinearLayout(this);
    	itemTitle.setOrientation(LinearLayout.VERTICAL);
    	itemTitle.setBackgroundResource(R.drawable.irs_record_bg);
    		TextView tvBindQu = new TextView(this);
    		tvBindQu.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    		tvBindQu.setTextColor(Color.BLACK);        
    		// The trailing spaces keep the answer time apart from the teacher name in the same
    		// horizontal row.
    		tvBindQu.setText(examMap.get("ansTime")+"      ");        		
    		Drawable d=getResources().getDrawable(R.drawable.irs_ans_time);
    		// setCompoundDrawables draws nothing unless bounds are set, so each icon is sized to a
    		// 20dp square first.
    		d.setBounds(0, 0, ImageTool.dip2px(this, 20), ImageTool.dip2px(this, 20));
    		tvBindQu.setCompoundDrawables(d, null, null, null);
    		TextView ExaTime = new TextView(this);
    		ExaTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    		ExaTime.setTextColor(Color.BLACK);        
			// The teacher name key is chosen by language.
			ExaTime.setText(examMap.get(isEnglish ? "teafEnam" : "teafNam" ));        		
    		d=getResources().getDrawable(R.drawable.irs_teacher);
    		d.setBounds(0, 0, ImageTool.dip2px(this, 20), ImageTool.dip2px(this, 20));
    		ExaTime.setCompoundDrawables(d, null, null, null);    			
    	LinearLayout itemTop = new LinearLayout(this);
    	itemTop.setOrientation(LinearLayout.HORIZONTAL);    			
    	itemTop.addView(tvBindQu);
    	itemTop.addView(ExaTime);	
    	itemTitle.addView(itemTop);
    		
    		LinearLayout.LayoutParams layoutParams;
    		final TextView tvQuestion = new TextView(this);
    		// The question takes 50% of the display width and tvRight takes 30%; on a 1080px wide
    		// screen that is 540px and 324px.
    		layoutParams = new LinearLayout.LayoutParams(display.getWidth()*50/100, LayoutParams.WRAP_CONTENT); 
    		layoutParams.gravity = Gravity.LEFT;
    		tvQuestion.setLayoutParams(layoutParams);
    		tvQuestion.setGravity(Gravity.LEFT);
    		tvQuestion.setTextColor(Color.BLACK);
    		tvQuestion.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    		tvQuestion.setText("Q:"+examMap.get("description"));

    		TextView tvRight = new TextView(this);
    		layoutParams = new LinearLayout.LayoutParams(display.getWidth()*30/100, LayoutParams.WRAP_CONTENT); 
    		layoutParams.gravity = Gravity.LEFT;
    		tvRight.setLayoutParams(layoutParams);
    		tvRight.setGravity(Gravity.LEFT);
    		tvRight.setTextColor(Color.BLACK);
    		tvRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    		
    	LinearLayout itemQu = new LinearLayout(this);
    	itemQu.setOrientation(LinearLayout.HORIZONTAL); 
    	itemQu.addView(tvQuestion);
    	itemQu.addView(tvRight);	
    	itemTitle.addView(itemQu);
		layoutList.addView(itemTitle);
			
    	// The index i gives the shown number i+1 and appears in the radio group and check box
    	// tags.
    	for(int i=0;i<examDataList.size();i++){
	    	LinearLayout itemInner = new LinearLayout(this);
	    	itemInner.setOrientation(LinearLayout.VERTICAL);
	    	itemInner.setBackgroundResource(R.drawable.irs_record_bg);
	    	HashMap<String, String> map=examDataList.get(i);
	    	// Type "2" adds a radio group, "3" adds check boxes and "4" adds a text field; any
	    	// other value shows only the topic, score and image.
	    	final String questionType=map.get("questionType");
	    		TextView tvTopic = new TextView(this);
	    		tvTopic.setTextColor(Color.BLACK);
	    		tvTopic.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
	    		tvTopic.setText((i+1)+"."+map.get("description"));
	    	itemInner.addView(tvTopic);
	    		TextView tvScroeX = new TextView(this);
	    		tvScroeX.setTag("timer");
	    		layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);  
		        layoutParams.gravity = Gravity.RIGHT;
		        layoutParams.leftMargin = ImageTool.dip2px(this, 5);
		        layoutParams.rightMargin = ImageTool.dip2px(this, 5);
		        layoutParams.topMargin = ImageTool.dip2px(this, 5);
		        layoutParams.bottomMargin = ImageTool.dip2px(this, 5);
		        tvScroeX.setLayoutParams(layoutParams);
		        tvScroeX.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		        tvScroeX.setTextColor(Color.BLACK);
		        // A missing scoreDesc key prints the text "null", because string concatenation
		        // turns a null into that word.
		        tvScroeX.setText((isEnglish ? "  Score" : "  得分:")+map.get("scoreDesc")+"  ");
		        tvScroeX.setBackgroundResource(R.drawable.irs_record_btn_detail);
		        itemInner.addView(tvScroeX);
    		
	        // An empty imgPath skips the image; a missing key gives null, which fails the empty
	        // check, so the image block still runs.
	        final String fileName = map.get("imgPath");
			ImageView imgQu=new ImageView(this);
    		layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,ImageTool.dip2px(this, 150));
			layoutParams.gravity = Gravity.CENTER;
			imgQu.setLayoutParams(layoutParams);
			imgQu.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			final String imageUrlFull = imageUrl + fileName;
			if(!"".equals(fileName)){								
				imgQu.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(TBLReadOnlyActivity.this, ZoomImageActivity.class);
						// The zoom screen receives the bare file name, not the full URL.
						intent.putExtra("imgFileName", fileName);
						intent.putExtra("header", "");
						startActivity(intent);
					}
				});
				// The download runs asynchronously and fills imgQu later; the card is added now
				// with its fixed 150dp height.
				new ImageDownloaderTask(imgQu, null, TBLReadOnlyActivity.this).execute(new String[]{
						imageUrlFull, fileName});					
				itemInner.addView(imgQu);
    			TextView tvImgDetail = new TextView(this);
    			tvImgDetail.setText(isEnglish ? "Click image to enlarge" : "點擊圖片可放大");
    			tvImgDetail.setTextColor(Color.BLACK);
    			layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	        layoutParams.gravity = Gravity.CENTER;
    			tvImgDetail.setLayoutParams(layoutParams);
    			itemInner.addView(tvImgDetail);
    			}
			
			if("2".equals(questionType)){
	        	
    			RadioGroup rgOption = new RadioGroup(this);
    			rgOption.setTag("radioGroup"+i);
	        	// optionList arrives as JSON text because parseList stores nested arrays as
	        	// strings, and it is parsed back here.
	        	final JSONArray responseJsonArray = new JSONArray(map.get("optionList"));
	        	for(int j =0;j< responseJsonArray.length();j++){
	        		JSONObject object=responseJsonArray.getJSONObject(j);
	        		RadioButton rbin=new RadioButton(this);
	        		// Setting the keyed tag below leaves this plain tag in place, because keyed
	        		// and plain tags are stored separately.
	        		rbin.setTag("radioButton"+(j+1));
	        		rbin.setTextColor(Color.BLACK);      
	        		rbin.setText(object.getString("optKey")+"."+object.getString("optVal"));
	        		rbin.setTag(R.id.btn,object.getString("optKey"));
	        		rbin.setEnabled(false);
	        		// A RadioGroup keeps at most one button checked as buttons are added. If
	        		// several options are marked correct, only the last one added stays checked.
	        		rbin.setChecked(object.getBoolean("correct"));
	        		rgOption.addView(rbin);
	        	}
	        	itemInner.addView(rgOption);
	        	
		        final TextView tvMyans = new TextView(this);
		    		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		    		layoutParams.leftMargin = ImageTool.dip2px(this, 5);
		            layoutParams.rightMargin = ImageTool.dip2px(this, 5);
		            layoutParams.topMargin = ImageTool.dip2px(this, 5);
		            layoutParams.bottomMargin = ImageTool.dip2px(this, 5);
		        	tvMyans.setLayoutParams(layoutParams);
		        	tvMyans.setTextColor(Color.BLACK);
	        	tvMyans.setText((isEnglish ? "My ans:" : "我的答案:")+ map.get("myAnswer"));		        		 	
	        	
	        	itemInner.addView(tvMyans);
				}else if("3".equals(questionType)){

	        	final JSONArray responseJsonArray = new JSONArray(map.get("optionList"));
	        	for(int j =0;j< responseJsonArray.length();j++){
	        		JSONObject object=responseJsonArray.getJSONObject(j);
	        		final CheckBox cbin=new CheckBox(this);	  
	        		// The tag joins the card index and the option number; option 2 of the first
	        		// card is "checkBox0_2".
	        		cbin.setTag("checkBox"+i+"_"+(j+1));
	        		cbin.setTextColor(Color.BLACK);      
	        		cbin.setText(object.getString("optKey")+"."+object.getString("optVal"));
	        		cbin.setTag(R.id.btn,object.getString("optKey"));
	        		// Check boxes are not grouped, so every option marked correct shows as
	        		// checked.
	        		cbin.setChecked(object.getBoolean("correct"));
			        cbin.setEnabled(false);
			        itemInner.addView(cbin);
	        	}
	        	final TextView tvMyans = new TextView(this);
		    		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		    		layoutParams.leftMargin = ImageTool.dip2px(this, 5);
		            layoutParams.rightMargin = ImageTool.dip2px(this, 5);
		            layoutParams.topMargin = ImageTool.dip2px(this, 5);
		            layoutParams.bottomMargin = ImageTool.dip2px(this, 5);
		        	tvMyans.setLayoutParams(layoutParams);
		        	tvMyans.setTextColor(Color.BLACK);
	        	tvMyans.setText((isEnglish ? "My ans:" : "我的答案:") + map.get("myAnswer"));
	        	
	        	itemInner.addView(tvMyans);
			}else if("4".equals(questionType)){
				
				final EditText edInput=new EditText(this);
				layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);  
	        	layoutParams.leftMargin = ImageTool.dip2px(this, 5);
	            layoutParams.rightMargin = ImageTool.dip2px(this, 5);
	            layoutParams.topMargin = ImageTool.dip2px(this, 5);
	            layoutParams.bottomMargin = ImageTool.dip2px(this, 5);
			    	edInput.setLayoutParams(layoutParams);
			    	edInput.setEnabled(false);
			    	edInput.setTag("edit1");
			    	edInput.setTextColor(Color.BLACK);
			    	edInput.setBackgroundResource(R.drawable.irs_record_blue_round);
				edInput.setText(map.get("myAnswer"));	        	

		        TextView tvRight_2 = new TextView(this);
			        	layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			        	layoutParams.leftMargin = ImageTool.dip2px(this, 5);
			            layoutParams.rightMargin = ImageTool.dip2px(this, 5);
			            layoutParams.topMargin = ImageTool.dip2px(this, 5);
			            layoutParams.bottomMargin = ImageTool.dip2px(this, 5);
			        	tvRight_2.setLayoutParams(layoutParams);
			        	tvRight_2.setTextColor(Color.BLACK);
		        	tvRight_2.setText((isEnglish ? "Right ans:" : "標準答案:") +map.get("stdAnswer"));
		        	itemInner.addView(edInput);
		        	// An empty stdAnswer hides the line; a missing key gives null, which passes
		        	// this test and shows "null".
		        	if(!"".equals(map.get("stdAnswer"))){
		        		itemInner.addView(tvRight_2);
		        	}

			}
				
	    	layoutList.addView(itemInner);
    	}

		ScrollView listScroll = new ScrollView(this);
		// The scroll view wraps its content height and scrolls only when the cards are taller than
		// the screen.
		RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		listScroll.setLayoutParams(scrollParams); 
	listScroll.addView(layoutList);
			
    	RelativeLayout layout = new RelativeLayout(this);
	layout.addView(listScroll);
    	
    	Button btnClose = new Button(this);
		btnClose.setBackgroundResource(R.drawable.irs_dialog_close_btn);
		RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(ImageTool.dip2px(this, 30), ImageTool.dip2px(this, 30));  
		// The close button is added after the scroll view, so it is drawn over the top-right
		// corner of the list.
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	btnClose.setLayoutParams(closeParams);
	btnClose.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			TBLReadOnlyActivity.this.finish();
		}
	});
	layout.addView(btnClose);
	// This replaces the view from getLayoutId with the tree built in code.
	setContentView(layout); 
	}

	/**
	 * Copies every key of the top-level "items" object as a trimmed string. Nested objects and
	 * arrays become their JSON text, and JSON null becomes "null".
	 */
	public HashMap<String, String> parseExamMap(String jsonStr){
		HashMap<String, String> map = new HashMap<String, String>();
		JSONObject json;
		String key, value;
		try{
			// An input of length 0 or 1 cannot be a JSON object, so it yields an empty map without
			// parsing.
			if(jsonStr.length()>1){
				json = new JSONObject(jsonStr);
				JSONObject jsonExam = json.getJSONObject("items");
				Iterator<String> iterator = jsonExam.keys();
		        while(iterator.hasNext()){
		            key = iterator.next();
		            value = jsonExam.getString(key).trim();
		            map.put(key, value);
		        }
			}
		}catch(Exception e){
			Log.d(TAG, "parseExamMap Error:"+e.toString());
		}
		return map;
	}
	/**
	 * Reads the array stored under attribute and turns each non-null element into a flat map of
	 * trimmed strings, in the same way as parseExamMap.
	 */
	public ArrayList<HashMap<String, String>> parseList(String jsonStr , String attribute){
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();		
		JSONObject json;
		String key, value;
		try{
			if(jsonStr.length()>1){
				json = new JSONObject(jsonStr);
				JSONArray jsonArray = json.getJSONArray(attribute);
				for(int i=0; i<jsonArray.length(); i++){
					HashMap<String, String> map = new HashMap<String, String>();
					// Null elements are skipped, so list positions and the card numbers in
					// show99View count only non-null entries.
					if(!jsonArray.isNull(i)){
						JSONObject jsonItem = jsonArray.getJSONObject(i);				
						Iterator<String> iterator = jsonItem.keys();
				        while(iterator.hasNext()){
				            key = iterator.next();
				            value = jsonItem.getString(key).trim();
				            map.put(key, value);
				        }
				        list.add(map);
					}
				}
			}
		}catch(Exception e){
			Log.d(TAG, "parseList Error:"+e.toString());
		}
		return list;
	}

	/**
	 * The lifecycle overrides below only log and pass through to the superclass.
	 */
	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		Log.d(TAG, "onPause start");
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy start");
		super.onDestroy();
		
	}
	

}
