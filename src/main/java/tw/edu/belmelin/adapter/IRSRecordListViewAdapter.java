/*
 * Builds each row of the record list in code from a string map. getView sends maps with a "pid"
 * key to parseAskView and all others to parseQAView; both replace the shared alertView field,
 * which getView then returns. parseQAView picks a layout from "questionType": answer only, a
 * details button, disabled radio buttons, disabled checkboxes, or a typed answer. Every row starts
 * with a time and teacher header. Rows with an image name start an ImageDownloaderTask and open
 * ZoomImageActivity on tap. Labels and the teacher-name key switch by the isEnglish flag, which
 * the constructor reads once.
 */
package tw.edu.belmelin.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.belmelin.act.IRSRecordActivity;
import tw.edu.belmelin.act.R;
import tw.edu.belmelin.act.ZoomImageActivity;
import tw.edu.belmelin.tool.ImageDownloaderTask;
import tw.edu.belmelin.tool.ImageTool;

/**
 * 即答紀錄頁的ListView的adapter
 * 
 */

public class IRSRecordListViewAdapter extends SimpleAdapter {

	private static final String TAG = IRSRecordListViewAdapter.class.getSimpleName();
	/**
	 * Kept as IRSRecordActivity rather than a plain Context because the "99" details button calls
	 * its getExamData method; it also starts ZoomImageActivity and supplies resources and new
	 * views.
	 */
	private IRSRecordActivity context;
	/**
	 * Each entry must really be a HashMap<String, String>, because getView casts it to one; any
	 * other Map type fails that cast at runtime.
	 */
	private List<? extends Map<String, ?>> data;
	private LayoutInflater inflater;
	private int resource;
	/**
	 * Holds the row most recently built by parseQAView or parseAskView. Each getView call replaces
	 * it before returning it, so it is only meaningful between a parse call and the return that
	 * follows.
	 */
	private LinearLayout alertView;

	/**
	 * True when the app_locale string resource is exactly "en". It selects "teafEnam" over
	 * "teafNam" for the teacher name and the English over the Chinese label texts.
	 */
	private boolean isEnglish = false;
	/** 螢幕解析度 */
	protected Display display;

	/**
	 * Prefix for question images. The map's "imgPath" value is appended as-is, so the row's file
	 * name becomes the value of the trailing query parameter.
	 */
	private String imageUrl = "https://irs-files.example:443/Irs/file.serv?fileID=";

	/**
	 * The from and to arrays only go to SimpleAdapter; the rows themselves are built by hand in
	 * the parse methods.
	 */
	public IRSRecordListViewAdapter(IRSRecordActivity context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);

		this.data = data;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.resource = resource;
		// Read once here, so a locale change after the adapter is built does not affect its
		// labels.
		isEnglish = context.getString(R.string.app_locale).equals("en");

		// The default display is stored so the "99" layout can size its question text as a share
		// of the screen width.
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The unchecked cast is why getView carries the @SuppressWarnings annotation; it relies on
		// the rule stated on the data field.
		HashMap<String, String> map = (HashMap<String, String>) data.get(position);

