/*
 * Runs a timed question sequence for one question set: it fetches the server clock, starts a
 * one-second countdown to the "etime" extra, then loads the first sub-question and renders it.
 * Each network task that returns a question wraps its "items" object as {"question": ...} and
 * hands it to parseMsg, which rebuilds root1 and wires buttons to the previous/next, confirm,
 * preview and final-submit tasks. Preview results fill examMap and examDataList, which show99View
 * draws in a full-screen dialog. The isSendTp flag decides whether onPause reports leaving through
 * SendBlockTp, which always closes the activity.
 */
package tw.edu.belmelin.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.belmelin.tool.ImageDownloaderTask;
import tw.edu.belmelin.tool.ImageTool;

/**
 * isEnglish, progressDialog, serverResource, globalVariable, display and getStringById come from
 * the BasicActivity superclass, and every user-facing string below is picked by isEnglish. All
 * AsyncTask subclasses are inner classes, so they read bundle and write this activity's fields;
 * their onPostExecute callbacks run on the main thread, which is where the views are changed.
 */
public class TBLGRATActivity extends BasicActivity {
    /**
     * Intent extras read from onCreate onward. The keys used are "qutype" for the title, "etime"
     * for the countdown end in yyyy-MM-dd HH:mm form, and "questionId", which every request sends
     * as "quid". It is set before any task starts, and the tasks read it from their background
     * threads.
     */
    private Bundle bundle;
    private static final String TAG = TBLGRATActivity.class.getSimpleName();

    /**
     * alertView is recreated by each parseMsg call and holds the question on screen; the checkbox
     * and text-answer listeners search it by tag when clicked, so they read the current question.
     * root1 is the container whose children are replaced with alertView.
     */
    private LinearLayout alertView,root1;
    private ScrollView scrollView;
    /**
     * countDownTime shows the remaining time as HH:MM:SS. tilte1 is the red last-question warning,
     * hidden for each new question and shown only when the server marks it finalQu.
     */
    private TextView countDownTime,tilte1;

    /**
     * Image URLs are formed by appending the question's imgPath value directly to this prefix.
     */
    private String imageUrl = "https://files.example/tblapi/tbl/download?file=";

    // runnable counttime
    private Handler ctHandler;
    /**
     * Server clock text in yyyyMMddHHmmss form, set by GetServerTime and used as the start point
     * by setCountDownTime.
     */
    private String ctServerTime;
    /**
     * Seconds left on the countdown. setCountDownTime sets it once and ctRunnable counts it down
     * on the main thread; a start value of zero or below ends the countdown on the first run.
     */
    private int ctPeriodCount;

    /**
     * Main-thread handler built in initHandler. Message 51 carries the HH:MM:SS text for
     * countDownTime, and message 5 signals that the time is up.
     */
    private Handler handler;
    /**
     * Seconds by which the server clock is ahead of the phone clock. It stays 0 when the
     * server-time request fails or its reply cannot be parsed.
     */
    private long phoneTimeDiff = 0;

    /**
     * Preview data written by GetPreViewData on its background thread and read by show99View after
     * onPostExecute. examMap holds the flattened top-level fields, and examDataList holds one map
     * per sub-question.
     */
    private ArrayList<HashMap<String, String>> examDataList;
    private HashMap<String, String> examMap;

