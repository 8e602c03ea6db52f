/*
 * Runs one timed question session for a student: it fetches the server clock, counts down to the
 * end time passed in the intent, and loads questions from the server one at a time, rebuilding the
 * screen for each. onCreate starts GetServerTime. Its onPostExecute starts the countdown, where
 * setCountDownTime drives ctRunnable and ctRunnable posts display text to handler, and then starts
 * GetIRATFirstQu. Each question response goes through parseMsg, whose buttons start GetIRATNextQu,
 * GetPreViewData or SendAnsQu. GetPreViewData fills examMap and examDataList for show99View's
 * full-screen review dialog. The isSendTp flag is reset in onResume and cleared before deliberate
 * exits; it decides whether onPause reports the student leaving through SendBlockTp.
 */
package tw.edu.belmelin.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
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
import android.view.ViewGroup;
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
 * Uses isEnglish, progressDialog, globalVariable, serverResource, display and getStringById, which
 * are not declared here and come from BasicActivity. Network calls run in AsyncTask background
 * threads, and view changes happen only in onPostExecute, in click listeners or in main-thread
 * handlers.
 */
public class TBLActivity extends BasicActivity {

    private static final String TAG = "TBLActivity";

    private ViewDialog alertDialog;
    /**
     * Each question's imgPath (or the imgPath entry of a review item) is appended to this prefix
     * as it stands, with no encoding, to form the address handed to ImageDownloaderTask.
     */
    private String imageUrl = "https://tbl-server.example/tblapi/tbl/download?file=";

    /**
     * Container from the layout whose children parseMsg replaces wholesale with each new question
     * view.
     */
    private LinearLayout root1;
    /**
     * Warning label prepared in initView. parseMsg hides it on every question and shows it again
     * only when the question's finalQu flag is true.
     */
    private TextView tilte1;
    /**
     * Holds the view tree of the question now on screen. The checkbox and text-answer listeners
     * look up their views through this field at click time, so it must point at the current tree.
     * parseMsg reassigns it before attaching the new listeners and removes the old tree from
     * root1.
     */
    private LinearLayout alertView;
    private ScrollView scrollView;

    /**
     * Shows the remaining time as HH:MM:SS and is written only through handler on the main thread.
     */
    private TextView countDownTime;
    /**
     * Main-thread receiver for the countdown messages that ctRunnable sends. It is created in
     * initHandler, which onCreate calls before any countdown can start.
     */
    private Handler handler;

    /**
     * Server clock text from GetServerTime, in the yyyyMMddHHmmss form that setCountDownTime
     * parses with fmt1.
     */
    private String ctServerTime;//server端目前時間
    /**
     * Whole seconds, server time minus phone time: a server time of 12:00:05 against a phone time
     * of 12:00:00 gives 5.
     */
    private long phoneTimeDiff = 0;//server端與手機時間的時間差
    /**
     * Remaining seconds. ctRunnable formats it and then decrements it by one each tick; zero or
     * below ends the countdown.
     */
    private int ctPeriodCount;//計時器初始秒數
    /**
     * Stays null until GetServerTime succeeds and setCountDownTime runs, which is why onDestroy
     * checks it before removing callbacks.
     */
    private Handler ctHandler;//runnable handler物件
    /**
     * True by default and set back to true in every onResume. It is set to false before opening
     * the image zoom screen or before finishing on purpose, so the onPause that follows does not
     * send SendBlockTp.
     */
    private boolean isSendTp = true;//離開畫面時是否送出離開紀錄

    /**
     * Top-level fields of the preview response's items object, each as a trimmed string.
     * GetPreViewData writes it on the background thread and show99View reads it afterwards.
     */
    private HashMap<String,String> examMap;
    /**
     * One map per entry of items.subquList in the preview response. Nested values such as
     * optionList stay as JSON text and are parsed again in show99View.
     */
    private ArrayList<HashMap<String, String>> examDataList;
    /**
     * Intent extras. qutype sets the title, etime sets the countdown end and questionId goes into
     * every server request, so all three are read from here.
     */
    private Bundle bundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//保持螢幕恆亮

        bundle = getIntent().getExtras();
        setTitle("TBL " + bundle.get("qutype"));
        // initView and initHandler must both run before GetServerTime finishes, because its
        // onPostExecute starts ctRunnable, which writes to countDownTime through handler.
        initView();
        initHandler();