		// 有pid的是提問紀錄，其餘為即答紀錄
		if (map.containsKey("pid")) {
			// Each parse call must run before the return below, since alertView is only set inside
			// them.
			parseAskView(map);
		} else {
			parseQAView(map);
		}
		return alertView;
	}

	/**
	 * Builds a quick-answer record row in alertView. The header, question text and image block
	 * repeat in each branch, and only the answer area differs by type. Any exception, such as a
	 * JSONException from a bad "optionList" or a missing option key, is caught and printed, so the
	 * row keeps whatever views were added before the failure.
	 */
	private void parseQAView(HashMap<String, String> data) {
		final HashMap<String, String> map = data;

		// Set before the type checks so that a "questionType" matching none of the branches, or a
		// null one, still gives getView a non-null, empty row.
		alertView = new LinearLayout(context);
		String questionType = map.get("questionType");
		try {
			if ("1".equals(questionType)) {

				alertView = new LinearLayout(context);
				alertView.setOrientation(LinearLayout.VERTICAL);
				alertView.setBackgroundResource(R.drawable.irs_record_bg);

				// 上面的 時間/老師
				TextView timeTextView = new TextView(context);
				// COMPLEX_UNIT_SP makes 18 scale with the user's font size setting, unlike a pixel
				// size.
				timeTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 18);
				timeTextView.setTextColor(Color.BLACK);
				// The six trailing spaces separate the time from the teacher name, which sits to
				// its right in the same horizontal row.
				timeTextView.setText(map.get("ansTime") + "      ");
				Drawable timeDrawable = context.getResources().getDrawable(R.drawable.irs_ans_time);
				// setCompoundDrawables draws nothing for a drawable without bounds, so each icon
				// is given a 20 by 20 dp box before it is attached to the left of its text.
				timeDrawable.setBounds(0, 0, ImageTool.dip2px(context, 20), ImageTool.dip2px(context, 20));
				timeTextView.setCompoundDrawables(timeDrawable, null, null, null);

				TextView teacherTextView = new TextView(context);
				teacherTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 18);
				teacherTextView.setTextColor(Color.BLACK);
				// The map key, not the text, switches with the locale, so the map must carry both
				// "teafEnam" and "teafNam" to show a name in either language.
				teacherTextView.setText(map.get(isEnglish ? "teafEnam" : "teafNam"));
				Drawable brownUpDrawable = context.getResources().getDrawable(R.drawable.irs_teacher);
				brownUpDrawable.setBounds(0, 0, ImageTool.dip2px(context, 20), ImageTool.dip2px(context, 20));
				teacherTextView.setCompoundDrawables(brownUpDrawable, null, null, null);

				LinearLayout upLayout = new LinearLayout(context);
				upLayout.setOrientation(LinearLayout.HORIZONTAL);

				upLayout.addView(timeTextView);
				upLayout.addView(teacherTextView);
				alertView.addView(upLayout);

				// Question: xxxx
				TextView questionTextView = new TextView(context);
				questionTextView.setTextColor(Color.BLACK);
				questionTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 18);
				// Type "1" has no question text or options; the fixed label is followed by the
				// student's answer in parentheses.
				questionTextView.setText("Q:快問快答" + "(" + map.get("myAnswer") + ")");
				alertView.addView(questionTextView);

			} else if ("99".equals(questionType)) {
				// Type "99" shows the description next to a button that loads the full question
				// through the activity.
				alertView = new LinearLayout(context);
				alertView.setOrientation(LinearLayout.VERTICAL);
				alertView.setBackgroundResource(R.drawable.irs_record_bg);

				// 上面的 時間/老師
				TextView timeTextView = new TextView(context);
				timeTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 18);
				timeTextView.setTextColor(Color.BLACK);
				timeTextView.setText(map.get("ansTime") + "      ");
				Drawable timeDrawable = context.getResources().getDrawable(R.drawable.irs_ans_time);
				timeDrawable.setBounds(0, 0, ImageTool.dip2px(context, 20), ImageTool.dip2px(context, 20));
				timeTextView.setCompoundDrawables(timeDrawable, null, null, null);

				TextView teacherTextView = new TextView(context);
				teacherTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 18);
				teacherTextView.setTextColor(Color.BLACK);
				teacherTextView.setText(map.get(isEnglish ? "teafEnam" : "teafNam"));
				Drawable brownUpDrawable = context.getResources().getDrawable(R.drawable.irs_teacher);
				brownUpDrawable.setBounds(0, 0, ImageTool.dip2px(context, 20), ImageTool.dip2px(context, 20));
				teacherTextView.setCompoundDrawables(brownUpDrawable, null, null, null);

				final LinearLayout upLayout = new LinearLayout(context);
				upLayout.setOrientation(LinearLayout.HORIZONTAL);

				upLayout.addView(timeTextView);
				upLayout.addView(teacherTextView);
				alertView.addView(upLayout);

				// Question: xxxx，並附上詳情按鈕
				TextView questionTextView = new TextView(context);
				// Width is 65 percent of the screen in pixels, using integer math with the
				// multiply first: a 1080 px wide display gives 1080*65/100 = 702 px. The rest of
				// the row is left for the 80 dp button and its 5 dp margins.
				LinearLayout.LayoutParams questionTextViewParams = new LinearLayout.LayoutParams(display.getWidth()*65/100,LayoutParams.WRAP_CONTENT);
				questionTextViewParams.gravity=Gravity.LEFT;
				questionTextView.setLayoutParams(questionTextViewParams);
				
				questionTextView.setGravity(Gravity.LEFT);
				questionTextView.setTextColor(Color.BLACK);
				questionTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 18);
				questionTextView.setText("Q:" + map.get("description"));
				
				Button detailsButton = new Button(context);
				// Setting id R.id.btn lets code that holds the row find the button; the same id is
				// also used below as a view tag key for the option views.
				detailsButton.setId(R.id.btn);
				detailsButton.setText(isEnglish?"details":"詳情");
				detailsButton.setTextColor(Color.WHITE);
				detailsButton.setBackgroundResource(R.drawable.irs_record_btn_detail);
				LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(ImageTool.dip2px(context, 80),ImageTool.dip2px(context, 30));
				btnLp.gravity=Gravity.CENTER;
				btnLp.leftMargin=ImageTool.dip2px(context, 5);
				btnLp.rightMargin=ImageTool.dip2px(context, 5);
				btnLp.topMargin=ImageTool.dip2px(context, 5);
				btnLp.bottomMargin=ImageTool.dip2px(context, 5);
				detailsButton.setLayoutParams(btnLp);
				detailsButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Passes this row's "questionId" to the activity; map is final so the
						// listener keeps the row's own map after parseQAView returns.
						context.getExamData(map.get("questionId"));
						
					}
				});

				LinearLayout onelayout = new LinearLayout(context);
				onelayout.setOrientation(LinearLayout.HORIZONTAL);

				onelayout.addView(questionTextView);
				onelayout.addView(detailsButton);
				
				alertView.addView(onelayout);

			//單選
			} else if ("2".equals(questionType)) {
				alertView = new LinearLayout(context);
				alertView.setOrientation(LinearLayout.VERTICAL);
				alertView.setBackgroundResource(R.drawable.irs_record_bg);

				// 上面的 時間/老師
				TextView timeTextView = new TextView(context);
				timeTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 18);
				timeTextView.setTextColor(Color.BLACK);
				timeTextView.setText(map.get("ansTime") + "      ");
				Drawable timeDrawable = context.getResources().getDrawable(R.drawable.irs_ans_time);
				timeDrawable.setBounds(0, 0, ImageTool.dip2px(context, 20), ImageTool.dip2px(context, 20));
				timeTextView.setCompoundDrawables(timeDrawable, null, null, null);

				TextView teacherTextView = new TextView(context);
				teacherTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 18);
				teacherTextView.setTextColor(Color.BLACK);
				teacherTextView.setText(map.get(isEnglish ? "teafEnam" : "teafNam"));
				Drawable brownUpDrawable = context.getResources().getDrawable(R.drawable.irs_teacher);
				brownUpDrawable.setBounds(0, 0, ImageTool.dip2px(context, 20), ImageTool.dip2px(context, 20));
				teacherTextView.setCompoundDrawables(brownUpDrawable, null, null, null);

				LinearLayout upLayout = new LinearLayout(context);
				upLayout.setOrientation(LinearLayout.HORIZONTAL);

				upLayout.addView(timeTextView);
				upLayout.addView(teacherTextView);
				alertView.addView(upLayout);

				// Question: xxxx，並附上選項
				TextView questionTextView = new TextView(context);
				questionTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 18);
				questionTextView.setTextColor(Color.BLACK);
				questionTextView.setText("Q:" + map.get("description"));
				alertView.addView(questionTextView);

				// 放入圖片
				final String fileName = map.get("imgPath");
				// The image view is 150 dp tall with wrap-content width, and CENTER_INSIDE only
				// scales the picture down, keeping its aspect ratio, to fit that height.
				ImageView queImageView = new ImageView(context);
				LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,ImageTool.dip2px(context, 150));
				mlp.gravity=Gravity.CENTER;

				queImageView.setLayoutParams(mlp);
				queImageView.setScaleType(ScaleType.CENTER_INSIDE);
				final String imageFullUrl = imageUrl + fileName;

				// Only an "imgPath" that is exactly the empty string skips the image, the tap
				// handler, the download and the "click to enlarge" hint together.
				if (!"".equals(fileName)) {
					queImageView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context,ZoomImageActivity.class);
							intent.putExtra("imgFileName", fileName);
							intent.putExtra("header", "");
							// inSampleSize and header are sent as strings; the keys must match
							// what ZoomImageActivity reads.
							intent.putExtra("inSampleSize", "1");
							context.startActivity(intent);
						}
					});
					// The download task gets both the full URL and the bare file name. The image
					// view is added to the row at once, without waiting for the task.
					new ImageDownloaderTask(queImageView, null, context).execute(imageFullUrl, fileName);
					alertView.addView(queImageView);
					TextView tvMsg = new TextView(context);
					tvMsg.setText(isEnglish ? "Click image to enlarge" : "點擊圖片可放大");
					tvMsg.setTextColor(Color.BLACK);
					
					LinearLayout.LayoutParams tvMsgLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					tvMsgLp.gravity=Gravity.CENTER;
					tvMsg.setLayoutParams(tvMsgLp);
					alertView.addView(tvMsg);
				}

				// 選項
				RadioGroup radioGroup = new RadioGroup(context);
				radioGroup.setTag("radioGroup");
				// "optionList" must be a JSON array of objects, each with "optKey", "optVal" and a
				// boolean "correct"; a missing key throws and ends the row early.
				JSONArray choiceArr = new JSONArray(map.get("optionList"));
				for (int i = 0; i < choiceArr.length(); i++) {
					JSONObject obj = choiceArr.getJSONObject(i);
					RadioButton radioButton = new RadioButton(context);
					// Each option carries two tags: a plain tag by position ("radioButton1" for
					// the first option) and, under the R.id.btn key, its optKey. Keyed and plain
					// tags are stored separately, so the second call does not replace the first.
					radioButton.setTag("radioButton" + (i + 1));
					radioButton.setTextColor(Color.BLACK);
					radioButton.setText(obj.getString("optKey") + "."
							+ obj.getString("optVal"));
					radioButton.setTag(R.id.btn,obj.getString("optKey"));
					// Buttons are disabled, so the row is read-only. A button is checked when its
					// option has "correct" set to true, so the row marks the correct options, not
					// the student's choice.
					radioButton.setEnabled(false);
					radioButton.setChecked(obj.getBoolean("correct"));
					radioGroup.addView(radioButton);
				}
				radioGroup.setEnabled(false);
				alertView.addView(radioGroup);

				TextView myAnsTextView = new TextView(context);
				LinearLayout.LayoutParams myAnsLp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				myAnsLp.leftMargin=ImageTool.dip2px(context, 5);
				myAnsLp.rightMargin=ImageTool.dip2px(context, 5);
				myAnsLp.topMargin=ImageTool.dip2px(context, 5);
				myAnsLp.bottomMargin=ImageTool.dip2px(context, 5);
				myAnsTextView.setLayoutParams(myAnsLp);
				myAnsTextView.setTextColor(Color.BLACK);
				// The student's own answer appears as text under the options, because the checked
				// state shows the correct options.
				myAnsTextView.setText((isEnglish ? "My ans:" : "我的答案:")+ map.get("myAnswer"));
				alertView.addView(myAnsTextView);

			//多選
			} else if ("3".equals(questionType)) {
				// Type "3" is multiple choice. It is laid out like type "2", but each option is a
				// CheckBox.
				alertView = new LinearLayout(context);
				alertView.setOrientation(LinearLayout.VERTICAL);
				alertView.setBackgroundResource(R.drawable.irs_record_bg);

				// 上面的 時間/老師
				TextView timeTextView = new TextView(context);
				timeTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 18);
				timeTextView.setTextColor(Color.BLACK);
				timeTextView.setText(map.get("ansTime") + "      ");
				Drawable timeDrawable = context.getResources().getDrawable(R.drawable.irs_ans_time);
				timeDrawable.setBounds(0, 0, ImageTool.dip2px(context, 20), ImageTool.dip2px(context, 20));
				timeTextView.setCompoundDrawables(timeDrawable, null, null, null);

				TextView teacherTextView = new TextView(context);
				teacherTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 18);
				teacherTextView.setTextColor(Color.BLACK);
				teacherTextView.setText(map.get(isEnglish ? "teafEnam" : "teafNam"));
				Drawable brownUpDrawable = context.getResources().getDrawable(R.drawable.irs_teacher);
				brownUpDrawable.setBounds(0, 0, ImageTool.dip2px(context, 20), ImageTool.dip2px(context, 20));
				teacherTextView.setCompoundDrawables(brownUpDrawable, null, null, null);

				LinearLayout upLayout = new LinearLayout(context);
				upLayout.setOrientation(LinearLayout.HORIZONTAL);

				upLayout.addView(timeTextView);
				upLayout.addView(teacherTextView);
				alertView.addView(upLayout);

				// Question: xxxx，並附上選項
				TextView questionTextView = new TextView(context);
				questionTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 18);
				questionTextView.setTextColor(Color.BLACK);
				questionTextView.setText("Q:" + map.get("description"));
				alertView.addView(questionTextView);

				// 放入圖片
				final String fileName = map.get("imgPath");
				ImageView queImageView = new ImageView(context);
				LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,ImageTool.dip2px(context, 150));
				mlp.gravity=Gravity.CENTER;

				queImageView.setLayoutParams(mlp);
				queImageView.setScaleType(ScaleType.CENTER_INSIDE);
				final String imageFullUrl = imageUrl + fileName;

				if (!"".equals(fileName)) {
					queImageView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context,ZoomImageActivity.class);
							intent.putExtra("imgFileName", fileName);
							intent.putExtra("header", "");
							intent.putExtra("inSampleSize", "1");
							context.startActivity(intent);						}
					});
					new ImageDownloaderTask(queImageView, null, context).execute(imageFullUrl, fileName);	
					alertView.addView(queImageView);
					TextView tvMsg = new TextView(context);
					tvMsg.setText(isEnglish ? "Click image to enlarge" : "點擊圖片可放大");
					tvMsg.setTextColor(Color.BLACK);
					
					LinearLayout.LayoutParams tvMsgLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					tvMsgLp.gravity=Gravity.CENTER;
					tvMsg.setLayoutParams(tvMsgLp);
					alertView.addView(tvMsg);
				}

				
				
				JSONArray choiceArr = new JSONArray(map.get("optionList"));
				for (int i = 0; i < choiceArr.length(); i++) {
					JSONObject obj = choiceArr.getJSONObject(i);
					// The checkboxes go straight into alertView with no group, so every option
					// marked "correct" stays checked independently.
					CheckBox checkBox = new CheckBox(context);
					checkBox.setTag("checkBox" + (i + 1));
					checkBox.setTextColor(Color.BLACK);
					checkBox.setText(obj.getString("optKey") + "."
							+ obj.getString("optVal"));
					checkBox.setTag(R.id.btn,obj.getString("optKey"));
					checkBox.setChecked(obj.getBoolean("correct"));
					checkBox.setEnabled(false);
					alertView.addView(checkBox);
				}
				
				TextView myAnsTextView = new TextView(context);
				LinearLayout.LayoutParams myAnsLp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				myAnsLp.leftMargin=ImageTool.dip2px(context, 5);
				myAnsLp.rightMargin=ImageTool.dip2px(context, 5);
				myAnsLp.topMargin=ImageTool.dip2px(context, 5);
				myAnsLp.bottomMargin=ImageTool.dip2px(context, 5);
				myAnsTextView.setLayoutParams(myAnsLp);
				myAnsTextView.setTextColor(Color.BLACK);
				myAnsTextView.setText((isEnglish ? "My ans:" : "我的答案:")+ map.get("myAnswer"));
				alertView.addView(myAnsTextView);

			} else if ("4".equals(questionType)) {
				// Type "4" is a written answer: the student's text is shown in a disabled edit
				// box, followed by the standard answer.
				alertView = new LinearLayout(context);
				alertView.setOrientation(LinearLayout.VERTICAL);
				alertView.setBackgroundResource(R.drawable.irs_record_bg);

				// 上面的 時間/老師
				TextView timeTextView = new TextView(context);
				timeTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 18);
				timeTextView.setTextColor(Color.BLACK);
				timeTextView.setText(map.get("ansTime") + "      ");
				Drawable timeDrawable = context.getResources().getDrawable(R.drawable.irs_ans_time);
				timeDrawable.setBounds(0, 0, ImageTool.dip2px(context, 20), ImageTool.dip2px(context, 20));
				timeTextView.setCompoundDrawables(timeDrawable, null, null, null);

				TextView teacherTextView = new TextView(context);
				teacherTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 18);
				teacherTextView.setTextColor(Color.BLACK);
				teacherTextView.setText(map.get(isEnglish ? "teafEnam" : "teafNam"));
				Drawable brownUpDrawable = context.getResources().getDrawable(R.drawable.irs_teacher);
				brownUpDrawable.setBounds(0, 0, ImageTool.dip2px(context, 20), ImageTool.dip2px(context, 20));
				teacherTextView.setCompoundDrawables(brownUpDrawable, null, null, null);

				LinearLayout upLayout = new LinearLayout(context);
				upLayout.setOrientation(LinearLayout.HORIZONTAL);

				upLayout.addView(timeTextView);
				upLayout.addView(teacherTextView);
				alertView.addView(upLayout);

				// Question: xxxx
				TextView questionTextView = new TextView(context);
				questionTextView.setTextColor(Color.BLACK);
				// This question text uses 20 sp, where all other types use 18 sp.
				questionTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 20);
				questionTextView.setText("Q:" + map.get("description"));
				alertView.addView(questionTextView);

				// 放入圖片
				final String fileName = map.get("imgPath");
				ImageView queImageView = new ImageView(context);
				LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,ImageTool.dip2px(context, 150));
				mlp.gravity=Gravity.CENTER;

				queImageView.setLayoutParams(mlp);
				queImageView.setScaleType(ScaleType.CENTER_INSIDE);
				final String imageFullUrl = imageUrl + fileName;

				if (!"".equals(fileName)) {
					queImageView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context,ZoomImageActivity.class);
							intent.putExtra("imgFileName", fileName);
							intent.putExtra("header", "");
							intent.putExtra("inSampleSize", "1");
							context.startActivity(intent);
						}
					});
					new ImageDownloaderTask(queImageView, null, context).execute(imageFullUrl, fileName);		
					alertView.addView(queImageView);
					TextView tvMsg = new TextView(context);
					tvMsg.setText(isEnglish ? "Click image to enlarge" : "點擊圖片可放大");
					tvMsg.setTextColor(Color.BLACK);
					
					LinearLayout.LayoutParams tvMsgLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					tvMsgLp.gravity=Gravity.CENTER;
					tvMsg.setLayoutParams(tvMsgLp);
					alertView.addView(tvMsg);
				}

				
				
				
				EditText editText = new EditText(context);
				LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
				editParams.leftMargin=ImageTool.dip2px(context, 5);
				editParams.rightMargin=ImageTool.dip2px(context, 5);
				editParams.topMargin=ImageTool.dip2px(context, 5);
				editParams.bottomMargin=ImageTool.dip2px(context, 5);
				editText.setLayoutParams(editParams);
				// Disabled so the student's recorded answer shows in edit-box styling but cannot
				// be changed; "edit1" is its plain tag.
				editText.setEnabled(false);
				editText.setTag("edit1");
				editText.setTextColor(Color.BLACK);
				editText.setBackgroundResource(R.drawable.irs_record_blue_round);
				editText.setText(map.get("myAnswer"));
				alertView.addView(editText);
				
				TextView stdAnsTextView = new TextView(context);
			
				LinearLayout.LayoutParams stdAnsLp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				stdAnsLp.leftMargin=ImageTool.dip2px(context, 5);
				stdAnsLp.rightMargin=ImageTool.dip2px(context, 5);
				stdAnsLp.topMargin=ImageTool.dip2px(context, 5);
				stdAnsLp.bottomMargin=ImageTool.dip2px(context, 5);
				stdAnsTextView.setLayoutParams(stdAnsLp);
				stdAnsTextView.setTextColor(Color.BLACK);
				stdAnsTextView.setText((isEnglish ? "Right ans:" : "標準答案:")+ map.get("stdAnswer"));
				// The standard-answer line is built either way but added only when "stdAnswer" is
				// not exactly the empty string.
				if (!"".equals(map.get("stdAnswer"))) {
					alertView.addView(stdAnsTextView);
				}
			}
			// Logs every type, including ones that matched no branch, which leave the empty row
			// set at the start.
			Log.d(TAG, "questionType is " + questionType);
		} catch (Exception e) {
			// A failure is only printed; getView still returns the partly built alertView.
			e.printStackTrace();
		}
	}

	/**
	 * Builds a row for an asked question, that is, any map with a "pid" key. It uses "askTime",
	 * "askDesc" and "replyContent" where quick-answer rows use "ansTime" and "description", and it
	 * follows the same image rules. Exceptions are caught and printed here too, leaving alertView
	 * partly built.
	 */
	private void parseAskView(HashMap<String, String> data) {
		final HashMap<String, String> map = data;
		try {
			// A new layout is created on every call, so views from an earlier row never carry over
			// into this one.
			alertView = new LinearLayout(context);
			alertView.setOrientation(LinearLayout.VERTICAL);
			alertView.setBackgroundResource(R.drawable.irs_record_bg);

			TextView timeTextView = new TextView(context);
			timeTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 18);
			timeTextView.setTextColor(Color.BLACK);
			timeTextView.setText(map.get("askTime") + "      ");
			Drawable timeDrawable = context.getResources().getDrawable(R.drawable.irs_ans_time);
			timeDrawable.setBounds(0, 0, ImageTool.dip2px(context, 20), ImageTool.dip2px(context, 20));
			timeTextView.setCompoundDrawables(timeDrawable, null, null, null);

			TextView teacherTextView = new TextView(context);
			teacherTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 18);
			teacherTextView.setTextColor(Color.BLACK);
			teacherTextView.setText(map.get(isEnglish ? "teafEnam" : "teafNam"));
			Drawable brownUpDrawable = context.getResources().getDrawable(R.drawable.irs_teacher);
			brownUpDrawable.setBounds(0, 0, ImageTool.dip2px(context, 20), ImageTool.dip2px(context, 20));
			teacherTextView.setCompoundDrawables(brownUpDrawable, null, null, null);

			LinearLayout upLayout = new LinearLayout(context);
			upLayout.setOrientation(LinearLayout.HORIZONTAL);

			upLayout.addView(timeTextView);
			upLayout.addView(teacherTextView);
			alertView.addView(upLayout);

			// Question: xxxx
			TextView questionTextView = new TextView(context);
			questionTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 18);
			questionTextView.setTextColor(Color.BLACK);
			questionTextView.setText("Q:" + map.get("askDesc"));
			alertView.addView(questionTextView);

			// 放入圖片
			final String fileName = map.get("imgPath");
			ImageView queImageView = new ImageView(context);
			
			LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,ImageTool.dip2px(context, 150));
			mlp.gravity=Gravity.CENTER;
			
			queImageView.setLayoutParams(mlp);
			queImageView.setScaleType(ScaleType.CENTER_INSIDE);
			final String imageFullUrl = imageUrl + fileName;

			if (!"".equals(fileName)) {
				queImageView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context,ZoomImageActivity.class);
						intent.putExtra("imgFileName", fileName);
						intent.putExtra("header", "");
						intent.putExtra("inSampleSize", "1");
						context.startActivity(intent);
					}
				});
				new ImageDownloaderTask(queImageView, null, context).execute(imageFullUrl, fileName);				
				alertView.addView(queImageView);
				TextView tvMsg = new TextView(context);
				tvMsg.setText(isEnglish ? "Click image to enlarge" : "點擊圖片可放大");
				tvMsg.setTextColor(Color.BLACK);
				
				LinearLayout.LayoutParams tvMsgLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				tvMsgLp.gravity=Gravity.CENTER;
				tvMsg.setLayoutParams(tvMsgLp);
				alertView.addView(tvMsg);
			}

			TextView ansTextView = new TextView(context);
			ansTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 18);
			ansTextView.setTextColor(Color.BLACK);
			ansTextView.setText("A:" + map.get("replyContent"));
			// The "A:" line is added only when "replyContent" is not exactly the empty string, so
			// an unanswered question shows only the header, question and image.
			if (!"".equals(map.get("replyContent"))) {
				alertView.addView(ansTextView);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class ViewHolder {
		ImageView img1;
		TextView img2;
		TextView title11;
		TextView title12;
	}
}