    private ViewDialog alertDialog;
    /**
     * When true, onPause runs SendBlockTp, which closes the activity. Code that leaves on purpose
     * sets it false first: opening ZoomImageActivity, finishing after an error dialog, and
     * SendBlockTp itself. onResume sets it back to true.
     */
    private boolean isSendTp = true;
    /**
     * True when the current single-choice question already has a filled option marked correct. The
     * send button then submits an empty answer instead of requiring a selection. parseMsg resets
     * it for each single-choice question.
     */
    boolean selCorrect = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while the activity is in front. The countdown stays visible, and
        // the screen does not lock and pause the activity, which with isSendTp set would send
        // SendBlockTp and close it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // getExtras returns null when no extras were passed, and the next line would then throw,
        // so callers must supply at least qutype, etime and questionId.
        bundle = this.getIntent().getExtras();
        setTitle("TBL " + bundle.get("qutype"));
        initView();
        // The handler must exist before GetServerTime completes, because setCountDownTime posts
        // ctRunnable, which sends its first message to handler straight away.
        initHandler();
        // The argument is ignored; the task only uses its URL resource.
        new GetServerTime().execute("");
    }

    /**
     * Builds the Handler that updates countDownTime. It is created in onCreate, so it runs on the
     * main looper, and the messages sent by ctRunnable are handled on the UI thread.
     */
    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Time up: this shows an informational dialog whose OK button does nothing, stops
                // further ticks and resets the display to zeros. No answer is submitted here, and
                // the question view stays usable.
                if (msg.what == 5) {
                    new android.app.AlertDialog.Builder(TBLGRATActivity.this)
                            .setTitle(isEnglish ? "Time is up" : "時間到了")
                            .setPositiveButton(isEnglish ? "OK" : "確定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                }
                            })
                            .show();
                    ctHandler.removeCallbacks(ctRunnable);
                    countDownTime.setText("00:00:00");
                } else if (msg.what == 51) {
                    countDownTime.setText(msg.obj + "");
                }
            }
        };
    }

    /**
     * Runs once a second on ctHandler. It shows the remaining ctPeriodCount seconds as HH:MM:SS
     * and reposts itself until the count reaches zero. Example: a count of 3725 gives totalMillis
     * 3,725,000. That yields seconds 3725, minutes 62 and
     * hours 1. After the subtractions below this becomes 5 s and 2 min, shown as "01:02:05". Hours
     * are not folded into days, so 90,000 s shows as "25:00:00".
     */
    final Runnable ctRunnable = new Runnable() {
        public void run() {
            // The whole count is converted once. Seconds, minutes and hours below are each derived
            // from this total and then reduced, so each field keeps only its remainder.
            long totalMillis = ctPeriodCount * 1000;
            long seconds = (totalMillis / (1000));
            long minutes = (totalMillis / (60 * 1000));
            long hours = (totalMillis / (60 * 60 * 1000));
            seconds = seconds - minutes * 60;
            String sec = "";
            // A field below 10 gets a leading zero, so each part shows at least two digits.
            if (Integer.parseInt(seconds + "") > 9) {
                sec = Integer.parseInt(seconds + "") + "";
            } else {
                sec = "0" + Integer.parseInt(seconds + "");
            }
            minutes = minutes - 60 * hours;
            String min = "";
            if (Integer.parseInt(minutes + "") > 9) {
                min = Integer.parseInt(minutes + "") + "";
            } else {
                min = "0" + Integer.parseInt(minutes + "");
            }
            String hr = "";
            if (Integer.parseInt(hours + "") > 9) {
                hr = Integer.parseInt(hours + "") + "";
            } else {
                hr = "0" + Integer.parseInt(hours + "");
            }
            // The count is checked after formatting, so the run that finds zero sends only the
            // time-up message. Example: with a count of 2 the runs show 00:00:02 and then
            // 00:00:01, and the third run, one second after the last display, sends message 5.
            if (ctPeriodCount <= 0) {
                Log.d(TAG, "runnable time is up");
                Message msg = new Message();
                msg.what = 5;
                handler.sendMessage(msg);
            } else {
                // The count drops before the repost, so the next run formats the new value. Only
                // this branch reposts, which is what stops the loop at zero.
                ctPeriodCount--;
                ctHandler.postDelayed(ctRunnable, 1000);
                Message msg = new Message();
                msg.what = 51;
                msg.obj = hr + ":" + min + ":" + sec;
                handler.sendMessage(msg);
            }
        }
    };

    /**
     * Looks up the views of the layout from getLayoutId and resets them: the timer text to zeros
     * and tilte1 to a red warning that this is the last question. parseMsg controls the warning's
     * visibility afterwards.
     */
    private void initView() {
        root1 = (LinearLayout) findViewById(R.id.root1);
        countDownTime = (TextView) findViewById(R.id.countDownTime);
        countDownTime.setText("00:00:00");
        tilte1 = (TextView) findViewById(R.id.tilte1);
        tilte1.setText("注意！最後一題！");
        tilte1.setTextColor(Color.RED);
    }

    /**
     * Gives a button pressed feedback by swapping its background and text color on touch down,
     * then restoring them on touch up. It returns false so the button's own click handling still
     * runs. Other actions, such as cancel, leave the last look in place.
     */
    public void buttonEffect(final Button button) {
        button.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        v.setBackgroundResource(R.drawable.irs_btn_quick_press);
                        ((Button) v).setTextColor(Color.BLUE);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        v.setBackgroundResource(R.drawable.irs_btn_quick);
                        ((Button) v).setTextColor(Color.BLACK);
                        break;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Turns the gap between the server time and the etime extra into ctPeriodCount seconds and
     * starts the ticker. Example: a server time of 13:58:30 and an etime of 14:00 on the same day
     * give 90,000 ms, which is 90 seconds and is first shown as 00:01:30. If either parse fails,
     * dateDiff returns 0. An end time already past gives a negative count. Either way the
     * countdown ends on the first run.
     */
    private void setCountDownTime() {
        Log.d(TAG, "setCountDownTime start ");
        String EndTime = bundle.getString("etime");
        Log.d(TAG, "phoneTimeDiff is " + phoneTimeDiff);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");

        // etime has only minute precision, so the end always falls on a whole minute.
        SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");


        long diff = dateDiff(ctServerTime, formatter, EndTime, formatter2);
        long diffSeconds = (diff / 1000);
        Log.d(TAG, "diff is " + diff);
        // parseInt on the text of a long throws NumberFormatException beyond the int range. The
        // exception reaches the try block in GetServerTime.onPostExecute, which logs it and still
        // loads the first question.
        ctPeriodCount = Integer.parseInt(diffSeconds + "");
        // Created on the main thread, so ctRunnable runs there. onDestroy removes the runnable
        // from this same handler.
        ctHandler = new Handler();
        ctHandler.post(ctRunnable);
        Log.d(TAG, "diffSeconds is " + diffSeconds);
    }

    /**
     * Rescales a drawable to w by h pixels by rendering it to a bitmap at its intrinsic size, then
     * applying a scale matrix. Example: a 60 by 60 drawable with w and h of 120 gets scale factors
     * of 2.0, giving a 120 by 120 bitmap. The drawable needs a positive intrinsic size, since that
     * size is used to create the bitmap.
     */
    Drawable zoomDrawable(Drawable drawable, int w, int h) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Log.d(TAG, "drawable width  is " + width);
        Log.d(TAG, "drawable input w  is " + w);
        Bitmap oldbmp = drawableToBitmap(drawable);
        Matrix matrix = new Matrix();
        float scaleWidth = ((float) w / width);
        float scaleHeight = ((float) h / height);
        matrix.postScale(scaleWidth, scaleHeight);
        // The last argument turns on filtering, which smooths the enlarged pixels.
        Bitmap newbmp = Bitmap.createBitmap(oldbmp, 0, 0, width, height, matrix, true);
        return new BitmapDrawable(newbmp);
    }

    /**
     * Draws the drawable onto a new bitmap of its intrinsic size. Opaque drawables use RGB_565,
     * which takes two bytes per pixel and has no alpha; anything else uses ARGB_8888 to keep
     * transparency. As a side effect, it sets the drawable's bounds to its full size.
     */
    Bitmap drawableToBitmap(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(
                width,
                height,
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                        : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Supplies the layout for this activity; the lookups of root1, countDownTime and tilte1 in
     * initView depend on it.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.tbl_page;
    }

    /**
     * Fetches the server clock with a GET request. On success it stores the time, records the
     * offset from the phone clock and starts the countdown. Whether or not that works,
     * onPostExecute then starts GetGRATFirstQu, so the first question loads even without a
     * countdown.
     */
    private class GetServerTime extends AsyncTask<String, Integer, String> {
        private String resultString = "";
        private String returnCode = "";
        private String reason = "";
        private String ereason = "";
        /**
         * Field initializers run when the task is constructed on the main thread, so the resource
         * is read there, not in doInBackground.
         */
        private String url = getResources().getString(R.string.URL_TBL_SERVER_TIME);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                HashMap<String, String> map = new HashMap<String, String>();
                // Any network or JSON error is logged and leaves returnCode empty, which
                // onPostExecute treats as failure.
                resultString = serverResource.getWebServiceDataUsingGet(url, map);
                returnCode = new JSONObject(resultString).getString("result");
            } catch (Exception e) {
                Log.d(TAG, "Exception:" + e.toString());
            }
            return "更新完成";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if ("true".equals(returnCode)) {
                try {
                    // In this reply, items holds the time text itself rather than an object.
                    ctServerTime = new JSONObject(resultString).getString("items");
                    //「伺服器回傳時間」−「手機時間」的秒數
                    phoneTimeDiff = dateDiff4Phone(ctServerTime) / 1000;
                    Log.d(TAG, "phoneTimeDiff is :" + phoneTimeDiff);
                    setCountDownTime();
                } catch (Exception e) {
                    Log.d(TAG, "parse Qu Exception:" + e.toString());
                }
            }
            // Runs in both outcomes, so the first-question request is made once the time request
            // has ended.
            new GetGRATFirstQu().execute("");
        }
    }

    /**
     * Builds the read-only answer review shown after a preview request. A header from examMap
     * shows the answer time, the teacher, the question text and a score label. Then one panel per
     * entry of examDataList shows the options, with the correct ones checked, and the student's
     * answer. The content sits in a ScrollView with a close button and goes through ViewDialog as
     * a full-screen dialog. JSON errors in any sub-question propagate to GetPreViewData, which
     * logs them and shows nothing.
     */
    public void show99View() throws Exception {
        LinearLayout allContent = new LinearLayout(this);
        allContent.setOrientation(LinearLayout.VERTICAL);
        allContent.setBackgroundColor(Color.parseColor("#FFFFFF"));

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundResource(R.drawable.irs_record_bg);

        // view 1 answer Time
        TextView ansTime = new TextView(this);
        ansTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        ansTime.setTextColor(Color.BLACK);
        // A missing key comes back null and is printed as the text null by string concatenation.
        // The trailing spaces separate this text from the teacher name on the same row.
        ansTime.setText(examMap.get("ansTime") + "      ");
        Drawable mainDw1 = getResources().getDrawable(R.drawable.irs_ans_time);
        mainDw1.setBounds(0,0,ImageTool.dip2px(TBLGRATActivity.this, 20), ImageTool.dip2px(TBLGRATActivity.this, 20));
        ansTime.setCompoundDrawables(mainDw1,null,null,null);

        // view 2 teacher
        TextView teafNam = new TextView(this);
        teafNam.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        teafNam.setTextColor(Color.BLACK);
        // The teacher name key depends on the language setting: teafEnam in English, teafNam
        // otherwise.
        teafNam.setText(examMap.get((isEnglish) ? "teafEnam" : "teafNam"));
        Drawable mainDw2 = getResources().getDrawable(R.drawable.irs_teacher);
        mainDw2.setBounds(0,0,ImageTool.dip2px(TBLGRATActivity.this, 20), ImageTool.dip2px(TBLGRATActivity.this, 20));
        teafNam.setCompoundDrawables(mainDw2,null,null,null);

        LinearLayout ansTimeAndteaf = new LinearLayout(this);
        ansTimeAndteaf.setOrientation(LinearLayout.HORIZONTAL);
        ansTimeAndteaf.addView(ansTime);
        ansTimeAndteaf.addView(teafNam);
        content.addView(ansTimeAndteaf);

        // view 3 description
        TextView description = new TextView(this);
        // Widths are fractions of the display width: 50 percent for the question text and 30
        // percent for the score. On a 1080-pixel-wide display that is 540 and 324 pixels.
        LinearLayout.LayoutParams desc_params = new LinearLayout.LayoutParams(display.getWidth() * 50 / 100, LinearLayout.LayoutParams.WRAP_CONTENT);
        desc_params.gravity = Gravity.LEFT;
        description.setLayoutParams(desc_params);
        description.setGravity(Gravity.LEFT);
        description.setTextColor(Color.BLACK);
        description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        description.setText("Q:" + examMap.get("description"));

        // 總分
        TextView totalScore = new TextView(this);
        LinearLayout.LayoutParams ts_params = new LinearLayout.LayoutParams(display.getWidth() * 30 / 100, LinearLayout.LayoutParams.WRAP_CONTENT);
        ts_params.gravity = Gravity.LEFT;
        totalScore.setLayoutParams(ts_params);
        totalScore.setGravity(Gravity.LEFT);
        totalScore.setTextColor(Color.BLACK);
        totalScore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        String txt = (isEnglish) ? "Score" : "得分:";
        // The score is shown as the label followed by a dash; no total is computed here.
        totalScore.setText(txt.concat("-"));

        LinearLayout totalLiner = new LinearLayout(this);
        totalLiner.setOrientation(LinearLayout.HORIZONTAL);
        totalLiner.addView(description);
        totalLiner.addView(totalScore);
        content.addView(totalLiner);
        allContent.addView(content);

        // Sub-questions are numbered from 1 in list order, so the first map is shown as item 1.
        for (int i = 0; i < examDataList.size(); i++) {

            LinearLayout quCotent = new LinearLayout(this);
            quCotent.setOrientation(LinearLayout.VERTICAL);
            quCotent.setBackgroundResource(R.drawable.irs_record_bg);

            HashMap<String, String> map = examDataList.get(i);
            String questionType = map.get("questionType");

            //description
            TextView description2 = new TextView(this);
            description2.setTextColor(Color.BLACK);
            description2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            description2.setText((i + 1) + "." + map.get("description"));
            quCotent.addView(description2);

            //scoreDesc
            TextView scoreDesc = new TextView(this);
            scoreDesc.setTag("timer");
            LinearLayout.LayoutParams scoreDescParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            scoreDescParams.gravity = Gravity.RIGHT;
            scoreDescParams.leftMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
            scoreDescParams.rightMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
            scoreDescParams.topMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
            scoreDescParams.bottomMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
            scoreDesc.setLayoutParams(scoreDescParams);
            scoreDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            scoreDesc.setTextColor(Color.BLACK);
            String scoreDescTitle = (isEnglish) ? "  Score" : "  得分:";
            scoreDesc.setText(scoreDescTitle + map.get("scoreDesc") + "  ");
            scoreDesc.setBackgroundResource(R.drawable.irs_record_btn_detail);
            quCotent.addView(scoreDesc);

            final String fileName = map.get("imgPath");
            ImageView imageDesc = new ImageView(this);
            LinearLayout.LayoutParams imageDescParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ImageTool.dip2px(TBLGRATActivity.this, 150));
            imageDescParams.gravity = Gravity.CENTER;
            imageDesc.setLayoutParams(imageDescParams);
            imageDesc.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            String imageUrl2 = imageUrl + fileName;
            if (!"".equals(fileName)) {
                imageDesc.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing the flag first stops the onPause caused by ZoomImageActivity
                        // from sending SendBlockTp and closing this activity. onResume sets the
                        // flag back when the user returns.
                        isSendTp = false;
                        Intent intent = new Intent();
                        intent.setClass(TBLGRATActivity.this, ZoomImageActivity.class);
                        intent.putExtra("imgFileName", fileName);
                        intent.putExtra("header", "");
                        intent.putExtra("inSampleSize", "1");
                        startActivity(intent);
                    }
                });
                // The task receives the full URL and the bare file name. Here imgPath serves as
                // both the path and the name, whereas parseMsg passes imgFile as the name.
                new ImageDownloaderTask(imageDesc, null, this).execute(new String[]{imageUrl2, fileName});
                quCotent.addView(imageDesc);

                //Click image to Enlarge
                final TextView clickText = new TextView(this);
                clickText.setText(isEnglish ? "Click image to enlarge" : "點擊圖片可放大");
                clickText.setTextColor(Color.BLACK);
                LinearLayout.LayoutParams clickTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                clickTextParams.gravity = Gravity.CENTER;
                clickText.setLayoutParams(clickTextParams);
                quCotent.addView(clickText);
            }

            // Type 2 is single choice. Every option is shown disabled and is checked when its
            // correct flag is true, so the group marks the right answer, and the student's answer
            // follows as text.
            if ("2".equals(questionType)) {
                //單選
                final RadioGroup r = new RadioGroup(this);
                r.setTag("radioGroup" + i);
                JSONArray jArray = new JSONArray(map.get("optionList"));
                for (int count = 0; count < jArray.length(); count++) {
                    JSONObject jsonObj = jArray.getJSONObject(count);
                    RadioButton rdb = new RadioButton(this);
                    rdb.setTag("radioButton" + (count + 1));
                    rdb.setTextColor(Color.BLACK);
                    rdb.setText(jsonObj.getString("optKey") + "." + jsonObj.getString("optVal"));
                    // The option key is stored under the R.id.btn tag key, separate from the plain
                    // tag string, so both can be read later.
                    rdb.setTag(R.id.btn, jsonObj.getString("optKey"));
                    rdb.setEnabled(false);
                    rdb.setChecked(jsonObj.getBoolean("correct"));
                    r.addView(rdb);
                }
                quCotent.addView(r);

                TextView myAns = new TextView(this);
                LinearLayout.LayoutParams mAParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                mAParams.leftMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                mAParams.rightMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                mAParams.topMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                mAParams.bottomMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                myAns.setLayoutParams(mAParams);
                myAns.setTextColor(Color.BLACK);
                String myAnswer = (isEnglish) ? "My ans:" : "我的答案:";
                myAns.setText(myAnswer + map.get("myAnswer"));
                quCotent.addView(myAns);
            } else if ("3".equals(questionType)) {
                //複選
                JSONArray jArray = new JSONArray(map.get("optionList"));
                for (int count = 0; count < jArray.length(); count++) {
                    JSONObject jsonObj = jArray.getJSONObject(count);
                    CheckBox checkBox = new CheckBox(this);
                    checkBox.setTag("checkBox" + i + "_" + (count + 1));
                    checkBox.setTextColor(Color.BLACK);
                    checkBox.setText(jsonObj.getString("optKey") + "." + jsonObj.getString("optVal"));
                    checkBox.setTag(R.id.btn, jsonObj.getString("optKey"));
                    checkBox.setChecked(jsonObj.getBoolean("correct"));
                    checkBox.setEnabled(false);
                    quCotent.addView(checkBox);
                }
                TextView myAns = new TextView(this);
                LinearLayout.LayoutParams mAParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                mAParams.leftMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                mAParams.rightMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                mAParams.topMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                mAParams.bottomMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                myAns.setLayoutParams(mAParams);
                myAns.setTextColor(Color.BLACK);
                String myAnswer = (isEnglish) ? "My ans:" : "我的答案:";
                myAns.setText(myAnswer + map.get("myAnswer"));
                quCotent.addView(myAns);
            } else if ("4".equals(questionType)) {
                //問答
                EditText editText = new EditText(this);
                LinearLayout.LayoutParams edParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                edParams.leftMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                edParams.rightMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                edParams.topMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                edParams.bottomMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                editText.setLayoutParams(edParams);
                editText.setEnabled(false);
                editText.setTag("edit1");
                editText.setTextColor(Color.BLACK);
                editText.setBackgroundResource(R.drawable.irs_record_blue_round);
                editText.setText(map.get("myAnswer"));
                quCotent.addView(editText);

                TextView stdAnswer = new TextView(this);
                LinearLayout.LayoutParams sAParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                sAParams.leftMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                sAParams.rightMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                sAParams.topMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                sAParams.bottomMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                stdAnswer.setLayoutParams(sAParams);
                stdAnswer.setTextColor(Color.BLACK);
                String stdAnswerTitle = (isEnglish) ? "Right ans:" : "標準答案:";
                stdAnswer.setText(stdAnswerTitle + map.get("stdAnswer"));
                if (!"".equals(map.get("stdAnswer"))) {
                    quCotent.addView(stdAnswer);
                }
            }
            allContent.addView(quCotent);
        }

        ScrollView sv = new ScrollView(this);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        RelativeLayout.LayoutParams svParams = new RelativeLayout.LayoutParams(-1, -2);
        sv.setLayoutParams(svParams);
        sv.addView(allContent);
        RelativeLayout RLayout = new RelativeLayout(this);
        RLayout.addView(sv);

        Button close = new Button(this);
        close.setBackgroundResource(R.drawable.irs_dialog_close_btn);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ImageTool.dip2px(TBLGRATActivity.this, 30), ImageTool.dip2px(TBLGRATActivity.this, 30));
        // The close button is a 30 dp square pinned to the top right. It is added after the
        // ScrollView, so it draws above it.
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        close.setLayoutParams(params);
        RLayout.addView(close);

        // The dialog is not cancelable, so this button is the only way to close the review.
        final ViewDialog alertDialog = new ViewDialog();
        alertDialog.showDialog(TBLGRATActivity.this, RLayout, "99");
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Wraps a Dialog with no title that holds a given view. showDialog must run before dismiss,
     * because dismiss uses the dialog that showDialog created, and each showDialog call replaces
     * the stored dialog. Type "99" fills the screen; any other type fills the width and wraps the
     * height.
     */
    public class ViewDialog {
        private Dialog dialog;

        public void showDialog(Activity activity, View v, String type) {
            dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(v);
            if ("99".equals(type)) {
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            } else {
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }
            dialog.show();
        }

        public void dismiss() {
            dialog.dismiss();
        }
    }

    /**
     * Renders one sub-question from JSON of the form {"question": {...}}. Types 2, 3 and 4 build
     * single-choice, multiple-choice and written-answer layouts; other types leave the current
     * content in place with the warning hidden. Each layout is fully built before root1 is cleared
     * and refilled, so a missing field throws, is printed, and leaves the previous question on
     * screen. Every button passes subQuOrder to the server as sno.
     */
    private void parseMsg(String inputMsgType) {
        Log.d(TAG, "parseMsg start inputMsgType is " + inputMsgType);
        try {
            // json字串轉json物件
            JSONObject json = new JSONObject(inputMsgType);
            // 有該題內容資訊
            tilte1.setVisibility(View.INVISIBLE);
            String questionType = json.getJSONObject("question").getString("questionType");
            if ("2".equals(questionType) || "3".equals(questionType) || "4".equals(questionType)) {
                // Kept final so that all the click listeners built below send this question's
                // order number.
                final String subQuOrder = json.getJSONObject("question").getString("subQuOrder");
                Log.d(TAG, "subQuOrder is " + subQuOrder);
                if ("2".equals(questionType)) {
                    // Reset for each question; the option loop below sets it when a filled option
                    // is correct.
                    selCorrect=false;
                    //單選
                    alertView = new LinearLayout(this);
                    alertView.setOrientation(LinearLayout.VERTICAL);
                    alertView.setBackgroundColor(Color.parseColor("#AB1980E0"));
                    scrollView = new ScrollView(this);
                    RelativeLayout.LayoutParams svParams = new RelativeLayout.LayoutParams(-1, -2);
                    scrollView.setLayoutParams(svParams);

                    //timer
                    final TextView timer = new TextView(this);
                    timer.setTag("timer");
                    LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    timeParams.gravity = Gravity.RIGHT;
                    timeParams.leftMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    timeParams.rightMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    timeParams.topMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    timeParams.bottomMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    timer.setLayoutParams(timeParams);
                    timer.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
                    timer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    timer.setTextColor(Color.WHITE);
                    timer.setText("00:00:00");
                    timer.setBackgroundColor(Color.GRAY);

                    //description
                    TextView description = new TextView(this);
                    description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    description.setTextColor(Color.WHITE);
                    description.setText(json.getJSONObject("question").getString("description"));
                    alertView.addView(description);

                    //Image
                    final String fileName = json.getJSONObject("question").getString("imgPath");
                    final ImageView imageDesc = new ImageView(this);
                    LinearLayout.LayoutParams imageDescParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ImageTool.dip2px(TBLGRATActivity.this, 150));
                    imageDescParams.gravity = Gravity.CENTER;
                    imageDesc.setLayoutParams(imageDescParams);
                    imageDesc.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    final String imageUrl2 = imageUrl + fileName;
                    final String fileName2 = json.getJSONObject("question").getString("imgFile");
                    if (!"".equals(fileName)) {
                        imageDesc.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                isSendTp = false;
                                Intent intent = new Intent();
                                intent.setClass(TBLGRATActivity.this, ZoomImageActivity.class);
                                intent.putExtra("imgFileName", fileName2);
                                intent.putExtra("header", "");
                                intent.putExtra("inSampleSize", "1");
                                startActivity(intent);
                            }
                        });
                        // The downloader gets the application context here, whereas show99View
                        // passes the activity.
                        new ImageDownloaderTask(imageDesc, null, getApplicationContext()).execute(new String[]{imageUrl2, fileName2});
                        alertView.addView(imageDesc);

                        //Click image to Enlarge
                        final TextView clickText = new TextView(this);
                        clickText.setText(isEnglish ? "Click image to enlarge" : "點擊圖片可放大");
                        clickText.setTextColor(Color.WHITE);
                        LinearLayout.LayoutParams clickTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        clickTextParams.gravity = Gravity.CENTER;
                        clickText.setLayoutParams(clickTextParams);
                        alertView.addView(clickText);
                    }

                    // The stored answer is one option key. The matching button is checked below,
                    // so a revisited question shows the earlier choice.
                    final String myAns = json.getJSONObject("question").getString("myAns");
                    //"2":選擇題下方選項
                    final RadioGroup r = new RadioGroup(this);
                    r.setTag("radioGroup");

                    JSONArray jArray = json.getJSONObject("question").getJSONArray("optionList");
                    for (int count = 0; count < jArray.length(); count++) {
                        JSONObject jsonObj = jArray.getJSONObject(count);
                        RadioButton rdb = new RadioButton(this);
                        rdb.setPadding(ImageTool.dip2px(TBLGRATActivity.this, 10),0,0,0);
                        rdb.setTag("radioButton" + (count + 1));
                        rdb.setTextColor(Color.WHITE);
                        // The label shows showOrder, while the option key stays in the R.id.btn
                        // tag. Answers are sent by key, so the displayed order can differ from the
                        // keys.
                        rdb.setText(jsonObj.getString("showOrder") + "." + jsonObj.getString("optVal"));
                        rdb.setTag(R.id.btn, jsonObj.getString("optKey"));
                        // selFilled marks an option that has already been confirmed. That option
                        // is disabled, and its button icon is replaced by a correct or incorrect
                        // mark scaled to 120 dp. Any filled option that is correct sets
                        // selCorrect.
                        if (jsonObj.getBoolean("selFilled")) {
                            rdb.setEnabled(false);
                            if (jsonObj.getBoolean("selCorrect")) {
                                selCorrect=true;
                                 rdb.setButtonDrawable(zoomDrawable(getResources().getDrawable(R.drawable.tbl_grat_correct),ImageTool.dip2px(TBLGRATActivity.this, 120),ImageTool.dip2px(TBLGRATActivity.this, 120)));
                                 rdb.setBackground(null);
                            }else{
                                 rdb.setButtonDrawable(zoomDrawable(getResources().getDrawable(R.drawable.tbl_grat_uncorrect),ImageTool.dip2px(TBLGRATActivity.this, 120),ImageTool.dip2px(TBLGRATActivity.this, 120)));
                                 rdb.setBackground(null);
                            }
                        }
                        r.addView(rdb);
                        // check runs after addView because RadioGroup assigns an id to a child
                        // without one when it is added, and check needs that id.
                        if (myAns.equals(jsonObj.getString("optKey"))) {
                            r.check(rdb.getId());
                        }
                    }
                    alertView.addView(r);

                    // The prompt, which asks the user to choose an option and then press confirm,
                    // appears only while selFinish is false.
                    final TextView notFinishSend = new TextView(this);
                    notFinishSend.setTextColor(Color.RED);
                    notFinishSend.setText("選擇選項後按下確定");
                    LinearLayout.LayoutParams fSParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    fSParams.gravity = Gravity.CENTER;
                    fSParams.topMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    fSParams.bottomMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    notFinishSend.setLayoutParams(fSParams);
                    notFinishSend.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    if (!json.getJSONObject("question").getBoolean("selFinish")) {
                        alertView.addView(notFinishSend);
                    }

                    Button prevSub = new Button(this);
                    // Several buttons share R.id.btn. None of them is looked up by id, since their
                    // listeners are attached directly.
                    prevSub.setId(R.id.btn);
                    prevSub.setText((isEnglish) ? "Pre" : "上一題");
                    prevSub.setTextColor(Color.WHITE);
                    prevSub.setBackgroundResource(R.drawable.irs_btn_send);
                    LinearLayout.LayoutParams btnParamsPre = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ImageTool.dip2px(TBLGRATActivity.this, 50));
                    btnParamsPre.gravity = Gravity.CENTER_HORIZONTAL;
                    btnParamsPre.leftMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    btnParamsPre.rightMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    btnParamsPre.topMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    btnParamsPre.bottomMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    prevSub.setLayoutParams(btnParamsPre);

                    Button confirm = new Button(this);
                    confirm.setId(R.id.btn);
                    confirm.setText((isEnglish) ? "Confirm" : "確定");
                    confirm.setTextColor(Color.WHITE);
                    confirm.setBackgroundResource(R.drawable.irs_btn_send);
                    LinearLayout.LayoutParams btnParamsConfirm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ImageTool.dip2px(TBLGRATActivity.this, 50));
                    btnParamsConfirm.gravity = Gravity.CENTER_HORIZONTAL;
                    btnParamsConfirm.leftMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    btnParamsConfirm.rightMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    btnParamsConfirm.topMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    btnParamsConfirm.bottomMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    confirm.setLayoutParams(btnParamsConfirm);

                    Button nextSub = new Button(this);
                    nextSub.setId(R.id.btn);
                    nextSub.setText((isEnglish) ? "Next" : "下一題");
                    nextSub.setTextColor(Color.WHITE);
                    nextSub.setBackgroundResource(R.drawable.irs_btn_send);
                    LinearLayout.LayoutParams btnParamsNext = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ImageTool.dip2px(TBLGRATActivity.this, 50));
                    btnParamsNext.gravity = Gravity.CENTER_HORIZONTAL;
                    btnParamsNext.leftMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    btnParamsNext.rightMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    btnParamsNext.topMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    btnParamsNext.bottomMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    nextSub.setLayoutParams(btnParamsNext);

                    Button preView = new Button(this);
                    preView.setId(R.id.btn);
                    preView.setText((isEnglish) ? "PreView" : "預覽");
                    preView.setTextColor(Color.WHITE);
                    preView.setBackgroundResource(R.drawable.irs_btn_send);
                    LinearLayout.LayoutParams btnParamsPre2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ImageTool.dip2px(TBLGRATActivity.this, 50));
                    btnParamsPre2.gravity = Gravity.CENTER_HORIZONTAL;
                    btnParamsPre2.leftMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    btnParamsPre2.rightMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    btnParamsPre2.topMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    btnParamsPre2.bottomMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    preView.setLayoutParams(btnParamsPre2);

                    Button send = new Button(this);
                    send.setId(R.id.btn2);
                    send.setText((isEnglish) ? "Send" : "送出作答");
                    send.setTextColor(Color.WHITE);
                    send.setBackgroundResource(R.drawable.irs_btn_send);
                    send.setGravity(Gravity.CENTER);
                    // Send shares the preview button's layout params, so both get the same size
                    // and margins.
                    send.setLayoutParams(btnParamsPre2);

                    LinearLayout controls = new LinearLayout(this);
                    controls.setOrientation(LinearLayout.HORIZONTAL);
                    prevSub.setPadding(ImageTool.dip2px(TBLGRATActivity.this, 5),0,ImageTool.dip2px(TBLGRATActivity.this, 5),0);
                    nextSub.setPadding(ImageTool.dip2px(TBLGRATActivity.this, 5),0,ImageTool.dip2px(TBLGRATActivity.this, 5),0);
                    preView.setPadding(ImageTool.dip2px(TBLGRATActivity.this, 5),0,ImageTool.dip2px(TBLGRATActivity.this, 5),0);
                    send.setPadding(ImageTool.dip2px(TBLGRATActivity.this, 5),0,ImageTool.dip2px(TBLGRATActivity.this, 5),0);
                    confirm.setPadding(ImageTool.dip2px(TBLGRATActivity.this, 5),0,ImageTool.dip2px(TBLGRATActivity.this, 5),0);

                    // Buttons appear only as the server flags allow. flagPrev adds previous,
                    // flagAnsEx adds confirm and flagAfter adds next. finalQu adds preview, plus
                    // send once selFinish is true.
                    if (json.getJSONObject("question").getBoolean("flagPrev")) {
                        controls.addView(prevSub);
                    }
                    if(json.getJSONObject("question").getBoolean("flagAnsEx")){
                        controls.addView(confirm);
                    }
                    if (json.getJSONObject("question").getBoolean("flagAfter")) {
                        controls.addView(nextSub);
                    }
                    if (json.getJSONObject("question").getBoolean("finalQu")) {
                        controls.addView(preView);
                        if(json.getJSONObject("question").getBoolean("selFinish")){
                            controls.addView(send);
                        }
                        tilte1.setVisibility(View.VISIBLE);
                    }

                    alertView.addView(controls);
                    root1.removeAllViews();
                    root1.addView(alertView);

                    // Previous and next send only the order number, with no answer, so
                    // GetGRATNextQu omits the ans field for this type.
                    prevSub.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            RadioButton radioButton = (RadioButton) r.findViewById(r.getCheckedRadioButtonId());
                            new GetGRATNextQu().execute("pre", subQuOrder);
                        }
                    });

                    // Confirm sends the chosen option key through SendAnsQuEx. parseMsg renders
                    // the reply, so the returned question shows filled options marked correct or
                    // incorrect. With nothing chosen, a not-answered toast appears instead.
                    confirm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            RadioButton radioButton = (RadioButton) r.findViewById(r.getCheckedRadioButtonId());
                            if(radioButton!=null) {
                                new SendAnsQuEx().execute(subQuOrder,radioButton.getTag(R.id.btn).toString());
                            }else{
                                Toast toast = Toast.makeText(TBLGRATActivity.this, "本題未作答", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);//顯示的位置(置中)
                                toast.show();
                            }
                        }
                    });

                    nextSub.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            RadioButton radioButton = (RadioButton) r.findViewById(r.getCheckedRadioButtonId());
                            new GetGRATNextQu().execute("next", subQuOrder);
                        }
                    });

                    // Preview sends the current choice, or an empty answer when none is checked.
                    preView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            RadioButton radioButton = (RadioButton) r.findViewById(r.getCheckedRadioButtonId());
                            if(radioButton!=null) {
                                new GetPreViewData().execute(subQuOrder, radioButton.getTag(R.id.btn).toString());
                            }else{
                                new GetPreViewData().execute(subQuOrder, "");
                            }
                        }
                    });

                    // When a filled option is already correct, the answer is sent empty and no
                    // selection is needed. Otherwise the checked option key is sent, or the
                    // not-answered toast is shown.
                    send.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(selCorrect){
                                new SendAnsQu().execute("final", subQuOrder, "");
                            }else {
                                RadioButton radioButton = (RadioButton) r.findViewById(r.getCheckedRadioButtonId());
                                if (radioButton != null) {
                                    new SendAnsQu().execute("final", subQuOrder, radioButton.getTag(R.id.btn).toString());
                                } else {
                                    Toast toast = Toast.makeText(TBLGRATActivity.this, "本題未作答", Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);//顯示的位置(置中)
                                    toast.show();
                                }
                            }
                        }
                    });
                } else if ("3".equals(questionType)) {
                    //複選
                    alertView = new LinearLayout(this);
                    alertView.setOrientation(LinearLayout.VERTICAL);
                    alertView.setBackgroundColor(Color.parseColor("#AB1980E0"));
                    scrollView = new ScrollView(this);
                    RelativeLayout.LayoutParams svParams = new RelativeLayout.LayoutParams(-1, -2);
                    scrollView.setLayoutParams(svParams);


                    //timer
                    final TextView timer = new TextView(this);
                    timer.setTag("timer");
                    LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    timeParams.gravity = Gravity.RIGHT;
                    timeParams.leftMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    timeParams.rightMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    timeParams.topMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    timeParams.bottomMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    timer.setLayoutParams(timeParams);
                    timer.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
                    timer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    timer.setTextColor(Color.WHITE);
                    timer.setText("00:00:00");
                    timer.setBackgroundColor(Color.GRAY);

                    //description
                    TextView description = new TextView(this);
                    description.setTextColor(Color.WHITE);
                    description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    description.setText(json.getJSONObject("question").getString("description"));
                    alertView.addView(description);

                    final String fileName = json.getJSONObject("question").getString("imgPath");
                    final ImageView imageDesc = new ImageView(this);
                    LinearLayout.LayoutParams imageDescParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ImageTool.dip2px(TBLGRATActivity.this, 150));
                    imageDescParams.gravity = Gravity.CENTER;
                    imageDesc.setLayoutParams(imageDescParams);
                    imageDesc.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    final String imageUrl2 = imageUrl + fileName;
                    final String fileName2 = json.getJSONObject("question").getString("imgFile");

                    if (!"".equals(fileName)) {
                        imageDesc.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                isSendTp = false;
                                Intent intent = new Intent();
                                intent.setClass(TBLGRATActivity.this, ZoomImageActivity.class);
                                intent.putExtra("imgFileName", fileName2);
                                intent.putExtra("header", "");
                                intent.putExtra("inSampleSize", "1");
                                startActivity(intent);
                            }
                        });
                        new ImageDownloaderTask(imageDesc, null, getApplicationContext()).execute(new String[]{imageUrl2, fileName2});
                        alertView.addView(imageDesc);

                        //Click image to Enlarge
                        final TextView clickText = new TextView(this);
                        clickText.setText(isEnglish ? "Click image to enlarge" : "點擊圖片可放大");
                        clickText.setTextColor(Color.WHITE);
                        LinearLayout.LayoutParams clickTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        clickTextParams.gravity = Gravity.CENTER;
                        clickText.setLayoutParams(clickTextParams);
                        alertView.addView(clickText);
                    }

                    // The stored answer joins option keys with underscores, and each part checks
                    // the matching box. Example: "A_C" checks the boxes whose keys are A and C.
                    String myAns = json.getJSONObject("question").getString("myAns");
                    String[] ansSet = myAns.split("_");

                    JSONArray jArray = json.getJSONObject("question").getJSONArray("optionList");
                    for (int count = 0; count < jArray.length(); count++) {
                        JSONObject jsonObj = jArray.getJSONObject(count);
                        CheckBox checkBox = new CheckBox(this);
                        // The numbered tag lets the listeners find each box in alertView at click
                        // time; the option key goes under R.id.btn.
                        checkBox.setTag("checkBox" + (count + 1));
                        checkBox.setTextColor(Color.WHITE);
                        checkBox.setText(jsonObj.getString("showOrder") + "." + jsonObj.getString("optVal"));
                        checkBox.setTag(R.id.btn, jsonObj.getString("optKey"));
                        for (int i = 0; i < ansSet.length; i++) {
                            if (jsonObj.getString("optKey").equals(ansSet[i])) {
                                checkBox.setChecked(true);
                            }
                        }
                        alertView.addView(checkBox);
                    }

                    Button prevSub = new Button(this);
                    prevSub.setId(R.id.btn);
                    prevSub.setText((isEnglish) ? "Pre" : "上一題");
                    prevSub.setTextColor(Color.WHITE);
                    prevSub.setBackgroundResource(R.drawable.irs_btn_send);
                    LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ImageTool.dip2px(TBLGRATActivity.this, 50));
                    btnParams.gravity = Gravity.CENTER_HORIZONTAL;
                    btnParams.leftMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    btnParams.rightMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    btnParams.topMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    btnParams.bottomMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    prevSub.setLayoutParams(btnParams);

                    Button nextSub = new Button(this);
                    nextSub.setId(R.id.btn);
                    nextSub.setText((isEnglish) ? "Next" : "下一題");
                    nextSub.setTextColor(Color.WHITE);
                    nextSub.setBackgroundResource(R.drawable.irs_btn_send);
                    LinearLayout.LayoutParams btnParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ImageTool.dip2px(TBLGRATActivity.this, 50));
                    btnParams2.gravity = Gravity.CENTER_HORIZONTAL;
                    btnParams2.leftMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    btnParams2.rightMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    btnParams2.topMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    btnParams2.bottomMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    nextSub.setLayoutParams(btnParams2);

                    Button preView = new Button(this);
                    preView.setId(R.id.btn);
                    preView.setText((isEnglish) ? "PreView" : "預覽");
                    preView.setTextColor(Color.WHITE);
                    preView.setBackgroundResource(R.drawable.irs_btn_send);
                    LinearLayout.LayoutParams btnParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ImageTool.dip2px(TBLGRATActivity.this, 50));
                    btnParams3.gravity = Gravity.CENTER_HORIZONTAL;
                    btnParams3.leftMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    btnParams3.rightMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    btnParams3.topMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    btnParams3.bottomMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    preView.setLayoutParams(btnParams3);

                    Button send = new Button(this);
                    send.setId(R.id.btn2);
                    send.setText((isEnglish) ? "Send" : "送出作答");
                    send.setTextColor(Color.WHITE);
                    send.setBackgroundResource(R.drawable.irs_btn_send);
                    send.setGravity(Gravity.CENTER);
                    send.setLayoutParams(btnParams3);

                    LinearLayout controls = new LinearLayout(this);
                    controls.setOrientation(LinearLayout.HORIZONTAL);
                    prevSub.setPadding(ImageTool.dip2px(TBLGRATActivity.this, 5),0,ImageTool.dip2px(TBLGRATActivity.this, 5),0);
                    nextSub.setPadding(ImageTool.dip2px(TBLGRATActivity.this, 5),0,ImageTool.dip2px(TBLGRATActivity.this, 5),0);
                    preView.setPadding(ImageTool.dip2px(TBLGRATActivity.this, 5),0,ImageTool.dip2px(TBLGRATActivity.this, 5),0);
                    send.setPadding(ImageTool.dip2px(TBLGRATActivity.this, 5),0,ImageTool.dip2px(TBLGRATActivity.this, 5),0);

                    if (json.getJSONObject("question").getBoolean("flagPrev")) {
                        controls.addView(prevSub);
                    }
                    if (json.getJSONObject("question").getBoolean("flagAfter")) {
                        controls.addView(nextSub);
                    }
                    // Unlike single choice, send is added on the final question regardless of
                    // selFinish.
                    if (json.getJSONObject("question").getBoolean("finalQu")) {
                        controls.addView(preView);
                        controls.addView(send);
                        tilte1.setVisibility(View.VISIBLE);
                    }

                    alertView.addView(controls);
                    root1.removeAllViews();
                    root1.addView(alertView);

                    // Each of these listeners rebuilds the answer from the boxes in option order,
                    // joining the checked keys with underscores. Example: boxes 1 and 3 checked
                    // with keys A and C give "A_C". With none checked the answer is an empty
                    // string, which previous, next and preview still send.
                    prevSub.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String ansString = "";
                            int cnt = 0;
                            for (int count = 0; count < jArray.length(); count++) {
                                String cBText = "checkBox" + (count + 1);
                                CheckBox checkBox = (CheckBox) alertView.findViewWithTag(cBText);
                                String value = checkBox.getTag(R.id.btn) + "";
                                if (checkBox.isChecked()) {
                                    if (cnt == 0) {
                                        ansString = value;
                                    } else {
                                        ansString = ansString + "_" + value;
                                    }
                                    cnt++;
                                }
                            }
                            Log.d(TAG, "checkBox ansString is " + ansString);
                            new GetGRATNextQu().execute("pre", subQuOrder, ansString);
                        }
                    });

                    nextSub.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String ansString = "";
                            int cnt = 0;
                            for (int count = 0; count < jArray.length(); count++) {
                                String cBText = "checkBox" + (count + 1);
                                CheckBox checkBox = (CheckBox) alertView.findViewWithTag(cBText);
                                String value = checkBox.getTag(R.id.btn) + "";
                                if (checkBox.isChecked()) {
                                    if (cnt == 0) {
                                        ansString = value;
                                    } else {
                                        ansString = ansString + "_" + value;
                                    }
                                    cnt++;
                                }
                            }
                            Log.d(TAG, "checkBox ansString is " + ansString);
                            new GetGRATNextQu().execute("next", subQuOrder, ansString);
                        }
                    });

                    preView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String ansString = "";
                            int cnt = 0;
                            for (int count = 0; count < jArray.length(); count++) {
                                String cBText = "checkBox" + (count + 1);
                                CheckBox checkBox = (CheckBox) alertView.findViewWithTag(cBText);
                                String value = checkBox.getTag(R.id.btn) + "";
                                if (checkBox.isChecked()) {
                                    if (cnt == 0) {
                                        ansString = value;
                                    } else {
                                        ansString = ansString + "_" + value;
                                    }
                                    cnt++;
                                }
                            }
                            Log.d(TAG, "checkBox ansString is " + ansString);
                            new GetPreViewData().execute(subQuOrder, ansString);
                        }
                    });

                    send.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String ansString = "";
                            int cnt = 0;
                            for (int count = 0; count < jArray.length(); count++) {
                                String cBText = "checkBox" + (count + 1);
                                CheckBox checkBox = (CheckBox) alertView.findViewWithTag(cBText);
                                String value = checkBox.getTag(R.id.btn) + "";
                                if (checkBox.isChecked()) {
                                    if (cnt == 0) {
                                        ansString = value;
                                    } else {
                                        ansString = ansString + "_" + value;
                                    }
                                    cnt++;
                                }
                            }
                            Log.d(TAG, "checkBox ansString is " + ansString);
                            // An empty string means no box is checked, so nothing is sent.
                            if (!ansString.equals("")) {
                                new SendAnsQu().execute("final", subQuOrder, ansString);
                            } else {
                                Toast toast = Toast.makeText(TBLGRATActivity.this, "本題未作答", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);//顯示的位置(置中)
                                toast.show();
                            }
                        }
                    });
                } else if ("4".equals(questionType)) {
                    //問答
                    alertView = new LinearLayout(this);
                    alertView.setOrientation(LinearLayout.VERTICAL);
                    alertView.setBackgroundColor(Color.parseColor("#AB1980E0"));
                    scrollView = new ScrollView(this);
                    RelativeLayout.LayoutParams svParams = new RelativeLayout.LayoutParams(-1, -2);
                    scrollView.setLayoutParams(svParams);


                    //timer
                    final TextView timer = new TextView(this);
                    timer.setTag("timer");
                    LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    timeParams.gravity = Gravity.RIGHT;
                    timeParams.leftMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    timeParams.rightMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    timeParams.topMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    timeParams.bottomMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    timer.setLayoutParams(timeParams);
                    timer.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
                    timer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    timer.setTextColor(Color.WHITE);
                    timer.setText("00:00:00");
                    timer.setBackgroundColor(Color.GRAY);

                    //description
                    TextView description = new TextView(this);
                    description.setTextColor(Color.WHITE);
                    description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    description.setText(json.getJSONObject("question").getString("description"));
                    alertView.addView(description);

                    //Image
                    final String fileName = json.getJSONObject("question").getString("imgPath");
                    final ImageView imageDesc = new ImageView(this);
                    LinearLayout.LayoutParams imageDescParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ImageTool.dip2px(TBLGRATActivity.this, 150));
                    imageDescParams.gravity = Gravity.CENTER;
                    imageDesc.setLayoutParams(imageDescParams);
                    imageDesc.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    final String imageUrl2 = imageUrl + fileName;
                    final String fileName2 = json.getJSONObject("question").getString("imgFile");
                    if (!"".equals(fileName)) {
                        imageDesc.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                isSendTp = false;
                                Intent intent = new Intent();
                                intent.setClass(TBLGRATActivity.this, ZoomImageActivity.class);
                                intent.putExtra("imgFileName", fileName2);
                                intent.putExtra("header", "");
                                intent.putExtra("inSampleSize", "1");
                                startActivity(intent);
                            }
                        });
                        new ImageDownloaderTask(imageDesc, null, getApplicationContext()).execute(new String[]{imageUrl2, fileName2});
                        alertView.addView(imageDesc);

                        //Click image to Enlarge
                        final TextView clickText = new TextView(this);
                        clickText.setText(isEnglish ? "Click image to enlarge" : "點擊圖片可放大");
                        clickText.setTextColor(Color.WHITE);
                        LinearLayout.LayoutParams clickTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        clickTextParams.gravity = Gravity.CENTER;
                        clickText.setLayoutParams(clickTextParams);
                        alertView.addView(clickText);
                    }

                    final String myAns = json.getJSONObject("question").getString("myAns");
                    final EditText editText = new EditText(this);
                    // A 150 dp box prefilled with the stored answer. The listeners find it again
                    // through the edit1 tag within alertView.
                    LinearLayout.LayoutParams edParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ImageTool.dip2px(TBLGRATActivity.this, 150));
                    edParams.leftMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    edParams.rightMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    edParams.topMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    edParams.bottomMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    editText.setLayoutParams(edParams);
                    editText.setText(myAns);
                    editText.setTag("edit1");
                    editText.setTextColor(Color.BLACK);
                    editText.setBackgroundColor(Color.WHITE);
                    editText.setHint((isEnglish) ? "Please answer" : "請輸入答案");
                    alertView.addView(editText);

                    Button prevSub = new Button(this);
                    prevSub.setId(R.id.btn);
                    prevSub.setText((isEnglish) ? "Pre" : "上一題");
                    prevSub.setTextColor(Color.WHITE);
                    prevSub.setBackgroundResource(R.drawable.irs_btn_send);
                    LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ImageTool.dip2px(TBLGRATActivity.this, 50));
                    btnParams.gravity = Gravity.CENTER_HORIZONTAL;
                    btnParams.leftMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    btnParams.rightMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    btnParams.topMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    btnParams.bottomMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    prevSub.setLayoutParams(btnParams);

                    Button nextSub = new Button(this);
                    nextSub.setId(R.id.btn);
                    nextSub.setText((isEnglish) ? "Next" : "下一題");
                    nextSub.setTextColor(Color.WHITE);
                    nextSub.setBackgroundResource(R.drawable.irs_btn_send);
                    LinearLayout.LayoutParams btnParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ImageTool.dip2px(TBLGRATActivity.this, 50));
                    btnParams2.gravity = Gravity.CENTER_HORIZONTAL;
                    btnParams2.leftMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    btnParams2.rightMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    btnParams2.topMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    btnParams2.bottomMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    nextSub.setLayoutParams(btnParams2);

                    Button preView = new Button(this);
                    preView.setId(R.id.btn);
                    preView.setText((isEnglish) ? "PreView" : "預覽");
                    preView.setTextColor(Color.WHITE);
                    preView.setBackgroundResource(R.drawable.irs_btn_send);
                    LinearLayout.LayoutParams btnParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ImageTool.dip2px(TBLGRATActivity.this, 50));
                    btnParams3.gravity = Gravity.CENTER_HORIZONTAL;
                    btnParams3.leftMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    btnParams3.rightMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    btnParams3.topMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    btnParams3.bottomMargin = ImageTool.dip2px(TBLGRATActivity.this, 5);
                    preView.setLayoutParams(btnParams3);

                    Button send = new Button(this);
                    send.setId(R.id.btn2);
                    send.setText((isEnglish) ? "Send" : "送出作答");
                    send.setTextColor(Color.WHITE);
                    send.setBackgroundResource(R.drawable.irs_btn_send);
                    send.setGravity(Gravity.CENTER);

                    send.setLayoutParams(btnParams3);

                    LinearLayout controls = new LinearLayout(this);
                    controls.setOrientation(LinearLayout.HORIZONTAL);
                    prevSub.setPadding(ImageTool.dip2px(TBLGRATActivity.this, 5),0,ImageTool.dip2px(TBLGRATActivity.this, 5),0);
                    nextSub.setPadding(ImageTool.dip2px(TBLGRATActivity.this, 5),0,ImageTool.dip2px(TBLGRATActivity.this, 5),0);
                    preView.setPadding(ImageTool.dip2px(TBLGRATActivity.this, 5),0,ImageTool.dip2px(TBLGRATActivity.this, 5),0);
                    send.setPadding(ImageTool.dip2px(TBLGRATActivity.this, 5),0,ImageTool.dip2px(TBLGRATActivity.this, 5),0);

                    if (json.getJSONObject("question").getBoolean("flagPrev")) {
                        controls.addView(prevSub);
                    }
                    if (json.getJSONObject("question").getBoolean("flagAfter")) {
                        controls.addView(nextSub);
                    }
                    if (json.getJSONObject("question").getBoolean("finalQu")) {
                        controls.addView(preView);
                        controls.addView(send);
                        tilte1.setVisibility(View.VISIBLE);
                    }

                    alertView.addView(controls);
                    root1.removeAllViews();
                    root1.addView(alertView);

                    prevSub.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The field is found by tag at click time, so the text typed so far is
                            // what gets sent.
                            EditText editText = (EditText) alertView.findViewWithTag("edit1");
                            new GetGRATNextQu().execute("pre", subQuOrder, editText.getText().toString());
                        }
                    });

                    nextSub.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EditText editText = (EditText) alertView.findViewWithTag("edit1");
                            new GetGRATNextQu().execute("next", subQuOrder, editText.getText().toString());
                        }
                    });

                    preView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EditText editText = (EditText) alertView.findViewWithTag("edit1");
                            new GetPreViewData().execute(subQuOrder, editText.getText().toString());
                        }
                    });

                    send.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final EditText editText = (EditText) alertView.findViewWithTag("edit1");
                            // Only an empty field blocks sending. The text is not trimmed, so
                            // spaces alone count as an answer.
                            if (!editText.getText().toString().equals("")) {
                                new SendAnsQu().execute("final", subQuOrder, editText.getText().toString());
                            } else {
                                Toast toast = Toast.makeText(TBLGRATActivity.this, "本題未作答", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);//顯示的位置(置中)
                                toast.show();
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the first sub-question for this student number and question id. On success the items
     * object is passed to parseMsg. On failure a dialog titled with the reason text is shown, and
     * if rtnCode contains 90, its OK button closes the activity.
     */
    private class GetGRATFirstQu extends AsyncTask<String, Integer, String> {
        private String resultString = "";
        private String returnCode = "";
        private String rtnCode = "";
        private String reason = "";
        private String ereason = "";
        private String url = getResources().getString(R.string.URL_TBL_STU_GRAT_FIRST_QU);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // progressDialog stays up until onPostExecute dismisses it, for success and failure
            // alike.
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("stuno", globalVariable.UserID);
                map.put("quid", bundle.getString("questionId"));
                resultString = serverResource.getWebServiceDataUsingPost(url, map);
                returnCode = new JSONObject(resultString).getString("result");
                // rtnCode is read with getString, so a reply without it throws here. By then
                // returnCode is already set, and reason and ereason stay empty.
                rtnCode = new JSONObject(resultString).getString("rtnCode");
                reason = new JSONObject(resultString).optString("reason");
                ereason = new JSONObject(resultString).optString("ereason");
            } catch (Exception e) {
                Log.d(TAG, "Exception:" + e.toString());
            }
            return "更新完成";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // The reply's items object is wrapped as {"question": items} because parseMsg reads
            // everything under question.
            if ("true".equals(returnCode)) {
                try {
                    JSONObject json = new JSONObject(resultString);
                    JSONObject json2 = json.getJSONObject("items");
                    JSONObject newJson = new JSONObject();
                    newJson.put("question", json2);
                    parseMsg(newJson.toString());
                } catch (Exception e) {
                    Log.d(TAG, "parse Qu Exception:" + e.toString());
                }
            } else {
                new android.app.AlertDialog.Builder(TBLGRATActivity.this)
                        .setTitle(reason)
                        .setPositiveButton(isEnglish ? "OK" : "確定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                // contains matches any code with 90 in it, not only 90 exactly.
                                // isSendTp is cleared so the pause during finish does not send
                                // SendBlockTp.
                                if (rtnCode.contains("90")) {
                                    isSendTp = false;
                                    finish();
                                }
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Moves to the previous or next sub-question. The params are the direction, the order number
     * and an optional answer sent as ans, so the current answer travels with the move. "pre"
     * selects the previous-question URL, and anything else selects the next. The reply is rendered
     * in the same way as the first question.
     */
    private class GetGRATNextQu extends AsyncTask<String, Integer, String> {
        private String resultString = "";
        private String returnCode = "";
        private String rtnCode = "";
        private String reason = "";
        private String ereason = "";
        private String url = getResources().getString(R.string.URL_TBL_STU_GRAT_AFTER_QU);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();

        }

        @Override
        protected String doInBackground(String... params) {
            try {
                if ("pre".equals(params[0])) {
                    url = getResources().getString(R.string.URL_TBL_STU_GRAT_PREV_QU);
                } else {
                    url = getResources().getString(R.string.URL_TBL_STU_GRAT_AFTER_QU);
                }
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("stuno", globalVariable.UserID);
                map.put("quid", bundle.getString("questionId"));
                map.put("sno", params[1]);
                // Two arguments send no answer, as the single-choice previous and next buttons do.
                if (params.length > 2) {
                    map.put("ans", params[2]);
                }
                Log.d(TAG, "GetGRATNextQu url is :" + url);
                Log.d(TAG, "GetGRATNextQu map is :" + map.toString());
                resultString = serverResource.getWebServiceDataUsingPost(url, map);
                returnCode = new JSONObject(resultString).getString("result");
                rtnCode = new JSONObject(resultString).getString("rtnCode");
                reason = new JSONObject(resultString).optString("reason");
                ereason = new JSONObject(resultString).optString("ereason");
            } catch (Exception e) {
                Log.d(TAG, "Exception:" + e.toString());
            }
            return "更新完成";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if ("true".equals(returnCode)) {
                try {
                    JSONObject json = new JSONObject(resultString);
                    JSONObject json2 = json.getJSONObject("items");
                    JSONObject newJson = new JSONObject();
                    newJson.put("question", json2);
                    parseMsg(newJson.toString());
                } catch (Exception e) {
                    Log.d(TAG, "parse Qu Exception:" + e.toString());
                }
            } else {
                new android.app.AlertDialog.Builder(TBLGRATActivity.this)
                        .setTitle(reason)
                        .setPositiveButton(isEnglish ? "OK" : "確定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                if (rtnCode.contains("90")) {
                                    isSendTp = false;
                                    finish();
                                }
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Confirms a single-choice answer without finishing. The params are the order number and the
     * option key. The reply is the same question with its options updated and goes to parseMsg.
     * Errors show ereason in English or reason otherwise, and a rtnCode containing 90 closes the
     * activity.
     */
    private class SendAnsQuEx extends AsyncTask<String, Integer, String> {
        private String resultString = "";
        private String returnCode = "";
        private String rtnCode = "";
        private String reason = "";
        private String ereason = "";
        private String url = getResources().getString(R.string.URL_TBL_STU_GRAT_ANS_QU_EX);
        private String sno = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();

        }

        @Override
        protected String doInBackground(String... params) {
            try {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("stuno", globalVariable.UserID);
                map.put("quid", bundle.getString("questionId"));
                map.put("sno", params[0]);
                map.put("ans", params[1]);
                Log.d(TAG, "SendAnsQuEx map is :" + map.toString());
                resultString = serverResource.getWebServiceDataUsingPost(url, map);
                returnCode = new JSONObject(resultString).getString("result");
                rtnCode = new JSONObject(resultString).getString("rtnCode");
                reason = new JSONObject(resultString).optString("reason");
                ereason = new JSONObject(resultString).optString("ereason");

            } catch (Exception e) {
                Log.d(TAG, "Exception:" + e.toString());
            }
            return "更新完成";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if ("true".equals(returnCode)) {
                try {
                    JSONObject json = new JSONObject(resultString);
                    JSONObject json2 = json.getJSONObject("items");
                    JSONObject newJson = new JSONObject();
                    newJson.put("question", json2);
                    parseMsg(newJson.toString());
                } catch (Exception e) {
                    Log.d(TAG, "parse Qu Exception:" + e.toString());
                }
            } else {
                new android.app.AlertDialog.Builder(TBLGRATActivity.this)
                        .setTitle(isEnglish ? ereason : reason)
                        .setPositiveButton(isEnglish ? "OK" : "確定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                if (rtnCode.contains("90")) {
                                    isSendTp = false;
                                    finish();
                                }
                            }
                        })
                        .show();
            }
        }
    }


    // 送出作答
    private class SendAnsQu extends AsyncTask<String, Integer, String> {
        private String resultString = "";
        private String returnCode = "";
        private String rtnCode = "";
        private String reason = "";
        private String ereason = "";

        private String url = getResources().getString(R.string.URL_TBL_STU_GRAT_ANS_FINAL_QU);
        private String btnType = "";
        private String sno = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                HashMap<String, String> map = new HashMap<String, String>();
                btnType = params[0];
                // The URL already defaults to the final-submit address, so final keeps it.
                if ("final".equals(btnType)) {
                    url = getResources().getString(R.string.URL_TBL_STU_GRAT_ANS_FINAL_QU);
                }
                sno = params[1];
                map.put("stuno", globalVariable.UserID);
                map.put("quid", bundle.getString("questionId"));
                map.put("sno", sno);
                map.put("ans", params[2]);
                Log.d(TAG, "SendAnsQu url is :" + url);
                Log.d(TAG, "SendAnsQu map is :" + map.toString());
                resultString = serverResource.getWebServiceDataUsingPost(url, map);
                returnCode = new JSONObject(resultString).getString("result");
                rtnCode = new JSONObject(resultString).getString("rtnCode");
                reason = new JSONObject(resultString).optString("reason");
                ereason = new JSONObject(resultString).optString("ereason");

            } catch (Exception e) {
                Log.d(TAG, "Exception:" + e.toString());
            }
            return "更新完成";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if ("true".equals(returnCode)) {
                //取得下一題
                if (!"final".equals(btnType)) {
                    // The button type doubles as the direction for GetGRATNextQu, where pre
                    // selects the previous question and any other value the next.
                    new GetGRATNextQu().execute(btnType, sno);
                } else {
                    Toast toast = Toast.makeText(TBLGRATActivity.this, isEnglish ? "Answers submitted" : "已送出作答", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);//顯示的位置(置中)
                    toast.show();
                }
            } else {
                new android.app.AlertDialog.Builder(TBLGRATActivity.this)
                        .setTitle(isEnglish ? ereason : reason)
                        .setPositiveButton(isEnglish ? "OK" : "確定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                if (rtnCode.contains("90")) {
                                    isSendTp = false;
                                    finish();
                                }
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Requests the review data for the current answers; the params are the order number and the
     * answer. doInBackground parses items into examMap and items.subquList into examDataList, and
     * onPostExecute draws them with show99View on success.
     */
    private class GetPreViewData extends AsyncTask<String, Integer, String> {
        private String resultString = "";
        private String returnCode = "";
        private String rtnCode = "";
        private String reason = "";
        private String ereason = "";
        private String url = getResources().getString(R.string.URL_TBL_STU_GRAT_ANS_PREVIEW);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();

        }

        @Override
        protected String doInBackground(String... params) {
            try {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("stuno", globalVariable.UserID);
                map.put("quid", bundle.getString("questionId"));
                map.put("sno", params[0]);
                map.put("ans", params[1]);
                resultString = serverResource.getWebServiceDataUsingPost(url, map);
                returnCode = new JSONObject(resultString).getString("result");
                rtnCode = new JSONObject(resultString).getString("rtnCode");

                // Parsing runs on the background thread. If items is missing, the argument below
                // throws before parseList runs, so examDataList keeps its earlier value. A missing
                // subquList yields an empty list. Either failure leaves reason and ereason empty,
                // because they are read afterwards.
                examMap = parseExamMap(resultString);
                examDataList = parseList(new JSONObject(resultString).getJSONObject("items").toString(), "subquList");

                reason = new JSONObject(resultString).optString("reason");
                ereason = new JSONObject(resultString).optString("ereason");

            } catch (Exception e) {
                Log.d(TAG, "Exception:" + e.toString());
            }
            return "更新完成";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if ("true".equals(returnCode)) {
                try {
                    // Any exception while building the review, such as a bad optionList in one
                    // sub-question, is logged, and no dialog appears.
                    show99View();
                } catch (Exception e) {
                    Log.d(TAG, "show99View Exception:" + e.toString());
                }

            } else {
                new android.app.AlertDialog.Builder(TBLGRATActivity.this)
                        .setTitle(isEnglish ? ereason : reason)
                        .setPositiveButton(isEnglish ? "OK" : "確定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                if (rtnCode.contains("90")) {
                                    isSendTp = false;
                                    finish();
                                }
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Returns server time minus phone time in milliseconds. The phone time is formatted and parsed
     * with the same pattern, so both sides are whole seconds. Example: a server time of 10:00:05
     * and a phone time of 10:00:00 give 5000. A parse failure returns 0.
     */
    public long dateDiff4Phone(String serverTime) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        long diff = 0;
        try {
            String phoneTime = formatter.format(Calendar.getInstance().getTime());
            java.util.Date serverDate = formatter.parse(serverTime);
            java.util.Date phoneDate = formatter.parse(phoneTime);

            diff = serverDate.getTime() - phoneDate.getTime();
            long diffSeconds = diff / 1000;
            long diffMinutes = diff / (60 * 1000);
            long diffHours = diff / (60 * 60 * 1000);
            long diffDays = diff / (24 * 60 * 60 * 1000);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return diff;

    }

    /**
     * Returns the end time minus the server time in milliseconds, with each value parsed by its
     * own format. The result is negative when the end has passed, and 0 if either parse fails.
     */
    public long dateDiff(String serverTime, SimpleDateFormat formatter, String ct_TBLEndTime, SimpleDateFormat formatter2) {
        long diff = 0;
        try {
            //"yyyyMMddHHmmss"
            java.util.Date sTime = formatter.parse(serverTime);
            java.util.Date eTime = formatter2.parse(ct_TBLEndTime);
            diff = eTime.getTime() - sTime.getTime();
            long diffSeconds = diff / 1000;
            long diffMinutes = diff / (60 * 1000);
            long diffHours = diff / (60 * 60 * 1000);
            long diffDays = diff / (24 * 60 * 60 * 1000);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return diff;
    }

    /**
     * Flattens the top-level fields of the items object in msg into trimmed strings. Nested arrays
     * or objects become their JSON text, which is how show99View can parse optionList again later.
     * Input of length 0 or 1 gives an empty map, and a failure part way keeps the entries already
     * added.
     */
    public HashMap<String, String> parseExamMap(String msg) {
        HashMap<String, String> map = new HashMap<String, String>();
        try {
            if (msg.length() > 1) {
                JSONObject dataPacket = new JSONObject(msg);
                JSONObject items = dataPacket.getJSONObject("items");
                Iterator<String> keys = items.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = items.getString(key).trim();
                    map.put(key, value);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "parseExamMap Error:" + e.toString());
        }

        return map;
    }

    /**
     * Flattens each object in the array under nodeName into a map of trimmed strings, in the same
     * way as parseExamMap. Null entries are skipped, so list positions can differ from array
     * positions. Short input or an error returns whatever was collected, possibly nothing.
     */
    public ArrayList<HashMap<String, String>> parseList(String invMsg, String nodeName) {
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        try {
            if (invMsg.length() > 1) {
                JSONObject dataPacket = new JSONObject(invMsg);
                JSONArray minJson = dataPacket.getJSONArray(nodeName);
                for (int i = 0; i < minJson.length(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    if (!minJson.isNull(i)) {
                        JSONObject items = minJson.getJSONObject(i);
                        Iterator<String> keys = items.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            String value = items.getString(key).trim();
                            map.put(key, value);
                        }
                        list.add(map);
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "parseList Error:" + e.toString());
        }

        return list;
    }

    /**
     * Back asks for confirmation instead of closing. OK runs SendBlockTp, which finishes the
     * activity when its request completes, whatever the result; cancel keeps the user on the
     * question.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        new android.app.AlertDialog.Builder(TBLGRATActivity.this)
            .setTitle("確定要離開嗎?")
            .setPositiveButton(getStringById(R.string.system_msg_OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    new SendBlockTp().execute();
                }
            })
            .setNegativeButton(getStringById(R.string.system_msg_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {

                }
            }).show();
    }

    /**
     * Passes every key to the default handling; the back key reaches onBackPressed through it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Re-arms the leave report each time the activity returns, including after ZoomImageActivity.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        isSendTp = true;
        super.onResume();
    }

    /**
     * Leaving while isSendTp is true, for example by switching apps, posts SendBlockTp, whose
     * onPostExecute finishes this activity.
     */
    @Override
    protected void onPause() {
        Log.d(TAG, "onPause start");
        if (isSendTp) {
            Log.d(TAG, "中途離開了喔");
            new SendBlockTp().execute();
        } else {
            Log.d(TAG, "不用sendBlockTp");
        }
        super.onPause();
    }

    /**
     * Stops ctRunnable from reposting after the activity is gone. ctHandler is null when the
     * server time never arrived.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy start");
        super.onDestroy();
        try {
            if (ctHandler != null) {
                ctHandler.removeCallbacks(ctRunnable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports that the student left this question set. The reply is parsed but not acted on:
     * onPostExecute always clears isSendTp and finishes, so the pause during finish does not start
     * another report.
     */
    private class SendBlockTp extends AsyncTask<String, Integer, String> {
        private String resultString = "";
        private String returnCode = "";
        private String rtnCode;
        private String reason = "";
        private String ereason = "";
        private String url = getResources().getString(R.string.URL_TBL_STU_BLOCKTP);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "SendBlockTp onPreExecute start:");
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("stuno", globalVariable.UserID);
                map.put("quid", bundle.getString("questionId"));
                // Sent with the same student number and question id as the other requests.
                resultString = serverResource.getWebServiceDataUsingPost(url, map);
                Log.d(TAG, "SendBlockTp doInBackground resultString is " + resultString);
                returnCode = new JSONObject(resultString).getString("result");
                rtnCode = new JSONObject(resultString).getString("rtnCode");
                reason = new JSONObject(resultString).optString("reason");
                ereason = new JSONObject(resultString).optString("ereason");

            } catch (Exception e) {
                Log.d(TAG, "SendBlockTp Exception:" + e.toString());
            }
            return "更新完成";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.d(TAG, "SendBlockTp onPostExecute start:");
            if ("true".equals(returnCode)) {
            }

            isSendTp = false;
            finish();
        }
    }
}