        // GetServerTime ignores the empty-string argument. The chain here is GetServerTime, then
        // the countdown, then GetIRATFirstQu.
        new GetServerTime().execute("");
    }

    /**
     * Handles two message codes. Code 5 arrives when ctRunnable finds the count at zero or below;
     * code 51 carries the formatted HH:MM:SS text in obj.
     */
    private void initHandler(){
        /**
         * 此 Handler 用來接收計時器訊息並更新畫面.
         */
        handler = new Handler() {

            // The Handler is built with no Looper argument while onCreate runs on the main thread,
            // so it binds to the main looper and handleMessage may touch views directly.
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(msg.what == 5) {//時間到
                    // The OK button only dismisses the dialog; the student stays on the question
                    // screen after time runs out and the answer buttons keep working.
                    AlertDialog alertDialog = new AlertDialog.Builder(TBLActivity.this)
                            .setTitle(isEnglish ? "Time is up" : "時間到了")
                            .setPositiveButton(isEnglish ? "OK" : "確定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            }).show();

                    // ctRunnable stops reposting itself once the count reaches zero, so this
                    // removal only clears a callback that may still be queued. ctHandler is
                    // non-null here because ctRunnable is the only sender of code 5.
                    ctHandler.removeCallbacks(ctRunnable);
                    countDownTime.setText("00:00:00");
                }else if(msg.what == 51){
                    // obj is the String that ctRunnable builds; appending an empty string turns it
                    // into text without a cast.
                    countDownTime.setText(msg.obj+"");
                }
            }
        };
    }

    /**
     * Looks up the three views the rest of the class writes to. R.layout.tbl_page must contain
     * root1, countDownTime and tilte1, or the setText calls below throw.
     */
    private void initView(){
        root1 = (LinearLayout) findViewById(R.id.root1);
        countDownTime = (TextView)findViewById(R.id.countDownTime);
        countDownTime.setText("00:00:00");

        tilte1 = (TextView)findViewById(R.id.tilte1);
        // The text and red colour are fixed here once; parseMsg only toggles the label's
        // visibility afterwards.
        tilte1.setText("注意！最後一題！");
        tilte1.setTextColor(Color.RED);
    }

    /**
     * 有點選的效果
     */
    public void buttonEffect(final Button button) {
        // Swaps the background and text colour on press and on release to give touch feedback.
        // Returning false leaves the event unconsumed, so the button's own click listener still
        // fires.
        button.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundResource(R.drawable.irs_btn_quick_press);
                        button.setTextColor(Color.BLUE);
                        // Asks for a redraw so the pressed background appears while the finger is
                        // still down.
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                        v.setBackgroundResource(R.drawable.irs_btn_quick);
                        button.setTextColor(Color.BLACK);
                        break;
                }
                return false;
            }
        });
    }

    /*
     * 計時器開始事件
     */
    private void setCountDownTime(){
        // Computes the seconds between the server time and etime, then starts ctRunnable at once.
        // Example: a server time of 12:00:30 and an etime of 12:10 give a diff of 570000 ms, which
        // is 570 seconds, so the first display reads 00:09:30. The two formats differ because
        // etime carries only minutes while the server clock carries seconds.
        Log.d(TAG,"setCountDownTime start ");

        String etime = bundle.getString("etime");
        Log.d(TAG,"phoneTimeDiff is "+phoneTimeDiff);

        //判斷時間差
        SimpleDateFormat fmt1 = new SimpleDateFormat("yyyyMMddHHmmss");
        SimpleDateFormat fmt2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // If either string fails to parse, dateDiff returns 0, so the count starts at zero and the
        // first tick reports time up. An etime that has already passed gives a negative count and
        // the same result.
        long diff = dateDiff(ctServerTime,fmt1,etime,fmt2);
        long diffSeconds = diff / 1000;
        Log.d(TAG,"diff is "+diff);
        // Going through a String makes parseInt reject counts outside the int range with
        // NumberFormatException. GetServerTime's onPostExecute catches and logs it, and ctHandler
        // is then never created, so no countdown runs.
        ctPeriodCount = Integer.parseInt(diffSeconds+"");

        // Created on the main thread, since this runs inside GetServerTime's onPostExecute, so
        // every tick runs on the main thread too.
        ctHandler = new Handler();
        // post runs the first tick immediately rather than one second later.
        ctHandler.post(ctRunnable);
        Log.d(TAG,"diffSeconds is "+diffSeconds);

    }

    /*
     * 計時器runnable
     */
    final Runnable ctRunnable = new Runnable() {
        // Each tick formats ctPeriodCount as HH:MM:SS and sends it as code 51, then decrements the
        // count and schedules itself again one second later. When the count is zero or below, it
        // sends code 5 instead and stops rescheduling. Starting from 3, the screen shows 00:00:03,
        // 00:00:02 and 00:00:01, and the fourth tick, about three seconds after the first, reports
        // time up.
        public void run() {
            // ctPeriodCount*1000 is multiplied as an int before widening to long, so the
            // formatting holds only while the count stays at or below 2147483 seconds.
            long timemilliseconds = ctPeriodCount*1000;
            long secPresent = 0;
            long minPresent = 0;
            long hourPresent = 0;
            long dayPresent = 0;

            // Each value is the whole count expressed in that unit, and the subtractions below
            // keep only the remainders. For 3725 seconds: secPresent is 3725, minPresent is 62 and
            // hourPresent is 1.
            secPresent = timemilliseconds/1000;
            minPresent = timemilliseconds/(1000*60);
            hourPresent = timemilliseconds/(1000*60*60);
            dayPresent = timemilliseconds/(1000*60*60*24);

            // 3725 minus 62*60 leaves 5 seconds, which is shown as 05.
            long sec = secPresent-(minPresent*60);
            String secString = "";
            //判斷數字大於9則直接顯示
            if(Integer.parseInt(sec+"")>9){
                // parseInt on the decimal text converts the long to an int; values of 9 or less
                // get a leading zero below so the field is at least two digits.
                secString = Integer.parseInt(sec+"")+"";
            }else{
                secString = "0"+Integer.parseInt(sec+"");
            }

            // 62 minus 60*1 leaves 2 minutes, giving 01:02:05 for 3725 seconds in total.
            long min = minPresent-60*hourPresent;
            String minString = "";
            //判斷數字大於9則直接顯示
            if(Integer.parseInt(min+"")>9){
                minString = Integer.parseInt(min+"")+"";
            }else{
                minString = "0"+Integer.parseInt(min+"");
            }
            // Hours are not folded into days or capped. 90000 seconds shows 25:00:00, and 360000
            // seconds shows 100:00:00.
            long hour = hourPresent;
            String hourString = "";
            //判斷數字大於9則直接顯示
            if(Integer.parseInt(hour+"")>9){hourString = Integer.parseInt(hour+"")+"";}
            else{hourString = "0"+Integer.parseInt(hour+"");}

            // The strings above are built on every tick but are sent only while time remains; the
            // final tick sends only code 5.
            if (ctPeriodCount <= 0) {
                Log.d(TAG, "runnable time is up");

                Message msg = new Message();
                msg.what = 5;
                handler.sendMessage(msg);
            } else {
                // The text sent below was built before this decrement, so the screen shows the
                // value the tick started with.
                ctPeriodCount--;
                // Each tick schedules its successor, so removing ctRunnable from ctHandler, as the
                // code-5 branch and onDestroy do, stops the whole chain.
                ctHandler.postDelayed(ctRunnable, 1000);
                Message msg = new Message();
                msg.obj = hourString+":"+minString+":"+secString;
                msg.what = 51;
                handler.sendMessage(msg);
            }
        };
    };

    /**
     * Rebuilds the question screen from a JSON string shaped {"question":{...}}, which
     * GetIRATFirstQu and GetIRATNextQu produce by wrapping the server's items object. questionType
     * 2 builds radio buttons, 3 builds checkboxes and 4 builds a free-text box. Any other type
     * only hides tilte1 and leaves the previous view on screen. A JSON error is caught and
     * printed; because root1 is cleared near the end of each branch, a missing field leaves the
     * old question showing.
     */
    private void parseMsg(String inputMsgType){
        Log.d(TAG,"parseMsg start inputMsgType is "+inputMsgType);
        try {
            JSONObject obj = new JSONObject(inputMsgType);

            // Hidden on every incoming question; only a question flagged finalQu shows the warning
            // again.
            tilte1.setVisibility(View.INVISIBLE);
            String questionType = obj.getJSONObject("question").getString("questionType");

            if("2".equals(questionType)||"3".equals(questionType) || "4".equals(questionType)) {//單選／複選／非選
                // subQuOrder is captured as final so each listener sends the number of the
                // question it was built for; the tasks post it as sno.
                final String subQuOrder = obj.getJSONObject("question").getString("subQuOrder");
                Log.d(TAG, "subQuOrder is " + subQuOrder);

                if("2".equals(questionType)) {//單選
                    alertView = new LinearLayout(this);
                    alertView.setOrientation(LinearLayout.VERTICAL);
                    alertView.setBackgroundColor(Color.parseColor("#AB1980E0"));

                    scrollView = new ScrollView(this);
                    RelativeLayout.LayoutParams sparam = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    scrollView.setLayoutParams(sparam);

                    TextView t1 = new TextView(this);
                    t1.setTag("timer");
                    LinearLayout.LayoutParams t1param = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    t1param.gravity = Gravity.RIGHT;

                    t1param.leftMargin = ImageTool.dip2px(this,5);
                    t1param.rightMargin = ImageTool.dip2px(this,5);
                    t1param.topMargin = ImageTool.dip2px(this,5);
                    t1param.bottomMargin = ImageTool.dip2px(this,5);

                    t1.setLayoutParams(t1param);
                    t1.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
                    t1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    t1.setTextColor(Color.WHITE);
                    t1.setText("00:00:00");
                    t1.setBackgroundColor(Color.GRAY);

                    TextView t2 = new TextView(this);
                    t2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    t2.setTextColor(Color.WHITE);
                    // description is required; a question without it throws here and is not shown.
                    t2.setText(obj.getJSONObject("question").getString("description"));
                    alertView.addView(t2);

                    //加入圖檔
                    final String imgPath = obj.getJSONObject("question").getString("imgPath");
                    ImageView imageView = new ImageView(this);
                    LinearLayout.LayoutParams lpi1 = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, ImageTool.dip2px(this,150));
                    lpi1.gravity = Gravity.CENTER;
                    imageView.setLayoutParams(lpi1);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    //畫面上的圖檔是下載下來的
                    final String imgPath1 = imageUrl+imgPath;
                    final String imgFileName = obj.getJSONObject("question").getString("imgFile");
                    // An empty imgPath skips the image, its click handler and the enlarge hint
                    // altogether.
                    if(!"".equals(imgPath)) {
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                //開啟放大圖片時不送出離開紀錄
                                isSendTp = false;

                                // Starting another activity pauses this one. isSendTp was cleared
                                // just above so that onPause does not report a leave, and onResume
                                // sets it back to true on return.
                                Intent intent = new Intent();
                                intent.setClass(TBLActivity.this, ZoomImageActivity.class);
                                intent.putExtra("imgFileName", imgFileName);
                                intent.putExtra("header", "");
                                intent.putExtra("inSampleSize", "1");
                                startActivity(intent);
                            }
                        });

                        // The download runs asynchronously and fills imageView when done. The view
                        // is added to the layout right away, with the fixed height set in lpi1.
                        new ImageDownloaderTask(imageView,null,getApplicationContext()).execute(imgPath1,imgFileName);
                        alertView.addView(imageView);

                        TextView ttt = new TextView(this);
                        ttt.setText(isEnglish?"Click image to enlarge":"點擊圖片可放大");
                        ttt.setTextColor(Color.WHITE);
                        LinearLayout.LayoutParams l3param = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        l3param.gravity = Gravity.CENTER;
                        ttt.setLayoutParams(l3param);
                        alertView.addView(ttt);
                    }

                    // myAns holds the optKey chosen earlier and is used to preselect the matching
                    // button; a value that matches no optKey selects nothing.
                    String myAnswer =obj.getJSONObject("question").getString("myAns");//學生選的答案
                    final RadioGroup radioGroup = new RadioGroup(this);
                    radioGroup.setTag("radioGroup");
                    JSONArray optionList = obj.getJSONObject("question").getJSONArray("optionList");
                    for (int i = 0; i < optionList.length(); i++) {
                        JSONObject jsonObject = optionList.getJSONObject(i);

                        RadioButton radiobtn = new RadioButton(this);
                        // The plain tag names the button by position, and the keyed tag under
                        // R.id.btn holds its optKey. The two tags are stored separately, and only
                        // the keyed one is sent as the answer.
                        radiobtn.setTag("radioButton"+(i+1));
                        radiobtn.setTextColor(Color.WHITE);
                        radiobtn.setText(jsonObject.getString("showOrder")+"."+jsonObject.getString("optVal"));
                        radiobtn.setTag(R.id.btn,jsonObject.getString("optKey"));
                        // The button is added to the group before check, so the group has assigned
                        // it an id it can select.
                        radioGroup.addView(radiobtn);

                        if (myAnswer.equals(jsonObject.getString("optKey"))) {
                            radioGroup.check(radiobtn.getId());
                        }
                    }
                    alertView.addView(radioGroup);

                    //看要不要顯示上下題按紐
                    final Button preBtn= new Button(this);
                    preBtn.setId(R.id.btn);
                    preBtn.setText(isEnglish?"Pre":"上一題");
                    preBtn.setTextColor(Color.WHITE);
                    preBtn.setBackgroundResource(R.drawable.irs_btn_send);
                    preBtn.setPadding(ImageTool.dip2px(TBLActivity.this, 5), 0,ImageTool.dip2px(TBLActivity.this, 5), 0);
                    LinearLayout.LayoutParams preparam = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, ImageTool.dip2px(this,50));
                    preparam.gravity = Gravity.CENTER_HORIZONTAL;
                    preparam.leftMargin = ImageTool.dip2px(this,5);
                    preparam.rightMargin = ImageTool.dip2px(this,5);
                    preparam.topMargin = ImageTool.dip2px(this,5);
                    preparam.bottomMargin = ImageTool.dip2px(this,5);
                    preBtn.setLayoutParams(preparam);

                    final Button nextBtn= new Button(this);
                    nextBtn.setId(R.id.btn);
                    nextBtn.setText(isEnglish?"Next":"下一題");
                    nextBtn.setTextColor(Color.WHITE);
                    nextBtn.setBackgroundResource(R.drawable.irs_btn_send);
                    nextBtn.setPadding(ImageTool.dip2px(TBLActivity.this, 5), 0,ImageTool.dip2px(TBLActivity.this, 5), 0);
                    LinearLayout.LayoutParams nextparam = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, ImageTool.dip2px(this,50));
                    nextparam.gravity = Gravity.CENTER_HORIZONTAL;
                    nextparam.leftMargin = ImageTool.dip2px(this,5);
                    nextparam.rightMargin = ImageTool.dip2px(this,5);
                    nextparam.topMargin = ImageTool.dip2px(this,5);
                    nextparam.bottomMargin = ImageTool.dip2px(this,5);
                    nextBtn.setLayoutParams(nextparam);

                    final Button previewBtn = new Button(this);
                    previewBtn.setId(R.id.btn);
                    previewBtn.setText(isEnglish?"PreView":"預覽");
                    previewBtn.setTextColor(Color.WHITE);
                    previewBtn.setBackgroundResource(R.drawable.irs_btn_send);
                    previewBtn.setPadding(ImageTool.dip2px(TBLActivity.this, 5), 0,ImageTool.dip2px(TBLActivity.this, 5), 0);
                    LinearLayout.LayoutParams previewparam = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, ImageTool.dip2px(this,50));
                    previewparam.gravity = Gravity.CENTER_HORIZONTAL;
                    previewparam.leftMargin = ImageTool.dip2px(this,5);
                    previewparam.rightMargin = ImageTool.dip2px(this,5);
                    previewparam.topMargin = ImageTool.dip2px(this,5);
                    previewparam.bottomMargin = ImageTool.dip2px(this,5);
                    previewBtn.setLayoutParams(previewparam);

                    //加入送出按紐的部分
                    final Button sendBtn = new Button(this);
                    sendBtn.setId(R.id.btn2);
                    sendBtn.setText(isEnglish?"Send":"送出作答");
                    sendBtn.setTextColor(Color.WHITE);
                    sendBtn.setBackgroundResource(R.drawable.irs_btn_send);
                    sendBtn.setPadding(ImageTool.dip2px(TBLActivity.this, 5), 0,ImageTool.dip2px(TBLActivity.this, 5), 0);
                    sendBtn.setGravity(Gravity.CENTER);
                    // sendBtn shares previewparam with previewBtn, so both get the same height and
                    // margins, and a change to either params object affects both buttons.
                    sendBtn.setLayoutParams(previewparam);

                    LinearLayout horizontalLayout = new LinearLayout(this);
                    horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
                    // The server flags alone decide which buttons appear: flagPrev adds the
                    // previous button, flagAfter adds the next button, and finalQu adds the
                    // preview and submit buttons along with the warning label. A question with all
                    // three flags false shows no buttons.
                    if(obj.getJSONObject("question").getBoolean("flagPrev")){
                        horizontalLayout.addView(preBtn);
                    }
                    if(obj.getJSONObject("question").getBoolean("flagAfter")){
                        horizontalLayout.addView(nextBtn);
                    }
                    if(obj.getJSONObject("question").getBoolean("finalQu")){
                        horizontalLayout.addView(previewBtn);
                        horizontalLayout.addView(sendBtn);
                        tilte1.setVisibility(View.VISIBLE);
                    }

                    alertView.addView(horizontalLayout);
                    // The old question's views and listeners are dropped here; alertView already
                    // points at the new tree.
                    root1.removeAllViews();
                    root1.addView(alertView);

                    // Listeners are attached to all four buttons, but only the buttons added to
                    // the row can be clicked.
                    preBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // With nothing selected, getCheckedRadioButtonId returns -1 and
                            // findViewById yields null, so the answer stays empty. The previous
                            // and next buttons still send it, letting the student move on without
                            // answering.
                            RadioButton checkRadioButton = (RadioButton) radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
                            String ansString = "";
                            if(checkRadioButton!=null){
                                ansString = checkRadioButton.getTag(R.id.btn).toString();
                            }

                            // pre makes GetIRATNextQu post to the previous-question address; the
                            // current answer and question number are posted with the move.
                            new GetIRATNextQu().execute("pre",subQuOrder,ansString);
                        }
                    });

                    nextBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            RadioButton checkRadioButton = (RadioButton) radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
                            String ansString = "";
                            if(checkRadioButton!=null){
                                ansString = checkRadioButton.getTag(R.id.btn).toString();
                            }

                            new GetIRATNextQu().execute("next",subQuOrder,ansString);
                        }
                    });

                    previewBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            RadioButton checkRadioButton = (RadioButton) radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
                            String ansString = "";
                            if(checkRadioButton!=null){
                                ansString = checkRadioButton.getTag(R.id.btn).toString();
                            }

                            // Preview posts the current answer as well and shows the server's
                            // summary through show99View.
                            new GetPreViewData().execute(subQuOrder,ansString);
                        }
                    });

                    sendBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            RadioButton checkRadioButton = (RadioButton) radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
                            String ansString = "";
                            if(checkRadioButton!=null){
                                ansString = checkRadioButton.getTag(R.id.btn).toString();
                                // Submitting needs a selection; with none, a centred toast appears
                                // and nothing is sent.
                                new SendAnsQu().execute("final",subQuOrder,ansString);
                            }else{
                                Toast toast = Toast.makeText(TBLActivity.this, "本題未作答", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        }
                    });

                }else if("3".equals(questionType)){//複選
                    // Builds the multiple-choice view with the same header, image handling and
                    // button row as the single-choice branch, but with free-standing checkboxes in
                    // place of a radio group.
                    alertView = new LinearLayout(this);
                    alertView.setOrientation(LinearLayout.VERTICAL);
                    alertView.setBackgroundColor(Color.parseColor("#AB1980E0"));

                    scrollView = new ScrollView(this);
                    RelativeLayout.LayoutParams sparam = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    scrollView.setLayoutParams(sparam);

                    TextView t1 = new TextView(this);
                    t1.setTag("timer");
                    LinearLayout.LayoutParams t1param = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    t1param.gravity = Gravity.RIGHT;

                    t1param.leftMargin = ImageTool.dip2px(this,5);
                    t1param.rightMargin = ImageTool.dip2px(this,5);
                    t1param.topMargin = ImageTool.dip2px(this,5);
                    t1param.bottomMargin = ImageTool.dip2px(this,5);

                    t1.setLayoutParams(t1param);
                    t1.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
                    t1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    t1.setTextColor(Color.WHITE);
                    t1.setText("00:00:00");
                    t1.setBackgroundColor(Color.GRAY);

                    TextView t2 = new TextView(this);
                    t2.setTextColor(Color.WHITE);
                    t2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    t2.setText(obj.getJSONObject("question").getString("description"));
                    alertView.addView(t2);

                    //加入圖檔
                    final String imgPath = obj.getJSONObject("question").getString("imgPath");
                    ImageView imageView = new ImageView(this);
                    LinearLayout.LayoutParams lpi1 = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, ImageTool.dip2px(this,150));
                    lpi1.gravity = Gravity.CENTER;
                    imageView.setLayoutParams(lpi1);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    //畫面上的圖檔是下載下來的
                    final String imgPath1 = imageUrl+imgPath;
                    final String imgFileName = obj.getJSONObject("question").getString("imgFile");
                    if(!"".equals(imgPath)) {
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                //開啟放大圖片時不送出離開紀錄
                                isSendTp = false;

                                Intent intent = new Intent();
                                intent.setClass(TBLActivity.this, ZoomImageActivity.class);
                                intent.putExtra("imgFileName", imgFileName);
                                intent.putExtra("header", "");
                                intent.putExtra("inSampleSize", "1");
                                startActivity(intent);
                            }
                        });

                        new ImageDownloaderTask(imageView,null,getApplicationContext()).execute(imgPath1,imgFileName);
                        alertView.addView(imageView);

                        TextView ttt = new TextView(this);
                        ttt.setText(isEnglish?"Click image to enlarge":"點擊圖片可放大");
                        ttt.setTextColor(Color.WHITE);
                        LinearLayout.LayoutParams l3param = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        l3param.gravity = Gravity.CENTER;
                        ttt.setLayoutParams(l3param);
                        alertView.addView(ttt);
                    }

                    String tempMyAnswer =obj.getJSONObject("question").getString("myAns");//學生選的答案
                    // Several answers arrive joined by underscores: "A_C" checks the boxes whose
                    // optKey is A or C. An empty myAns splits into one empty string, which matches
                    // no option unless an optKey is itself empty.
                    String[] myAnswer = tempMyAnswer.split("_");

                    final JSONArray optionList = obj.getJSONObject("question").getJSONArray("optionList");
                    for (int i = 0; i < optionList.length(); i++) {
                        JSONObject jsonObject = optionList.getJSONObject(i);

                        CheckBox checkbox = new CheckBox(this);
                        // Checkboxes are added straight to alertView, not to a group. The
                        // listeners find them again through the tags checkBox1, checkBox2 and so
                        // on.
                        checkbox.setTag("checkBox"+(i+1));
                        checkbox.setTextColor(Color.WHITE);
                        checkbox.setText(jsonObject.getString("showOrder")+"."+jsonObject.getString("optVal"));
                        checkbox.setTag(R.id.btn,jsonObject.getString("optKey"));
                        alertView.addView(checkbox);

                        // Every stored answer is compared with this option, so the order of the
                        // keys in myAns does not matter.
                        for(int j=0;j<myAnswer.length;j++){
                            if (jsonObject.getString("optKey").equals(myAnswer[j])) {
                                checkbox.setChecked(true);
                            }
                        }
                    }

                    //看要不要顯示上下題按紐
                    final Button preBtn= new Button(this);
                    preBtn.setId(R.id.btn);
                    preBtn.setText(isEnglish?"Pre":"上一題");
                    preBtn.setTextColor(Color.WHITE);
                    preBtn.setBackgroundResource(R.drawable.irs_btn_send);
                    LinearLayout.LayoutParams preparam = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, ImageTool.dip2px(this,50));
                    preparam.gravity = Gravity.CENTER_HORIZONTAL;
                    preparam.leftMargin = ImageTool.dip2px(this,5);
                    preparam.rightMargin = ImageTool.dip2px(this,5);
                    preparam.topMargin = ImageTool.dip2px(this,5);
                    preparam.bottomMargin = ImageTool.dip2px(this,5);
                    preBtn.setLayoutParams(preparam);

                    final Button nextBtn= new Button(this);
                    nextBtn.setId(R.id.btn);
                    nextBtn.setText(isEnglish?"Next":"下一題");
                    nextBtn.setTextColor(Color.WHITE);
                    nextBtn.setBackgroundResource(R.drawable.irs_btn_send);
                    LinearLayout.LayoutParams nextparam = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, ImageTool.dip2px(this,50));
                    nextparam.gravity = Gravity.CENTER_HORIZONTAL;
                    nextparam.leftMargin = ImageTool.dip2px(this,5);
                    nextparam.rightMargin = ImageTool.dip2px(this,5);
                    nextparam.topMargin = ImageTool.dip2px(this,5);
                    nextparam.bottomMargin = ImageTool.dip2px(this,5);
                    nextBtn.setLayoutParams(nextparam);

                    final Button previewBtn = new Button(this);
                    previewBtn.setId(R.id.btn);
                    previewBtn.setText(isEnglish?"PreView":"預覽");
                    previewBtn.setTextColor(Color.WHITE);
                    previewBtn.setBackgroundResource(R.drawable.irs_btn_send);
                    LinearLayout.LayoutParams previewparam = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, ImageTool.dip2px(this,50));
                    previewparam.gravity = Gravity.CENTER_HORIZONTAL;
                    previewparam.leftMargin = ImageTool.dip2px(this,5);
                    previewparam.rightMargin = ImageTool.dip2px(this,5);
                    previewparam.topMargin = ImageTool.dip2px(this,5);
                    previewparam.bottomMargin = ImageTool.dip2px(this,5);
                    previewBtn.setLayoutParams(previewparam);

                    //加入送出按紐的部分
                    final Button sendBtn = new Button(this);
                    sendBtn.setId(R.id.btn2);
                    sendBtn.setText(isEnglish?"Send":"送出作答");
                    sendBtn.setTextColor(Color.WHITE);
                    sendBtn.setBackgroundResource(R.drawable.irs_btn_send);
                    sendBtn.setGravity(Gravity.CENTER);
                    sendBtn.setLayoutParams(previewparam);

                    LinearLayout horizontalLayout = new LinearLayout(this);
                    horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
                    // Padding is set here for all four buttons at once, instead of as each button
                    // is created.
                    preBtn.setPadding(ImageTool.dip2px(TBLActivity.this, 5), 0,ImageTool.dip2px(TBLActivity.this, 5), 0);
                    nextBtn.setPadding(ImageTool.dip2px(TBLActivity.this, 5), 0,ImageTool.dip2px(TBLActivity.this, 5), 0);
                    previewBtn.setPadding(ImageTool.dip2px(TBLActivity.this, 5), 0,ImageTool.dip2px(TBLActivity.this, 5), 0);
                    sendBtn.setPadding(ImageTool.dip2px(TBLActivity.this, 5), 0,ImageTool.dip2px(TBLActivity.this, 5), 0);
                    if(obj.getJSONObject("question").getBoolean("flagPrev")){
                        horizontalLayout.addView(preBtn);
                    }
                    if(obj.getJSONObject("question").getBoolean("flagAfter")){
                        horizontalLayout.addView(nextBtn);
                    }
                    if(obj.getJSONObject("question").getBoolean("finalQu")){
                        horizontalLayout.addView(previewBtn);
                        horizontalLayout.addView(sendBtn);
                        tilte1.setVisibility(View.VISIBLE);
                    }

                    alertView.addView(horizontalLayout);
                    root1.removeAllViews();
                    root1.addView(alertView);

                    preBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Rebuilds the answer by joining the optKey of every checked box with
                            // underscores, in option order. With boxes A, B and C where A and C
                            // are checked, the result is A_C; with none checked, it is empty.
                            String ansString = "";
                            int counter = 0;
                            for (int i = 0; i < optionList.length(); i++) {
                                String checkboxTag = "checkBox"+(i+1);
                                // findViewWithTag searches the current alertView. The tag
                                // numbering matches the loop that created the boxes, so each
                                // lookup finds the box for option i.
                                CheckBox checkBox = (CheckBox) alertView.findViewWithTag(checkboxTag);

                                String checkBoxValueString = checkBox.getTag(R.id.btn)+"";
                                if (checkBox.isChecked()) {
                                    if(counter==0){
                                        ansString = checkBoxValueString;
                                    }else{
                                        ansString = ansString+"_"+checkBoxValueString;
                                    }
                                    counter++;
                                }
                            }
                            Log.d(TAG,"checkBox ansString is "+ansString);
                            new GetIRATNextQu().execute("pre",subQuOrder,ansString);
                        }
                    });

                    nextBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Builds the same underscore-joined answer as the previous button
                            // before asking for the next question.
                            String ansString = "";
                            int counter = 0;
                            for (int i = 0; i < optionList.length(); i++) {
                                String checkboxTag = "checkBox"+(i+1);
                                CheckBox checkBox = (CheckBox) alertView.findViewWithTag(checkboxTag);

                                String checkBoxValueString = checkBox.getTag(R.id.btn)+"";
                                if (checkBox.isChecked()) {
                                    if(counter==0){
                                        ansString = checkBoxValueString;
                                    }else{
                                        ansString = ansString+"_"+checkBoxValueString;
                                    }
                                    counter++;
                                }
                            }
                            Log.d(TAG,"checkBox ansString is "+ansString);
                            new GetIRATNextQu().execute("next",subQuOrder,ansString);
                        }
                    });

                    previewBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Builds the same joined answer for the preview request.
                            String ansString = "";
                            int counter = 0;
                            for (int i = 0; i < optionList.length(); i++) {
                                String checkboxTag = "checkBox"+(i+1);
                                CheckBox checkBox = (CheckBox) alertView.findViewWithTag(checkboxTag);

                                String checkBoxValueString = checkBox.getTag(R.id.btn)+"";
                                if (checkBox.isChecked()) {
                                    if(counter==0){
                                        ansString = checkBoxValueString;
                                    }else{
                                        ansString = ansString+"_"+checkBoxValueString;
                                    }
                                    counter++;
                                }
                            }
                            Log.d(TAG,"checkBox ansString is "+ansString);
                            new GetPreViewData().execute(subQuOrder,ansString);
                        }
                    });


                    sendBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Builds the joined answer again; here an empty result blocks the
                            // submission.
                            String ansString = "";
                            int counter = 0;
                            for (int i = 0; i < optionList.length(); i++) {
                                String checkboxTag = "checkBox"+(i+1);
                                CheckBox checkBox = (CheckBox) alertView.findViewWithTag(checkboxTag);

                                String checkBoxValueString = checkBox.getTag(R.id.btn)+"";
                                if (checkBox.isChecked()) {
                                    if(counter==0){
                                        ansString = checkBoxValueString;
                                    }else{
                                        ansString = ansString+"_"+checkBoxValueString;
                                    }
                                    counter++;
                                }
                            }
                            Log.d(TAG,"checkBox ansString is "+ansString);
                            // An empty joined string means no box is checked, so the submission is
                            // refused with a toast.
                            if(!ansString.equals("")){
                                new SendAnsQu().execute("final",subQuOrder,ansString);
                            }else{
                                Toast toast = Toast.makeText(TBLActivity.this, "本題未作答", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        }
                    });

                }else if("4".equals(questionType)){//非選
                    // Builds the free-text view with the same header, image handling and button
                    // row as the choice branches, but with a single editable box for the answer.
                    alertView = new LinearLayout(this);
                    alertView.setOrientation(LinearLayout.VERTICAL);
                    alertView.setBackgroundColor(Color.parseColor("#AB1980E0"));

                    scrollView = new ScrollView(this);
                    RelativeLayout.LayoutParams sparam = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    scrollView.setLayoutParams(sparam);

                    TextView t1 = new TextView(this);
                    t1.setTag("timer");
                    LinearLayout.LayoutParams t1param = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    t1param.gravity = Gravity.RIGHT;

                    t1param.leftMargin = ImageTool.dip2px(this,5);
                    t1param.rightMargin = ImageTool.dip2px(this,5);
                    t1param.topMargin = ImageTool.dip2px(this,5);
                    t1param.bottomMargin = ImageTool.dip2px(this,5);

                    t1.setLayoutParams(t1param);
                    t1.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
                    t1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    t1.setTextColor(Color.WHITE);
                    t1.setText("00:00:00");
                    t1.setBackgroundColor(Color.GRAY);

                    TextView t2 = new TextView(this);
                    t2.setTextColor(Color.WHITE);
                    t2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    t2.setText(obj.getJSONObject("question").getString("description"));
                    alertView.addView(t2);

                    //加入圖檔
                    final String imgPath = obj.getJSONObject("question").getString("imgPath");
                    ImageView imageView = new ImageView(this);
                    LinearLayout.LayoutParams lpi1 = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, ImageTool.dip2px(this,150));
                    lpi1.gravity = Gravity.CENTER;
                    imageView.setLayoutParams(lpi1);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    //畫面上的圖檔是下載下來的
                    final String imgPath1 = imageUrl+imgPath;
                    final String imgFileName = obj.getJSONObject("question").getString("imgFile");
                    if(!"".equals(imgPath)) {
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                //開啟放大圖片時不送出離開紀錄
                                isSendTp = false;

                                Intent intent = new Intent();
                                intent.setClass(TBLActivity.this, ZoomImageActivity.class);
                                intent.putExtra("imgFileName", imgFileName);
                                intent.putExtra("header", "");
                                intent.putExtra("inSampleSize", "1");
                                startActivity(intent);
                            }
                        });

                        new ImageDownloaderTask(imageView,null,getApplicationContext()).execute(imgPath1,imgFileName);
                        alertView.addView(imageView);

                        TextView ttt = new TextView(this);
                        ttt.setText(isEnglish?"Click image to enlarge":"點擊圖片可放大");
                        ttt.setTextColor(Color.WHITE);
                        LinearLayout.LayoutParams l3param = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        l3param.gravity = Gravity.CENTER;
                        ttt.setLayoutParams(l3param);
                        alertView.addView(ttt);
                    }

                    // The saved text answer is placed in the box so the student can keep editing
                    // it.
                    String myAnswer =obj.getJSONObject("question").getString("myAns");//學生選的答案
                    EditText answer = new EditText(this);
                    LinearLayout.LayoutParams lpchild = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, ImageTool.dip2px(this,150));
                    lpchild.leftMargin = ImageTool.dip2px(this,5);
                    lpchild.rightMargin = ImageTool.dip2px(this,5);
                    lpchild.topMargin = ImageTool.dip2px(this,5);
                    lpchild.bottomMargin = ImageTool.dip2px(this,5);
                    answer.setLayoutParams(lpchild);
                    answer.setText(myAnswer);
                    // The tag edit1 is how the button listeners find this box again through
                    // alertView.
                    answer.setTag("edit1");
                    answer.setTextColor(Color.BLACK);
                    answer.setBackgroundColor(Color.WHITE);
                    answer.setHint(isEnglish?"Please answer":"請輸入答案");
                    alertView.addView(answer);

                    //看要不要顯示上下題按紐
                    final Button preBtn= new Button(this);
                    preBtn.setId(R.id.btn);
                    preBtn.setText(isEnglish?"Pre":"上一題");
                    preBtn.setTextColor(Color.WHITE);
                    preBtn.setBackgroundResource(R.drawable.irs_btn_send);
                    LinearLayout.LayoutParams preparam = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, ImageTool.dip2px(this,50));
                    preparam.gravity = Gravity.CENTER_HORIZONTAL;
                    preparam.leftMargin = ImageTool.dip2px(this,5);
                    preparam.rightMargin = ImageTool.dip2px(this,5);
                    preparam.topMargin = ImageTool.dip2px(this,5);
                    preparam.bottomMargin = ImageTool.dip2px(this,5);
                    preBtn.setLayoutParams(preparam);

                    final Button nextBtn= new Button(this);
                    nextBtn.setId(R.id.btn);
                    nextBtn.setText(isEnglish?"Next":"下一題");
                    nextBtn.setTextColor(Color.WHITE);
                    nextBtn.setBackgroundResource(R.drawable.irs_btn_send);
                    LinearLayout.LayoutParams nextparam = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, ImageTool.dip2px(this,50));
                    nextparam.gravity = Gravity.CENTER_HORIZONTAL;
                    nextparam.leftMargin = ImageTool.dip2px(this,5);
                    nextparam.rightMargin = ImageTool.dip2px(this,5);
                    nextparam.topMargin = ImageTool.dip2px(this,5);
                    nextparam.bottomMargin = ImageTool.dip2px(this,5);
                    nextBtn.setLayoutParams(nextparam);

                    final Button previewBtn = new Button(this);
                    previewBtn.setId(R.id.btn);
                    previewBtn.setText(isEnglish?"PreView":"預覽");
                    previewBtn.setTextColor(Color.WHITE);
                    previewBtn.setBackgroundResource(R.drawable.irs_btn_send);
                    LinearLayout.LayoutParams previewparam = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, ImageTool.dip2px(this,50));
                    previewparam.gravity = Gravity.CENTER_HORIZONTAL;
                    previewparam.leftMargin = ImageTool.dip2px(this,5);
                    previewparam.rightMargin = ImageTool.dip2px(this,5);
                    previewparam.topMargin = ImageTool.dip2px(this,5);
                    previewparam.bottomMargin = ImageTool.dip2px(this,5);
                    previewBtn.setLayoutParams(previewparam);

                    //加入送出按紐的部分
                    final Button sendBtn = new Button(this);
                    sendBtn.setId(R.id.btn2);
                    sendBtn.setText(isEnglish?"Send":"送出作答");
                    sendBtn.setTextColor(Color.WHITE);
                    sendBtn.setBackgroundResource(R.drawable.irs_btn_send);
                    sendBtn.setGravity(Gravity.CENTER);
                    sendBtn.setLayoutParams(previewparam);

                    LinearLayout horizontalLayout = new LinearLayout(this);
                    horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
                    preBtn.setPadding(ImageTool.dip2px(TBLActivity.this, 5), 0,ImageTool.dip2px(TBLActivity.this, 5), 0);
                    nextBtn.setPadding(ImageTool.dip2px(TBLActivity.this, 5), 0,ImageTool.dip2px(TBLActivity.this, 5), 0);
                    previewBtn.setPadding(ImageTool.dip2px(TBLActivity.this, 5), 0,ImageTool.dip2px(TBLActivity.this, 5), 0);
                    sendBtn.setPadding(ImageTool.dip2px(TBLActivity.this, 5), 0,ImageTool.dip2px(TBLActivity.this, 5), 0);
                    if(obj.getJSONObject("question").getBoolean("flagPrev")){
                        horizontalLayout.addView(preBtn);
                    }
                    if(obj.getJSONObject("question").getBoolean("flagAfter")){
                        horizontalLayout.addView(nextBtn);
                    }
                    if(obj.getJSONObject("question").getBoolean("finalQu")){
                        horizontalLayout.addView(previewBtn);
                        horizontalLayout.addView(sendBtn);
                        tilte1.setVisibility(View.VISIBLE);
                    }

                    alertView.addView(horizontalLayout);
                    root1.removeAllViews();
                    root1.addView(alertView);

                    preBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            EditText answer = (EditText) alertView.findViewWithTag("edit1");
                            // The text is sent exactly as typed, without trimming, and is sent
                            // even when empty.
                            new GetIRATNextQu().execute("pre",subQuOrder,answer.getText().toString());
                        }
                    });

                    nextBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            EditText answer = (EditText) alertView.findViewWithTag("edit1");
                            new GetIRATNextQu().execute("next",subQuOrder,answer.getText().toString());
                        }
                    });

                    previewBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            EditText answer = (EditText) alertView.findViewWithTag("edit1");
                            new GetPreViewData().execute(subQuOrder,answer.getText().toString());
                        }
                    });

                    sendBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            EditText answerEdit = (EditText) alertView.findViewWithTag("edit1");
                            // Only an exactly empty box is refused; whitespace alone still counts
                            // as an answer and is submitted.
                            if(!answerEdit.getText().toString().equals("")){
                                new SendAnsQu().execute("final",subQuOrder,answerEdit.getText().toString());
                            }else{
                                Toast toast = Toast.makeText(TBLActivity.this, "本題未作答", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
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
     * Builds a full-screen review dialog from examMap and examDataList, which GetPreViewData must
     * have filled first. A header shows the answer time, teacher name, question description and a
     * score placeholder. One block per sub-question follows, with its score, image, disabled
     * options that mark the correct ones, and the student's or standard answer. A malformed
     * optionList or missing data throws out to GetPreViewData, which logs it, and no dialog
     * appears.
     */
    public void show99View() throws Exception {
        final LinearLayout totalView = new LinearLayout(this);
        totalView.setOrientation(LinearLayout.VERTICAL);
        totalView.setBackgroundColor(Color.parseColor("#FFFFFF"));

        LinearLayout infoView = new LinearLayout(this);
        infoView.setOrientation(LinearLayout.VERTICAL);
        infoView.setBackgroundResource(R.drawable.irs_record_bg);

        TextView t1 = new TextView(this);
        t1.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
        t1.setTextColor(Color.BLACK);
        t1.setText(examMap.get("ansTime")+"      ");
        Drawable image = getResources().getDrawable(R.drawable.irs_ans_time);
        image.setBounds(0, 0,ImageTool.dip2px(this,20), ImageTool.dip2px(this,20));
        t1.setCompoundDrawables(image, null, null, null);

        TextView t2 = new TextView(this);
        t2.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
        t2.setTextColor(Color.BLACK);
        // The English screen reads teafEnam and the Chinese screen reads teafNam from the preview
        // items.
        t2.setText(examMap.get(isEnglish?"teafEnam":"teafNam"));
        Drawable image2 = getResources().getDrawable(R.drawable.irs_teacher);
        image2.setBounds(0, 0,ImageTool.dip2px(this,20), ImageTool.dip2px(this,20));
        t2.setCompoundDrawables(image2, null, null, null);

        LinearLayout t1t2Row = new LinearLayout(this);
        t1t2Row.setOrientation(LinearLayout.HORIZONTAL);
        t1t2Row.addView(t1);
        t1t2Row.addView(t2);
        infoView.addView(t1t2Row);

        TextView t3 = new TextView(this);
        // t3 and t4 take half and three tenths of the display width; on a display 1080 pixels
        // wide, that is 540 and 324 pixels.
        LinearLayout.LayoutParams lt3 = new LinearLayout.LayoutParams((display.getWidth() * 50) / 100,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lt3.gravity = Gravity.LEFT;
        t3.setLayoutParams(lt3);
        t3.setGravity(Gravity.LEFT);
        t3.setTextColor(Color.BLACK);
        t3.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
        t3.setText("Q:"+examMap.get("description"));

        TextView t4 = new TextView(this);
        LinearLayout.LayoutParams lt4 = new LinearLayout.LayoutParams((display.getWidth() * 30) / 100,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lt4.gravity = Gravity.LEFT;
        t4.setLayoutParams(lt4);
        t4.setGravity(Gravity.LEFT);
        t4.setTextColor(Color.BLACK);
        t4.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
        // The header score is always the literal dash; only the sub-question blocks show server
        // scores.
        t4.setText((isEnglish?"Score":"得分:")+"-");

        LinearLayout t3t4Row = new LinearLayout(this);
        t3t4Row.setOrientation(LinearLayout.HORIZONTAL);
        t3t4Row.addView(t3);
        t3t4Row.addView(t4);
        infoView.addView(t3t4Row);

        totalView.addView(infoView);
        //create dynamic list
        HashMap<String,String> map = null;
        // Each entry of subquList becomes one block. The number in its text comes from the list
        // position plus one, so entries that parseList skipped as null leave no gaps.
        for (int i=0; i<examDataList.size(); i++) {
            LinearLayout subView = new LinearLayout(this);
            subView.setOrientation(LinearLayout.VERTICAL);
            subView.setBackgroundResource(R.drawable.irs_record_bg);

            map = examDataList.get(i);
            String questionType = map.get("questionType");

            TextView c1 = new TextView(this);
            c1.setTextColor(Color.BLACK);
            c1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            c1.setText((i+1)+"."+map.get("description"));

            subView.addView(c1);

            TextView timerView = new TextView(this);
            timerView.setTag("timer");
            LinearLayout.LayoutParams lptimerView = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lptimerView.gravity = Gravity.RIGHT;

            lptimerView.leftMargin = ImageTool.dip2px(this,5);
            lptimerView.rightMargin = ImageTool.dip2px(this,5);
            lptimerView.topMargin = ImageTool.dip2px(this,5);
            lptimerView.bottomMargin = ImageTool.dip2px(this,5);

            timerView.setLayoutParams(lptimerView);
            timerView.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
            timerView.setTextColor(Color.BLACK);
            // Shows the sub-question's scoreDesc as a badge, aligned right.
            timerView.setText((isEnglish?"  Score":"  得分:")+map.get("scoreDesc")+"  ");
            timerView.setBackgroundResource(R.drawable.irs_record_btn_detail);
            subView.addView(timerView);

            // Here both the download address and the file name come from imgPath, whereas parseMsg
            // uses imgPath and imgFile separately.
            final String imgFileName = map.get("imgPath");
            ImageView imageView = new ImageView(this);
            LinearLayout.LayoutParams lpi1 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,ImageTool.dip2px(this,150));
            lpi1.gravity = Gravity.CENTER;
            imageView.setLayoutParams(lpi1);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            //畫面上的圖檔是下載下來的
            final String imgPath = imageUrl+imgFileName;
            if(!"".equals(imgFileName)) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //開啟放大圖片時不送出離開紀錄
                        isSendTp = false;

                        Intent intent = new Intent();
                        intent.setClass(TBLActivity.this, ZoomImageActivity.class);
                        intent.putExtra("imgFileName", imgFileName);
                        intent.putExtra("header", "");
                        intent.putExtra("inSampleSize", "1");
                        startActivity(intent);
                    }
                });

                new ImageDownloaderTask(imageView,null,this).execute(imgPath,imgFileName);
                subView.addView(imageView);

                TextView ttt = new TextView(this);
                ttt.setText(isEnglish?"Click image to enlarge":"點擊圖片可放大");
                ttt.setTextColor(Color.BLACK);
                LinearLayout.LayoutParams l3param = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                l3param.gravity = Gravity.CENTER;
                ttt.setLayoutParams(l3param);
                subView.addView(ttt);
            }

            if("2".equals(questionType)){//單選
                RadioGroup rgp = new RadioGroup(this);
                rgp.setTag("radioGroup"+i);

                // optionList arrives as JSON text because parseList turned nested arrays into
                // strings, so it is parsed again here; malformed text throws out of show99View.
                JSONArray optionList = new JSONArray(map.get("optionList"));
                for(int j=0;j<optionList.length();j++) {
                    JSONObject jsonObject = optionList.getJSONObject(j);
                    RadioButton radiobtn = new RadioButton(this);
                    radiobtn.setTag("radioButton"+(j+1));
                    radiobtn.setTextColor(Color.BLACK);
                    radiobtn.setText(jsonObject.getString("optKey")+"."+jsonObject.getString("optVal"));
                    radiobtn.setTag(R.id.btn,jsonObject.getString("optKey"));
                    // Disabled so nothing can be changed. Checked follows each option's correct
                    // flag, not the student's choice; the student's choice appears separately as
                    // the My ans line.
                    radiobtn.setEnabled(false);
                    radiobtn.setChecked(jsonObject.getBoolean("correct"));
                    rgp.addView(radiobtn);
                }
                subView.addView(rgp);

                TextView ttt2 = new TextView(this);
                LinearLayout.LayoutParams l3param2 = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                l3param2.leftMargin = ImageTool.dip2px(this,5);
                l3param2.rightMargin = ImageTool.dip2px(this,5);
                l3param2.topMargin = ImageTool.dip2px(this,5);
                l3param2.bottomMargin = ImageTool.dip2px(this,5);
                ttt2.setLayoutParams(l3param2);
                ttt2.setTextColor(Color.BLACK);
                ttt2.setText((isEnglish?"My ans:":"我的答案:")+map.get("myAnswer"));
                subView.addView(ttt2);

            }else if("3".equals(questionType)){//複選
                JSONArray optionList = new JSONArray(map.get("optionList"));
                for(int k=0;k<optionList.length();k++){
                    JSONObject jsonObject = optionList.getJSONObject(k);
                    CheckBox checkbox = new CheckBox(this);
                    // Tags include the block index, so checkBox2_3 is the third option of the
                    // third block, keeping tags distinct across blocks in one dialog.
                    checkbox.setTag("checkBox"+i+"_"+(k+1));
                    checkbox.setTextColor(Color.BLACK);
                    checkbox.setText(jsonObject.getString("optKey")+"."+jsonObject.getString("optVal"));
                    checkbox.setTag(R.id.btn,jsonObject.getString("optKey"));
                    checkbox.setChecked(jsonObject.getBoolean("correct"));//正確答案顯示為勾選
                    checkbox.setEnabled(false);//設定為無法點選
                    subView.addView(checkbox);
                }

                TextView ttt2 = new TextView(this);
                LinearLayout.LayoutParams l3param2 = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                l3param2.leftMargin = ImageTool.dip2px(this,5);
                l3param2.rightMargin = ImageTool.dip2px(this,5);
                l3param2.topMargin = ImageTool.dip2px(this,5);
                l3param2.bottomMargin = ImageTool.dip2px(this,5);
                ttt2.setLayoutParams(l3param2);
                ttt2.setTextColor(Color.BLACK);
                ttt2.setText((isEnglish?"My ans:":"我的答案:")+map.get("myAnswer"));
                subView.addView(ttt2);

            }else if("4".equals(questionType)){//非選
                EditText answer = new EditText(this);
                LinearLayout.LayoutParams lpchild = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lpchild.leftMargin = ImageTool.dip2px(this,5);
                lpchild.rightMargin = ImageTool.dip2px(this,5);
                lpchild.topMargin = ImageTool.dip2px(this,5);
                lpchild.bottomMargin = ImageTool.dip2px(this,5);
                answer.setLayoutParams(lpchild);
                // Disabled so the review box cannot be edited; it only displays myAnswer.
                answer.setEnabled(false);
                answer.setTag("edit1");
                answer.setTextColor(Color.BLACK);
                answer.setBackgroundResource(R.drawable.irs_record_blue_round);
                answer.setText(map.get("myAnswer"));

                subView.addView(answer);

                TextView ttt2 = new TextView(this);
                LinearLayout.LayoutParams l3param2 = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                l3param2.leftMargin = ImageTool.dip2px(this,5);
                l3param2.rightMargin = ImageTool.dip2px(this,5);
                l3param2.topMargin = ImageTool.dip2px(this,5);
                l3param2.bottomMargin = ImageTool.dip2px(this,5);
                ttt2.setLayoutParams(l3param2);
                ttt2.setTextColor(Color.BLACK);
                ttt2.setText((isEnglish?"Right ans:":"標準答案:")+map.get("stdAnswer"));
                // The standard-answer line is added only when stdAnswer is non-empty.
                if(!"".equals(map.get("stdAnswer"))){
                    subView.addView(ttt2);
                }
            }
            totalView.addView(subView);
        }

        // The scroll view holds the whole list, and the RelativeLayout layers the close button
        // over its top-right corner.
        ScrollView scrollView = new ScrollView(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        scrollView.setLayoutParams(params);
        scrollView.addView(totalView);

        RelativeLayout relativeLayout = new RelativeLayout(this);
        relativeLayout.addView(scrollView);

        final Button btn = new Button(this);
        btn.setBackgroundResource(R.drawable.irs_dialog_close_btn);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ImageTool.dip2px(this,30), ImageTool.dip2px(this,30));
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        btn.setLayoutParams(lp);
        relativeLayout.addView(btn);

        final ViewDialog alertDialog = new ViewDialog();
        // Type 99 makes ViewDialog fill the screen. The dialog is not cancelable, so the close
        // button is the only way to leave it.
        alertDialog.showDialog(this, relativeLayout,"99");

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

    }

    /**
     * 計算指定時間與手機目前時間相差的毫秒數
     */
    public long dateDiff4Phone(String startTime) {
        // Parses startTime as yyyyMMddHHmmss and subtracts the phone's current time. The current
        // time is formatted and parsed back through the same pattern, which drops milliseconds so
        // both sides are whole seconds. A startTime that fails to parse returns 0.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
        long diff = 0;
        try {
            //得到當前時間
            Calendar today=Calendar.getInstance();
            String nowString = fmt.format(today.getTime());
            diff = fmt.parse(startTime).getTime() - fmt.parse(nowString).getTime();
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
     * 計算兩個時間相差的毫秒數(結束時間減開始時間)
     */
    public long dateDiff(String startTime, SimpleDateFormat fmt1,String endTime, SimpleDateFormat fmt2) {
        // endTime is parsed with fmt2 and startTime with fmt1, so the two strings may use
        // different patterns. The result is negative when the end is earlier and 0 when either
        // string fails to parse.
        long diff = 0;

        try {
            diff = fmt2.parse(endTime).getTime() - fmt1.parse(startTime).getTime();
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
     * Flattens the items object of a response into a map from key to trimmed string; nested
     * objects or arrays become their JSON text. Input of length 0 or 1 returns an empty map, and
     * on any error the entries read so far are returned.
     */
    public HashMap<String, String> parseExamMap(String inputMsgType){
        HashMap<String, String> tblMap = new HashMap<String, String>();

        try{
            if(inputMsgType.length()>1){
                JSONObject jobj  = new JSONObject(inputMsgType);
                jobj = jobj.getJSONObject("items");

                Iterator mapKey = jobj.keys();
                while(mapKey.hasNext()){
                    String key = (String) mapKey.next();
                    // getString turns numbers and booleans into text, so a boolean true is stored
                    // as the string true.
                    String value = jobj.getString(key).trim();
                    tblMap.put(key, value);
                }

            }
        }catch(Exception e){
            Log.d(TAG,"parseExamMap Error:"+e.toString());
        }
        return tblMap;
    }

    //解析陣列(key自己給値)
    public ArrayList<HashMap<String, String>> parseList(String inputMsgType,String listName){
        // Reads the array named listName from a JSON object string and turns each non-null element
        // into a map of trimmed strings. Null elements are skipped, so list positions can differ
        // from array positions. An error stops the loop and returns the maps built so far; input
        // of length 0 or 1 gives an empty list.
        ArrayList<HashMap<String, String>> tblList = new ArrayList<HashMap<String, String>>();

        try{
            if(inputMsgType.length()>1){
                JSONArray jArray = new JSONObject(inputMsgType).getJSONArray(listName);

                for (int i = 0; i < jArray.length(); i++)
                {
                    HashMap<String, String> listhash = new HashMap<String, String>();  //用來裝物件
                    if (!jArray.isNull(i)){
                        JSONObject jobj  = jArray.getJSONObject(i);
                        Iterator mapKey = jobj.keys();
                        while(mapKey.hasNext()){
                            String key = (String) mapKey.next();
                            String value = jobj.getString(key).trim();
                            listhash.put(key, value);
                        }
                        tblList.add(listhash);
                    }
                }

            }

        }catch(Exception e){
            Log.d(TAG,"parseList Error:"+e.toString());
        }
        return tblList;
    }

    /**
     * Wraps a title-less, non-cancelable Dialog around a given view. showDialog must run before
     * dismiss, since dismiss acts on the dialog that showDialog created.
     */
    public class ViewDialog {

        private Dialog dialog;
        public void showDialog(Activity activity, View addView,String textType){
            dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);

            dialog.setContentView(addView);
            if("99".equals(textType)){//99時全螢幕顯示
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);//設定全螢幕
            }else{
                // Any type other than 99 keeps the full width but wraps its height to the content.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            dialog.show();
        }

        public void dismiss() {
            dialog.dismiss();
        }

    }

    @Override
    public void onBackPressed() {
        Log.d(TAG,"onBackPressed");

        AlertDialog alertDialog =new AlertDialog.Builder(this)
                .setTitle("確定要離開嗎?")
                .setPositiveButton(getStringById(R.string.system_msg_OK), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1){
                        // On success SendBlockTp clears isSendTp before finishing, so the onPause
                        // caused by finishing does not send a second report.
                        new SendBlockTp().execute();
                    }
                })
                .setNegativeButton(getStringById(R.string.system_msg_cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1){

                    }
                })
                .show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        Log.d(TAG,"onResume");
        // Re-arms the leave report after returning from ZoomImageActivity or any other screen.
        isSendTp = true;
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.d(TAG,"onPause start");
        // Any pause with the flag set, such as switching apps, sends the leave report; SendBlockTp
        // then finishes the activity if the server answers true.
        if(isSendTp){
            Log.d(TAG,"中途離開了喔");
            new SendBlockTp().execute();
        }else{
            Log.d(TAG,"不用sendBlockTp");
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG,"onDestroy start");
        super.onDestroy();

        try{
            // Stops the countdown chain so ctRunnable does not keep running after the activity is
            // destroyed; ctHandler is still null if the server time never loaded.
            if(ctHandler!=null) {
                //移除handler計時器
                ctHandler.removeCallbacks(ctRunnable);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Posts the student number and questionId to the leave-record address. Only a result of true
     * has an effect: isSendTp is cleared and the activity finishes. Any other outcome, including
     * network or JSON errors, leaves the screen as it is.
     */
    private class SendBlockTp extends AsyncTask<String, Integer, String> {
        private String resultString = "";
        private String returnCode = "";
        private String rtnCode;
        private String reason = "";
        private String ereason = "";
        /**
         * The address is resolved when the task is constructed, which happens on the main thread.
         */
        private String url = getResources().getString(R.string.URL_TBL_STU_BLOCKTP);
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... args) {
            try {
                HashMap<String,String> params = new HashMap<>();
                params.put("stuno", globalVariable.UserID);//學號
                params.put("quid", bundle.getString("questionId"));
                resultString = serverResource.getWebServiceDataUsingPost(url,params);
                Log.d(TAG, "SendBlockTp resultString:" + resultString);

                // A failed request or unparsable reply leaves returnCode empty, which
                // onPostExecute treats the same as a false result.
                returnCode = new JSONObject(resultString).getString("result");
                rtnCode = new JSONObject(resultString).getString("rtnCode");
                reason = new JSONObject(resultString).optString("reason");
                ereason = new JSONObject(resultString).optString("reason");

            } catch (Exception e) {
                Log.d(TAG, "SendBlockTp Exception:" + e.toString());
            }
            return "更新完成";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if ("true".equals(returnCode)) {
                isSendTp = false;
                finish();
            }
        }
    }

    /**
     * Fetches the first question and hands it to parseMsg wrapped as {"question": items}. On any
     * result other than true it shows reason as a dialog title. If rtnCode contains 90, the OK
     * button clears isSendTp and finishes.
     */
    private class GetIRATFirstQu extends AsyncTask<String, Integer, String> {
        private String resultString = "";
        private String returnCode = "";
        private String rtnCode = "";
        private String reason = "";
        private String ereason = "";
        private String url = getResources().getString(R.string.URL_TBL_STU_IRAT_FIRST_QU);
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // progressDialog is shown here and dismissed first thing in onPostExecute, on every
            // path.
            progressDialog.show();
        }

        protected String doInBackground(String... args) {
            try {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("stuno", globalVariable.UserID);//學號
                params.put("quid", bundle.getString("questionId"));
                resultString = serverResource.getWebServiceDataUsingPost(url,params);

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
                    // The wrapping supplies the question key that parseMsg reads.
                    JSONObject jsonObject = new JSONObject(resultString).getJSONObject("items");
                    JSONObject newJSON = new JSONObject();
                    newJSON.put("question", jsonObject);
                    parseMsg(newJSON.toString());
                } catch (Exception e) {
                    Log.d(TAG, "parse Qu Exception:" + e.toString());
                }
            }else {
                // The title is always reason here, whichever language is active.
                AlertDialog alertDialog = new AlertDialog.Builder(TBLActivity.this)
                        .setTitle(reason)
                        .setPositiveButton(isEnglish?"OK":"確定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // A return code containing 90 ends the session without a leave
                                // report; other codes only close the dialog.
                                if(rtnCode.contains("90")){
                                    isSendTp = false;
                                    finish();
                                }
                            }
                        }).show();
            }
        }
    }

    /**
     * Moves to another question. args are the direction, the current question number and the
     * answer: pre picks the previous-question address, and any other value picks the next-question
     * address. The answer is posted with sno, and the response is handled as in GetIRATFirstQu.
     */
    private class GetIRATNextQu extends AsyncTask<String, Integer, String> {
        private String resultString = "";
        private String returnCode = "";
        private String rtnCode = "";
        private String reason = "";
        private String ereason = "";
        /**
         * This default is overwritten in doInBackground on every run.
         */
        private String url = getResources().getString(R.string.URL_TBL_STU_IRAT_AFTER_QU);
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        protected String doInBackground(String... args) {
            try {
                //args: pre(上一題)/next(下一題)、題號、答案
                if("pre".equals(args[0])){
                    url = getResources().getString(R.string.URL_TBL_STU_IRAT_PREV_QU);
                }else{
                    url = getResources().getString(R.string.URL_TBL_STU_IRAT_AFTER_QU);
                }

                HashMap<String,String> params = new HashMap<>();
                params.put("stuno", globalVariable.UserID);//學號
                params.put("quid", bundle.getString("questionId"));
                params.put("sno", args[1]);
                // args[2] is read without a length check, so every caller must pass all three
                // values.
                params.put("ans", args[2]);
                resultString = serverResource.getWebServiceDataUsingPost(url,params);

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
                    JSONObject jsonObject = new JSONObject(resultString).getJSONObject("items");
                    JSONObject newJSON = new JSONObject();
                    newJSON.put("question",jsonObject);
                    parseMsg(newJSON.toString());
                }catch (Exception e) {
                    Log.d(TAG, "parse Qu Exception:" + e.toString());
                }
            }else {
                AlertDialog alertDialog = new AlertDialog.Builder(TBLActivity.this)
                        .setTitle(reason)
                        .setPositiveButton(isEnglish?"OK":"確定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if(rtnCode.contains("90")){
                                    isSendTp = false;
                                    finish();
                                }
                            }
                        }).show();
            }
        }
    }

    /**
     * Submits the final answer. args are the button type, the question number and the answer.
     * btnType and sno are copied into fields because onPostExecute cannot see args. With a true
     * result and type final it shows a centred confirmation toast; on failure the dialog title
     * uses ereason or reason depending on the language.
     */
    private class SendAnsQu extends AsyncTask<String, Integer, String> {
        private String resultString = "";
        private String returnCode = "";
        private String rtnCode = "";
        private String reason = "";
        private String ereason = "";
        private String url = getResources().getString(R.string.URL_TBL_STU_IRAT_ANS_FINAL_QU);
        private String btnType = "";
        private String sno = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        protected String doInBackground(String... args) {
            try {
                //args: 按鈕類型(final)、題號、答案
                HashMap<String,String> params = new HashMap<>();
                btnType = args[0];

                Log.d(TAG, "SendAnsQu btnType  is :" + params.toString());

                sno = args[1];
                params.put("stuno", globalVariable.UserID);//學號
                params.put("quid", bundle.getString("questionId"));
                params.put("sno", sno);
                params.put("ans", args[2]);

                // The log shows the full parameter map, including the answer, just before posting.
                Log.d(TAG, "SendAnsQu map is :" + params.toString());
                resultString = serverResource.getWebServiceDataUsingPost(url,params);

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
                if(!"final".equals(btnType)){
                    new GetIRATNextQu().execute(btnType,sno);
                }else{
                    Toast toast = Toast.makeText(TBLActivity.this, isEnglish ? "Answers submitted" : "已送出作答", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);//顯示的位置(置中)
                    toast.show();
                }
            }else {
                AlertDialog alertDialog = new AlertDialog.Builder(TBLActivity.this)
                        .setTitle(isEnglish?ereason:reason)
                        .setPositiveButton(isEnglish?"OK":"確定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if(rtnCode.contains("90")){
                                    isSendTp = false;
                                    finish();
                                }
                            }
                        }).show();
            }
        }
    }

    /**
     * Posts the current answer and loads the review data. examMap comes from the items object and
     * examDataList from items.subquList; both are written on the background thread and read by
     * show99View in onPostExecute. An exception skips the remaining assignments, so examDataList
     * can still hold an earlier preview's list or be null.
     */
    private class GetPreViewData extends AsyncTask<String, Integer, String> {
        private String resultString = "";
        private String returnCode = "";
        private String rtnCode = "";
        private String reason = "";
        private String ereason = "";
        private String url = getResources().getString(R.string.URL_TBL_STU_IRAT_ANS_PREVIEW);
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        protected String doInBackground(String... args) {
            try {
                //args: 題號、答案
                HashMap<String,String> params = new HashMap<>();
                params.put("stuno", globalVariable.UserID);//學號
                params.put("quid", bundle.getString("questionId"));
                params.put("sno", args[0]);
                params.put("ans", args[1]);
                resultString = serverResource.getWebServiceDataUsingPost(url,params);
                returnCode = new JSONObject(resultString).getString("result");
                rtnCode = new JSONObject(resultString).getString("rtnCode");

                // parseExamMap parses the whole response again and reads its items object itself.
                examMap = parseExamMap(resultString);

                JSONObject itemsObj = new JSONObject(resultString).getJSONObject("items");
                examDataList = parseList(itemsObj.toString(),"subquList");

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
            // The dialog opens only on a true result; a failure shows ereason or reason, and a
            // return code containing 90 finishes without a leave report.
            if ("true".equals(returnCode)) {
                try {
                    show99View();
                } catch (Exception e) {
                    Log.d(TAG, "show99View Exception:" + e.toString());
                }
            }else {
                AlertDialog alertDialog = new AlertDialog.Builder(TBLActivity.this)
                        .setTitle(isEnglish?ereason:reason)
                        .setPositiveButton(isEnglish?"OK":"確定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if(rtnCode.contains("90")){
                                    isSendTp = false;
                                    finish();
                                }
                            }
                        }).show();
            }
        }
    }

    /**
     * Reads the server clock with a GET. On a true result it stores the clock in ctServerTime,
     * records phoneTimeDiff and starts the countdown. GetIRATFirstQu starts afterwards whether or
     * not this succeeded, so a failed time fetch leaves the timer at 00:00:00 but still loads the
     * first question.
     */
    private class GetServerTime extends AsyncTask<String, Integer, String> {
        private String resultString = "";
        private String returnCode = "";
        private String reason = "";
        private String ereason = "";
        private String url = getResources().getString(R.string.URL_TBL_SERVER_TIME);
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... args) {
            try {
                HashMap<String,String> params = new HashMap<String,String>();
                // No parameters are sent; the address alone identifies the clock request.
                resultString = serverResource.getWebServiceDataUsingGet(url,params);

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
                    ctServerTime = new JSONObject(resultString).getString("items");

                    // Divided by 1000 to get whole seconds; the sign is server time minus phone
                    // time.
                    phoneTimeDiff = dateDiff4Phone(ctServerTime)/1000;//server時間與手機的時間差
                    Log.d(TAG,"phoneTimeDiff is :"+phoneTimeDiff);

                    // Must follow the ctServerTime assignment, since setCountDownTime measures
                    // etime against it.
                    setCountDownTime();//設定計時器
                } catch (Exception e) {
                    Log.d(TAG, "parse Qu Exception:" + e.toString());
                }
            }

            // Started here rather than in onCreate, so the first question request always follows
            // the clock request.
            new GetIRATFirstQu().execute("");
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.tbl_page;
    }
}
