/*
 * Runs a classroom response screen for one class and teacher. It subscribes over MQTT to that
 * pair's quick and normal question topics, turns each incoming JSON question into on-screen
 * controls, and posts answers, acknowledgements and status reports to HTTP endpoints through small
 * AsyncTask classes. MQTT callbacks, connect results and countdown ticks all arrive as numbered
 * Message codes on one Handler, which does every view update. Two self-rescheduling runnables
 * count down the open question (periodCount) and the multi-question paper (ctPeriodCount) once a
 * second. Answered question ids are stored in shared preferences under the answering user's id
 * plus the question id, so a repeated question is ignored.
 */
package tw.edu.belmelin.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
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
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.belmelin.tool.ImageDownloaderTask;
import tw.edu.belmelin.tool.ImageTool;

public class IRSActivity extends BasicActivity {
    /**
     * Seconds still to count for the open question (periodCount) and for the multi-question paper
     * (ctPeriodCount). Each runnable reads its counter, formats it, then decrements it, so the
     * first tick shows the full value.
     */
    private int periodCount, ctPeriodCount;
    /**
     * aHandler is replaced by parseMsg for every accepted question so that only one question
     * countdown runs. ctHandler exists only after GetIRSCurrentData finds the paper window open.
     */
    private Handler aHandler, ctHandler;
    private ScrollView scrollView;
    /**
     * rootView holds the timer and scroll view of the current question dialog, and alertView holds
     * the question content inside it. Message 41 uses a non-null alertView to decide whether a
     * tick goes to the dialog's "timer" view or to the quick-quiz clock.
     */
    private LinearLayout alertView, rootView;
    private Button btnSend;
    private CheckBox checkbox1;
    private RelativeLayout root;
    /**
     * root11, root2, root21 and bar1 are shown and hidden together as the quick-quiz panel. form1
     * holds the numbered paper answer rows, with btnSend kept as its last child.
     */
    private LinearLayout root11, root2, root21, form1;
    private ImageView bar1;
    private ScheduledExecutorService scheduler;
    /**
     * Created in init and connected on a worker thread by connect. startReconnect reads it from
     * its first run, so init must come first.
     */
    private MqttClient client;
    private MqttConnectOptions options;
    private Bundle bundle;
    /**
     * The dialog of the latest normal or multi-question question. Each new one replaces it, and
     * the time-up branch of the Handler closes it.
     */
    private ViewDialog alertDialog;
    private TextView quickCountTime, countTimeTitle, img_status;
    private EditText stuQuEdit;
    private Button btn1, btn2, btn3, btn4, btn5, btn21, btn22, btn23;
    private Handler handler;
    /**
     * classId and teacherNo are overwritten from the intent extras and build the topic names.
     * imageUrl is prefixed to each question's imgPath to form the download address. ctServerTime
     * and ctEndTime come from GetIRSCurrentData, and secno is sent with student questions and
     * paper uploads.
     */
    private String classId = "1", teacherNo = "123456", quickTopic = "", normalTopic = "", currentSeqno = "", endTime, currentType, currentEType, imageUrl = "https://irs.example:443/Irs/file.serv?fileID=", userID = "", userType = "", userName, regId = ""
            , quickModeQuestionId = "", ctServerTime, ctEndTime, secno;
    private final static String TAG = "IRSActivity";
    private String host = "tcp://irs.example:1883";
    /**
     * Identity placed in every answer and report. A non-student user gets a "t" prefix on the id
     * and a test-account label around the name.
     */
    private String ansUserId = "",ansUserName = "";
    /**
     * Id of the last question delivered by parseMsg. Timeout, pause and destroy report it to the
     * abnormal-status endpoint while it is non-empty. It is set to null after a timeout report and
     * after a successful answer delivery.
     */
    private String quid = "";
    /**
     * Seconds the server clock is ahead of the phone clock, taken from currentServerTime. parseMsg
     * subtracts it when turning a server end time into seconds left.
     */
    private long phoneTimeDiff = 0;
    private Button quickbtn;

    @Override
    protected int getLayoutId() {
        return R.layout.irs_page;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All the reads below assume the launching intent carried extras. A missing bundle stops
        // onCreate with a NullPointerException.
        bundle = this.getIntent().getExtras();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.setTitle("IRS");
        classId = bundle.getString("classId");
        teacherNo = bundle.getString("teacherNo");
        currentSeqno = bundle.getString("seqno");
        userID = bundle.getString("userID");
        userType = bundle.getString("userType");
        userName = bundle.getString("userName");
        // For classId "A1" and teacherNo "T9" this gives "xnow_quick_A1_T9" and
        // "xnow_normal_A1_T9". The Handler subscribes to both after each successful connect.
        quickTopic = "xnow_quick_" + classId + "_" + teacherNo;
        normalTopic = "xnow_normal_" + classId + "_" + teacherNo;
        // Only the student user type keeps its own id. Any other type is answered as a test
        // account, so userID "42" becomes "t42".
        ansUserId = !"學生".equals(userType) ? "t" + userID : userID;
        ansUserName = !"學生".equals(userType) ? "測試帳號(" + userName + ")" : userName;
        // The class room names are joined with commas and the trailing comma is cut: ["R1","R2"]
        // gives "R1,R2". Only students send the login request, with "" when the list is missing or
        // empty.
        ArrayList<String> classRoomList = (ArrayList<String>) bundle.getSerializable("classRoomList");
        if (classRoomList != null && classRoomList.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (String classRoom : classRoomList) {
                sb.append(classRoom);
                sb.append(",");
            }
            String classRoomString = sb.toString();
            classRoomString = classRoomString.substring(0, classRoomString.length() - 1);
            Log.d(TAG, "classRoomString is " + classRoomString);
            if ("學生".equals(userType)) {
                new SendIRSLoginData().execute(classRoomString);
            }
        } else {
            if ("學生".equals(userType)) {
                new SendIRSLoginData().execute("");
            }
        }
        // The order of the calls below matters. The Handler must exist before init, because
        // messageArrived posts to it. init must run before startReconnect, whose first run is
        // immediate and reads client. form1 must be found before initEditView adds rows to it.
        img_status = (TextView) findViewById(R.id.img_status);
        initHandler();
        init();
        startReconnect();
        root = (RelativeLayout) findViewById(R.id.root);
        form1 = (LinearLayout) findViewById(R.id.form1);
        initEditView();
        initBtn();
        // initQuickLy has to run before hideQuickMode, which would otherwise touch null views.
        initQuickLy();
        hideQuickMode();
        initFuncBtn();
        // Started last, because its onPostExecute touches countTimeTitle, btnSend and btn21 to
        // btn23, which the init calls above create.
        new GetIRSCurrentData().execute("");
    }

    /**
     * Wires the two header buttons. The history button opens IRSRecordActivity for this class.
     * btnGet asks the server for the question now running, and GetIRSCurrentQu feeds it to
     * parseMsg as if it had come over MQTT.
     */
    private void initFuncBtn() {
        Button btnf = (Button) findViewById(R.id.btFunction);
        // Sizes are given in dp and converted to pixels, so the 35 dp button height looks the same
        // on every screen density.
        LinearLayout.LayoutParams btnfl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ImageTool.dip2px(this, 35));
        btnfl.topMargin = ImageTool.dip2px(this, 5);
        btnfl.rightMargin = ImageTool.dip2px(this, 5);
        btnf.setLayoutParams(btnfl);
        btnf.setBackgroundDrawable(null);
        btnf.setVisibility(View.VISIBLE);
        btnf.setTextColor(Color.parseColor("#FFFFFF"));
        btnf.setText(this.isEnglish ? "Answer/question history" : "作答/提問記錄");
        btnf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent it = new Intent().setClass(IRSActivity.this, IRSRecordActivity.class);
                it.putExtra("queryClass", classId);
                startActivity(it);
            }
        });
        Button btnGetIRSCurrentData = (Button) findViewById(R.id.btnGet);
        btnGetIRSCurrentData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new GetIRSCurrentQu().execute("");
            }
        });
    }

    private void initQuickLy() {
        root11 = (LinearLayout) findViewById(R.id.root11);
        root2 = (LinearLayout) findViewById(R.id.root2);
        root21 = (LinearLayout) findViewById(R.id.root21);
        bar1 = (ImageView) findViewById(R.id.bar1);
    }

    /**
     * The four quick-quiz views are always toggled together. onCreate hides them until a quick
     * question arrives, and an answer or a timeout hides them again.
     */
    private void hideQuickMode() {
        root11.setVisibility(View.GONE);
        root2.setVisibility(View.GONE);
        root21.setVisibility(View.GONE);
        bar1.setVisibility(View.GONE);
    }

    private void showQuickMode() {
        root11.setVisibility(View.VISIBLE);
        root2.setVisibility(View.VISIBLE);
        root21.setVisibility(View.VISIBLE);
        bar1.setVisibility(View.VISIBLE);
    }

    /**
     * Collects the paper answers in row order from each form1 child that has an R.id.edit field.
     * The trailing btnSend has no such field and is skipped. Empty fields are kept as "", so rows
     * "a", "", "c" give ["a","","c"]. This runs from the confirm dialog and from the paper time-up
     * message.
     */
    private void submitPaperFillData() {
        EditText tmp;
        JSONArray ansJsonAr = new JSONArray();
        for (int i = 0; i < form1.getChildCount(); i++)
        {
            View editView = form1.getChildAt(i);
            tmp = (EditText) editView.findViewById(R.id.edit);
            if(tmp != null)
            {
                ansJsonAr.put(tmp.getText().toString());
            }
        }
        new UploadIRSPaperFillData().execute(ansJsonAr.toString());
    }

    private void initEditView() {
        // countTimeTitle shows the paper countdown that message 51 updates. It starts at
        // "00:00:00" until ctRunnable posts its first tick.
        countTimeTitle = (TextView) findViewById(R.id.countTime);
        countTimeTitle.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        countTimeTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        countTimeTitle.setTextColor(Color.WHITE);
        countTimeTitle.setText("00:00:00");
        countTimeTitle.setBackgroundColor(Color.GRAY);
        // Starts the paper form with five rows titled 1 to 5. They are added before btnSend so
        // that the button ends up as the last child, which the add and remove handlers below
        // depend on.
        for (int i = 0; i < 5; i++) {
            View editView = getLayoutInflater().inflate(R.layout.irs_edit_view, null);
            TextView timer = (TextView) editView.findViewById(R.id.title);
            timer.setText((i + 1) + "");
            form1.addView(editView);
        }
        // The submit button is built in code and appended after the rows. It stays disabled or
        // enabled according to GetIRSCurrentData and UploadIRSPaperFillData.
        btnSend = new Button(this);
        LinearLayout.LayoutParams btnparam0 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ImageTool.dip2px(this, 40));
        btnparam0.leftMargin = ImageTool.dip2px(this, 5);
        btnparam0.rightMargin = ImageTool.dip2px(this, 5);
        btnparam0.topMargin = ImageTool.dip2px(this, 5);
        btnparam0.bottomMargin = ImageTool.dip2px(this, 5);
        btnSend.setLayoutParams(btnparam0);
        btnSend.setBackgroundColor(Color.parseColor("#F89022"));
        btnSend.setText(this.isEnglish ? "Submit" : "送出");
        btnSend.setTextColor(Color.WHITE);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Submitting asks for confirmation first. Only the positive button calls
                // submitPaperFillData, and the negative button just closes the dialog.
                new AlertDialog.Builder(IRSActivity.this)
                        .setTitle(IRSActivity.this.isEnglish ? "Submit" : "確定送出")
                        .setPositiveButton(IRSActivity.this.isEnglish ? "Ok" : "確定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                submitPaperFillData();
                            }
                        })
                        .setNegativeButton(IRSActivity.this.isEnglish ? "Cancel" : "取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
            }
        });
        form1.addView(btnSend);
        Button btn41 = (Button) findViewById(R.id.btn41);
        // Adds a row just before btnSend. With five rows plus the button there are 6 children, so
        // the new row is titled "6" and inserted at index 5.
        btn41.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View editView = getLayoutInflater().inflate(R.layout.irs_edit_view, null);
                TextView timer = (TextView) editView.findViewById(R.id.title);
                timer.setText((form1.getChildCount() + "")); //扣除提交
                form1.addView(editView, form1.getChildCount() - 1);
            }
        });
        Button btn42 = (Button) findViewById(R.id.btn42);
        // Removes the last answer row, which sits just before btnSend. With 6 children it removes
        // index 4 (row "5"). The count check stops at the button alone, so btnSend is never
        // removed.
        btn42.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (form1.getChildCount() > 1) {
                    form1.removeViewAt(form1.getChildCount() - 2); //扣除提交
                }
            }
        });
        stuQuEdit = (EditText) findViewById(R.id.stuQuEdit);
    }

    /**
     * One Handler, created on the main thread, does all UI work for the other threads. The codes
     * are: 1 MQTT payload, 2 connected, 3 connect failed, 4 question time up, 41 question tick, 5
     * paper time up, and 51 paper tick.
     */
    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                if (message.what == 1) {
                    // 收到MQTT訊息
                    String inputMsgType = (String) message.obj;
                    // The payload string goes to parseMsg, which filters, times and renders it.
                    parseMsg(inputMsgType);
                } else if (message.what == 2) {
                    // 連結成功後訂閱訊息
                    if (client.isConnected()) {
                        // Subscriptions are made again after every successful connect, because
                        // options use a clean session and the broker keeps no subscriptions
                        // between connections. All three topics use QoS 1.
                        img_status.setVisibility(View.VISIBLE);
                    }
                    try {
                        client.subscribe(quickTopic, 1);
                        client.subscribe(normalTopic, 1);
                        client.subscribe("ansSuccess", 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (message.what == 3) {
                    // 連結失敗
                    Toast.makeText(IRSActivity.this, IRSActivity.this.isEnglish ? "Connection Error" : "連接失敗，系統正在重連", Toast.LENGTH_SHORT).show();
                } else if (message.what == 4) {
                    // Question time is up. The pending question is reported with status "1" and
                    // quid is cleared so that onPause and onDestroy do not report it again.
                    Log.d(TAG, "time out quid :" + quid);
                    //傳送異常
                    new SendAbnormalData().execute(quid, "1");
                    quid = null;
                    // In quick-quiz mode the answer buttons are locked and the panel is hidden
                    // until parseMsg shows the next quick question.
                    if ("快問快答".equals(currentType)) {
                        btn1.setEnabled(false);
                        btn2.setEnabled(false);
                        btn3.setEnabled(false);
                        btn4.setEnabled(false);
                        btn5.setEnabled(false);
                        quickbtn.setEnabled(false);
                        quickCountTime.setText("00:00:00");
                        hideQuickMode();
                    }
                    // The title uses whichever type label parseMsg stored last, in English or
                    // Chinese according to isEnglish.
                    new AlertDialog.Builder(IRSActivity.this).setTitle(IRSActivity.this.isEnglish ? currentEType + " Time is up" : currentType + "時間到了")
                            .setPositiveButton(IRSActivity.this.isEnglish ? "OK" : "確定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                    // An open dialog question is closed and its countdown callbacks are removed,
                    // so no further ticks reach a dismissed dialog.
                    if (alertDialog != null) {
                        aHandler.removeCallbacks(runnable);
                        alertDialog.dismiss();
                    }
                } else if (message.what == 41) {
                    // A tick goes to the dialog's "timer" view when a dialog has been built,
                    // otherwise to the quick-quiz clock. Other question types without a dialog
                    // show no countdown.
                    if (alertView != null) {
                        TextView timer = (TextView) rootView.findViewWithTag("timer");
                        if (timer != null) {
                            timer.setText(message.obj + "");
                        }
                    } else {
                        if ("快問快答".equals(currentType)) {
                            quickCountTime.setText(message.obj + "");
                        }
                    }
                } else if (message.what == 5) {
                    // When paper time runs out, whatever is typed in the rows is submitted
                    // automatically before the notice is shown.
                    submitPaperFillData();
                    new AlertDialog.Builder(IRSActivity.this).setTitle(IRSActivity.this.isEnglish ? "Multiple Questions Time is up" : "多題連答時間到了")
                            .setPositiveButton(IRSActivity.this.isEnglish ? "OK" : "確定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                    if (alertDialog != null) {
                        ctHandler.removeCallbacks(ctRunnable);
                    }
                    countTimeTitle.setText("00:00:00");
                } else if (message.what == 51) {
                    // A paper tick only rewrites the countdown title text.
                    countTimeTitle.setText(message.obj + "");
                }
            }
        };
    }

    /**
     * Counts the paper window down once a second. ctPeriodCount is split into hours, minutes and
     * seconds, each padded to two digits: 3725 gives hoursTmp 1, minutesTmp 62, seconds 5, minutes
     * 2, so "01:02:05". Hours are not wrapped at 24.
     */
    final Runnable ctRunnable = new Runnable() {
        public void run() {
            long diff = ctPeriodCount * 1000;
            long secondsTmp = diff / 1000;
            long minutesTmp = diff / 60000;
            long hoursTmp = diff / 3600000;
            long daysTmp = diff / 86400000;
            long seconds = secondsTmp - minutesTmp * 60;
            String sec, min, hour;
            if (9 < Integer.parseInt(seconds + "")) {
                sec = Integer.parseInt(seconds + "") + "";
            } else {
                sec = "0" + Integer.parseInt(seconds + "");
            }
            long minutes = minutesTmp - hoursTmp * 60;
            if (9 < Integer.parseInt(minutes + "")) {
                min = Integer.parseInt(minutes + "") + "";
            } else {
                min = "0" + Integer.parseInt(minutes + "");
            }
            if (9 < Integer.parseInt(hoursTmp + "")) {
                hour = Integer.parseInt(hoursTmp + "") + "";
            } else {
                hour = "0" + Integer.parseInt(hoursTmp + "");
            }
            // At zero the runnable stops rescheduling itself and sends message 5. Otherwise it
            // decrements and reposts itself after 1000 ms, and sends message 51 with the text
            // formatted before the decrement.
            if (ctPeriodCount <= 0) {
                Log.d(TAG, "runnable time is up");
                Message tmpMsg = new Message();
                tmpMsg.what = 5;
                handler.sendMessage(tmpMsg);
            } else {
                ctPeriodCount--;
                ctHandler.postDelayed(ctRunnable, 1000);
                Message tmpMsg = new Message();
                tmpMsg.what = 51;
                tmpMsg.obj = hour + ":" + min + ":" + sec;
                handler.sendMessage(tmpMsg);
            }
        }
    };
    /**
     * Same countdown as ctRunnable but for the open question. It is driven by aHandler and sends
     * 41 for a tick and 4 when time is up. parseMsg posts it afresh for each accepted question,
     * after removing the previous one.
     */
    final Runnable runnable = new Runnable() {
        public void run() {
            long diff = periodCount * 1000;
            long secondsTmp = diff / 1000;
            long minutesTmp = diff / 60000;
            long hoursTmp = diff / 3600000;
            long daysTmp = diff / 86400000;
            long seconds = secondsTmp - minutesTmp * 60;
            String sec, min, hour;
            if (9 < Integer.parseInt(seconds + "")) {
                sec = Integer.parseInt(seconds + "") + "";
            } else {
                sec = "0" + Integer.parseInt(seconds + "");
            }
            long minutes = minutesTmp - hoursTmp * 60;
            if (9 < Integer.parseInt(minutes + "")) {
                min = Integer.parseInt(minutes + "") + "";
            } else {
                min = "0" + Integer.parseInt(minutes + "");
            }
            if (9 < Integer.parseInt(hoursTmp + "")) {
                hour = Integer.parseInt(hoursTmp + "") + "";
            } else {
                hour = "0" + Integer.parseInt(hoursTmp + "");
            }
            // Zero is reached with no repost, so removing callbacks is only needed to stop a
            // countdown early, for example after an answer.
            if (periodCount <= 0) {
                Log.d(TAG, "runnable time is up");
                Message tmpMsg = new Message();
                tmpMsg.what = 4;
                handler.sendMessage(tmpMsg);
            } else {
                periodCount--;
                aHandler.postDelayed(runnable, 1000);
                Message tmpMsg = new Message();
                tmpMsg.what = 41;
                tmpMsg.obj = hour + ":" + min + ":" + sec;
                handler.sendMessage(tmpMsg);
            }
        }
    };

    /**
     * Sends a quick-quiz answer to topic "quick_<class>_<teacher>" through the server relay, with
     * quickModeQuestionId as the question id. Three values are passed, so SendData4Type99 checks
     * the result and clears quid on success.
     */
    private void sendQuickAns(String ansString) {
        try {
            String topicString = "quick_" + classId + "_" + teacherNo;
            JSONObject msgObj = new JSONObject();
            msgObj.put("msgType", "1");
            msgObj.put("questionType", "1");
            msgObj.put("userId", ansUserId);
            msgObj.put("userName", ansUserName);
            msgObj.put("answer", ansString);
            String payload = msgObj.toString();
            MqttMessage message = new MqttMessage(payload.getBytes("UTF-8"));
            new SendData4Type99().execute(topicString, payload, quickModeQuestionId);
            // The panel is hidden and the countdown stopped straight away, without waiting for the
            // HTTP result.
            hideQuickMode();
            aHandler.removeCallbacks(runnable);
        } catch (Exception e) {
            Log.d(TAG, "sendQuickAns error is " + e.toString());
        }
        // The answered record is written here, and SendData4Type99's onPostExecute removes it
        // later if delivery failed. That runs after this synchronous commit, so the removal cannot
        // be overwritten by this write.
        SharedPreferences.Editor editor = sharedData.edit();
        editor.putString(ansUserId + "_" + quickModeQuestionId, quickModeQuestionId);
        editor.commit();
    }

    private void initBtn() {
        quickCountTime = (TextView) findViewById(R.id.quickCountTime);//快問快答倒數
        quickCountTime.setText("00:00:00");
        quickbtn = (Button) findViewById(R.id.quickbtn);//快問快答送出
        // The free-text quick answer is read from quickEdit when the button is pressed. An empty
        // text is still sent.
        quickbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText answerEditText = (EditText) findViewById(R.id.quickEdit);
                String ansString = answerEditText.getText().toString();
                sendQuickAns(ansString);
            }
        });
        //1
        btn1 = (Button) findViewById(R.id.btn1);
        buttonEffect(btn1);
        btn1.setText("1");
        btn1.setBackgroundResource(R.drawable.irs_btn_quick);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendQuickAns("1");
            }
        });
        //2
        btn2 = (Button) findViewById(R.id.btn2);
        buttonEffect(btn2);
        btn2.setText("2");
        btn2.setBackgroundResource(R.drawable.irs_btn_quick);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendQuickAns("2");
            }
        });
        //3
        btn3 = (Button) findViewById(R.id.btn3);
        buttonEffect(btn3);
        btn3.setText("3");
        btn3.setBackgroundResource(R.drawable.irs_btn_quick);
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendQuickAns("3");
            }
        });
        //4
        btn4 = (Button) findViewById(R.id.btn4);
        buttonEffect(btn4);
        btn4.setText("4");
        btn4.setBackgroundResource(R.drawable.irs_btn_quick);
        btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendQuickAns("4");
            }
        });
        //5
        btn5 = (Button) findViewById(R.id.btn5);
        buttonEffect(btn5);
        btn5.setText("5");
        btn5.setBackgroundResource(R.drawable.irs_btn_quick);
        btn5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendQuickAns("5");
            }
        });
        //出題前先停用
        btn1.setEnabled(false);
        btn2.setEnabled(false);
        btn3.setEnabled(false);
        btn4.setEnabled(false);
        btn5.setEnabled(false);
        quickbtn.setEnabled(false);
        //Interactive
        checkbox1 = (CheckBox) findViewById(R.id.checkbox1);
        btn21 = (Button) findViewById(R.id.btn21);
        btn21.setText(this.isEnglish ? "The pace is too fast." : "老師,您的講課速度太快了!!");
        btn21.setBackgroundColor(Color.parseColor("#62AFE2"));
        // The two preset buttons only put their canned text into stuQuEdit. Nothing is sent until
        // btn23 is pressed.
        btn21.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stuQuEdit.setText(IRSActivity.this.isEnglish ? "The pace is too fast." : "老師,您的講課速度太快了!!");
            }
        });
        btn22 = (Button) findViewById(R.id.btn22);
        btn22.setText(this.isEnglish ? "I don’t understand this part." : "老師,我不懂這部份的內容!!");
        btn22.setBackgroundColor(Color.parseColor("#62AFE2"));
        btn22.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stuQuEdit.setText(IRSActivity.this.isEnglish ? "I don’t understand this part." : "老師,我不懂這部份的內容!!");
            }
        });
        btn23 = (Button) findViewById(R.id.btn23);
        // Sends the text in stuQuEdit as a student question (msgType "3") to topic "stuask", with
        // an empty question id. It is copied through a new EditText that is never shown, and
        // nothing is sent when the text is empty.
        btn23.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText et = new EditText(IRSActivity.this);
                LinearLayout.LayoutParams txparam00 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                et.setLayoutParams(txparam00);
                et.setBackgroundColor(Color.parseColor("#DFDFDF"));
                et.setText(stuQuEdit.getText().toString());
                if (!et.getText().toString().equals("")) {
                    try {
                        JSONObject msgObj = new JSONObject();
                        msgObj.put("msgType", "3");
                        msgObj.put("userId", checkbox1.isChecked() ? "000000000" : ansUserId);
                        msgObj.put("userName", checkbox1.isChecked() ? "匿名" : ansUserName);
                        msgObj.put("content", et.getText().toString());
                        msgObj.put("class_id",classId);
                        msgObj.put("teacherno", teacherNo);
                        msgObj.put("sec_no", secno);
                        String payload = msgObj.toString();
                        MqttMessage message = new MqttMessage(payload.getBytes("UTF-8"));
                        // Three values are passed, so the relay's result is checked. A failed send
                        // shows the system-error dialog.
                        new SendData4Type99().execute("stuask", payload, "");
                    } catch (Exception e) {
                        Log.d(TAG, "parseMsg error is " + e.toString());
                    }
                }
            }
        });
    }

    //按鈕特效
    public void buttonEffect(Button button) {
        // Swaps the pressed background and blue text on ACTION_DOWN and restores them on
        // ACTION_UP. Returning false leaves the event unconsumed, so the normal click listener
        // still fires.
        button.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int event_action = event.getAction();// 取得觸發方式
                switch (event_action) {
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundResource(R.drawable.irs_btn_quick_press);
                        ((Button) v).setTextColor(Color.BLUE);
                        // 在觸發UP的時候把修改再還原保持原樣
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                        v.setBackgroundResource(R.drawable.irs_btn_quick);
                        ((Button) v).setTextColor(Color.BLACK);
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Handles one JSON payload from MQTT or from GetIRSCurrentQu. A msgType "4" for this user is
     * the teacher's receipt. Anything else must carry a "question" object that passes the seqList
     * and assignStuList filters and still has time left. Only msgType "0" renders a question, by
     * questionType: "1" quick quiz, "2" single choice, "3" multiple choice, "4" short answer, "99"
     * multi-question paper. Every exception is caught at the end, so a malformed payload is logged
     * and dropped.
     */
    private void parseMsg(String inputMsgType) {
        Log.d(TAG, "parseMsg start inputMsgType is " + inputMsgType);
        try {
            JSONObject jsonObject = new JSONObject(inputMsgType);
            String msgType = jsonObject.getString("msgType");
            //完成作答回覆訊息
            if ("4".equals(msgType) && ansUserId.equals(jsonObject.optString("userId"))) {
                new AlertDialog.Builder(IRSActivity.this)
                        .setTitle(IRSActivity.this.isEnglish ? "Completed" : "作答完成，教師已收到您的答案！")
                        .setPositiveButton(IRSActivity.this.isEnglish ? "OK" : "確定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
                return;
            }
            //結束時間
            endTime = jsonObject.getJSONObject("question").getString("endTime");
            //出題秒數
            String period = jsonObject.getJSONObject("question").getString("period");
            // For students, a question whose seqList text does not contain currentSeqno (a plain
            // substring test) is ignored. Non-students skip this check.
            boolean isInAssignStuList = false;
            if (!jsonObject.getJSONObject("question").getString("seqList").contains(currentSeqno) && "學生".equals(userType)) {
                return;
            }
            // A missing or empty assignStuList means the question is for everyone. Otherwise at
            // least one entry's stuNo must contain ansUserId, or the question is ignored.
            JSONArray assignStuList = jsonObject.getJSONObject("question").optJSONArray("assignStuList");
            if (assignStuList != null) {
                for (int i = 0; i < assignStuList.length(); i++) {
                    JSONObject assignStu = assignStuList.getJSONObject(i);
                    if (assignStu.getString("stuNo").contains(ansUserId)) {
                        isInAssignStuList = true;
                    }
                }
                if (assignStuList.length() > 0 && !isInAssignStuList) {
                    Log.d(TAG, "isInAssignStuList is " + isInAssignStuList);
                    return;
                }
            }
            /**回傳總共剩餘多少秒*/
            Log.d(TAG, "phoneTimeDiff is " + phoneTimeDiff);
            // Seconds left are measured in server time. dateDiff gives endTime minus the phone
            // clock, and phoneTimeDiff corrects for the clock skew. If endTime is 100 s ahead of
            // the phone and the server runs 10 s ahead, 100 - 10 = 90 s remain. A negative result
            // means the question has already ended and it is ignored.
            long diff = dateDiff(endTime);
            long diffSeconds = diff / 1000 - phoneTimeDiff;
            Log.d(TAG, "diff is " + diff);
            Log.d(TAG, "diffSeconds is " + diffSeconds);

            if (diffSeconds < 0) {
                Log.d(TAG, "time is up");
                return;
            } else {
                //判斷時間 回應秒數 小於出題的話 就播那個秒數 否則播出題秒數
                if (Integer.parseInt(diffSeconds + "") > Integer.parseInt(period)) {
                    // The countdown is the smaller of the teacher's period and the real time left:
                    // period 60 with 90 s left gives 60, and period 60 with 30 s left gives 30.
                    periodCount = Integer.parseInt(period);
                } else {
                    periodCount = Integer.parseInt(diffSeconds + "");
                }
                Log.d(TAG, "parseMsg periodCount is " + periodCount);
                // Any running question countdown is cancelled and a fresh Handler runs this one.
                // This happens for every accepted message before the type checks, so the
                // already-answered branches below must cancel it again.
                if (aHandler != null) {
                    aHandler.removeCallbacks(runnable);
                }
                aHandler = new Handler();
                aHandler.post(runnable);
                // 出題訊息
                if ("0".equals(msgType)) {
                    // The question id is kept in both a local and the quid field. The field is
                    // what timeout, pause and destroy report to the abnormal-status endpoint.
                    String questionType = jsonObject.getJSONObject("question").getString("questionType");
                    String quid = jsonObject.getJSONObject("question").getString("questionId");
                    this.quid = jsonObject.getJSONObject("question").getString("questionId");
                    if ("1".equals(questionType)) {
                        //快問快答
                        currentType = "快問快答";
                        // currentType and currentEType label the time-up dialog in Chinese and
                        // English.
                        currentEType = "Quick Quiz";
                        // A stored record under "<ansUserId>_<quid>" means this user already
                        // answered. The countdown just started is removed and nothing is shown.
                        String sharedQuid = sharedData.getString(ansUserId + "_" + quid, "");
                        if (!sharedQuid.equals("")) {
                            Log.d(TAG, this.isEnglish ? sharedQuid + " Replied" : sharedQuid + "已經答過了");
                            //停止出題
                            aHandler.removeCallbacks(runnable);
                            return;
                        }
                        showQuickMode();
                        quickModeQuestionId = quid;
                        Log.d(TAG, "快問快答 " + " start");
                        // Before answering, an acknowledgement with msgType "98" is relayed. It
                        // carries the question id, platform, app version, push token and device
                        // model.
                        String ansphase = "98";
                        String topicString = "quick_" + classId + "_" + teacherNo;
                        String msgType98 = "98";
                        JSONObject msgObj = new JSONObject();
                        msgObj.put("msgType", ansphase);
                        msgObj.put("userId", ansUserId);
                        msgObj.put("questionId", quid);
                        msgObj.put("os", "android");
                        msgObj.put("version", globalVariable.getVersionName(this));
                        msgObj.put("token", globalVariable.regId);
                        msgObj.put("device", Build.MODEL);
                        String payload = msgObj.toString();
                        MqttMessage message = new MqttMessage(payload.getBytes("UTF-8"));
                        // The fourth value "98" makes SendData4Type99 treat this as an
                        // acknowledgement: its result is only logged, and quid and the stored
                        // record are left alone.
                        new SendData4Type99().execute(topicString, payload, quid, msgType98);
                        // The answer buttons are enabled only here, once a quick question is
                        // accepted and acknowledged.
                        btn1.setEnabled(true);
                        btn2.setEnabled(true);
                        btn3.setEnabled(true);
                        btn4.setEnabled(true);
                        btn5.setEnabled(true);
                        quickbtn.setEnabled(true);
                        new AlertDialog.Builder(IRSActivity.this).setTitle(this.isEnglish ? "Quick Quiz Start" : "快問快答已開始,請作答")
                                .setPositiveButton(IRSActivity.this.isEnglish ? "OK" : "確定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    } else if ("2".equals(questionType) || "3".equals(questionType) || "4".equals(questionType)) {
                        // Normal questions share one path: the same already-answered check, an
                        // acknowledgement relayed to the question id as topic, then a dialog built
                        // for the specific type.
                        currentType = "一般出題";
                        currentEType = "Quiz";
                        String sharedQuid = sharedData.getString(ansUserId + "_" + quid, "");
                        if (!sharedQuid.equals("")) {
                            Log.d(TAG, this.isEnglish ? sharedQuid + " Replied" : sharedQuid + "已經答過了");
                            //停止出題
                            aHandler.removeCallbacks(runnable);
                            return;
                        }
                        String ansphase = "98";
                        String topicString = quid;
                        String msgType98 = "98";
                        JSONObject msgObj = new JSONObject();
                        msgObj.put("msgType", ansphase);
                        msgObj.put("userId", ansUserId);
                        msgObj.put("questionId", quid);
                        msgObj.put("os", "android");
                        msgObj.put("version", globalVariable.getVersionName(this));
                        msgObj.put("token", globalVariable.regId);
                        msgObj.put("device", Build.MODEL);
                        String payload = msgObj.toString();
                        MqttMessage message = new MqttMessage(payload.getBytes("UTF-8"));
                        new SendData4Type99().execute(topicString, payload, quid, msgType98);
                        // Only one question dialog is kept. An earlier one still open is closed
                        // before its replacement is built.
                        if (alertDialog != null) {
                            alertDialog.dismiss();
                        }
                        // rootView gets the timer on top and a scroll view with the question below
                        // it. The timer is found later by its "timer" tag when message 41 arrives.
                        rootView = new LinearLayout(this);
                        rootView.setOrientation(LinearLayout.VERTICAL);
                        rootView.setBackgroundColor(Color.parseColor("#1980E0"));
                        // Answers are relayed to a topic named after the question id, and the same
                        // id is passed as the question id, so a failed send can remove its stored
                        // record.
                        String ansTopic = quid;
                        if ("2".equals(questionType)) {
                            //單選題
                            alertView = new LinearLayout(this);
                            alertView.setOrientation(LinearLayout.VERTICAL);
                            alertView.setBackgroundColor(Color.parseColor("#1980E0"));//1980E0;
                            scrollView = new ScrollView(this);
                            RelativeLayout.LayoutParams scrollViewSL = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            scrollView.setLayoutParams(scrollViewSL);
                            // The timer starts at "00:00:00" and takes its first real value from
                            // the first runnable tick.
                            TextView timer = new TextView(this);
                            timer.setGravity(Gravity.CENTER);
                            int padding = ImageTool.dip2px(this, 10);
                            timer.setPadding(0, padding, 0, padding);
                            timer.setTag("timer");
                            LinearLayout.LayoutParams timerSL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            timerSL.gravity = Gravity.CENTER;
                            timer.setLayoutParams(timerSL);
                            timer.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
                            timer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            timer.setTextColor(Color.WHITE);
                            timer.setText("00:00:00");
                            timer.setBackgroundColor(Color.GRAY);
                            rootView.addView(timer);
                            TextView tt0 = new TextView(this);
                            tt0.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                            tt0.setTextColor(Color.WHITE);
                            tt0.setText(jsonObject.getJSONObject("question").getString("description"));
                            alertView.addView(tt0);
                            // An image is shown only when imgPath is not empty. It is downloaded
                            // from imageUrl plus imgPath, and tapping it opens ZoomImageActivity
                            // with the imgFile name.
                            String imgFile1 = jsonObject.getJSONObject("question").getString("imgPath");
                            ImageView iv0 = new ImageView(this);
                            LinearLayout.LayoutParams lytp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ImageTool.dip2px(this, 150));
                            lytp.gravity = Gravity.CENTER;
                            iv0.setLayoutParams(lytp);
                            iv0.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            String iv_url = imageUrl + imgFile1;
                            final String fileName = jsonObject.getJSONObject("question").getString("imgFile");
                            if (!"".equals(imgFile1)) {
                                iv0.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        Intent it = new Intent(IRSActivity.this, ZoomImageActivity.class);
                                        it.putExtra("imgFileName", fileName);
                                        it.putExtra("header", "");
                                        it.putExtra("inSampleSize", "1");
                                        startActivity(it);
                                    }
                                });
                                new ImageDownloaderTask(iv0, null, getApplicationContext()).execute(iv_url, fileName);
                                alertView.addView(iv0);
                                TextView imgTx = new TextView(this);
                                imgTx.setText(IRSActivity.this.isEnglish ? "Click image to enlarge" : "點擊圖片可放大");
                                imgTx.setTextColor(Color.WHITE);
                                LinearLayout.LayoutParams imgTxParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                imgTxParam.gravity = Gravity.CENTER;
                                imgTx.setLayoutParams(imgTxParam);
                                alertView.addView(imgTx);
                            }
                            // Each option is shown as "optKey.optVal". The bare optKey is stored
                            // in the button's R.id.btn tag, and that key is what gets sent as the
                            // answer.
                            final RadioGroup radioGroup = new RadioGroup(this);
                            radioGroup.setTag("radioGroup");
                            JSONArray optionList = jsonObject.getJSONObject("question").getJSONArray("optionList");
                            for (int i = 0; i < optionList.length(); i++) {
                                JSONObject optionObj = optionList.getJSONObject(i);
                                RadioButton radioButton = new RadioButton(this);
                                radioButton.setTag("radioButton" + (i + 1));
                                radioButton.setTextColor(Color.WHITE);
                                radioButton.setText(optionObj.getString("optKey") + "." + optionObj.getString("optVal"));
                                radioButton.setTag(R.id.btn, optionObj.getString("optKey") + "");
                                radioGroup.addView(radioButton);
                            }
                            alertView.addView(radioGroup);
                            // The cancel button is made invisible after the dialog is shown, so
                            // users can only close the dialog by answering or by running out of
                            // time.
                            Button btnOk0 = new Button(this);
                            btnOk0.setId(R.id.btn);
                            btnOk0.setText(IRSActivity.this.isEnglish ? "Cancel" : "取消");
                            btnOk0.setTextColor(Color.WHITE);
                            btnOk0.setBackgroundResource(R.drawable.irs_btn_send);
                            // Both buttons share one layout with a width of 35% of the display
                            // width, so they sit side by side.
                            LinearLayout.LayoutParams btnParam0 = new LinearLayout.LayoutParams(display.getWidth() * 35 / 100, ImageTool.dip2px(this, 50));
                            btnParam0.gravity = Gravity.CENTER_HORIZONTAL;
                            btnParam0.leftMargin = ImageTool.dip2px(this, 5);
                            btnParam0.rightMargin = ImageTool.dip2px(this, 5);
                            btnParam0.topMargin = ImageTool.dip2px(this, 5);
                            btnParam0.bottomMargin = ImageTool.dip2px(this, 5);
                            btnOk0.setLayoutParams(btnParam0);
                            Button btnOk1 = new Button(this);
                            btnOk1.setId(R.id.btn2);
                            btnOk1.setText(IRSActivity.this.isEnglish ? "OK" : "確定");
                            btnOk1.setTextColor(Color.WHITE);
                            btnOk1.setBackgroundResource(R.drawable.irs_btn_send);
                            btnOk1.setGravity(Gravity.CENTER);
                            btnOk1.setLayoutParams(btnParam0);
                            LinearLayout btnLL = new LinearLayout(this);
                            btnLL.setOrientation(LinearLayout.HORIZONTAL);
                            btnLL.addView(btnOk0);
                            btnLL.addView(btnOk1);
                            alertView.addView(btnLL);
                            // ViewDialog is created and shown only after rootView is fully
                            // assembled, because it installs the finished view as the dialog's
                            // content.
                            alertDialog = new ViewDialog();
                            scrollView.addView(alertView);
                            rootView.addView(scrollView);
                            alertDialog.showDialog(IRSActivity.this, rootView, questionType);
                            btnOk0.setVisibility(View.INVISIBLE);
                            btnOk0.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alertDialog.dismiss();
                                    //停止出題
                                    aHandler.removeCallbacks(runnable);
                                }
                            });
                            final String questionType1 = questionType;
                            // Nothing happens until an option is selected. Then the chosen key is
                            // sent as a msgType "1" answer, the dialog is closed, the countdown
                            // stopped, and the question recorded as answered.
                            btnOk1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    RadioButton rb = (RadioButton) radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
                                    if (rb != null) {
                                        String radioVal = rb.getTag(R.id.btn) + "";
                                        //回傳
                                        String topicString = ansTopic;
                                        JSONObject msgObj = new JSONObject();
                                        try {
                                            msgObj.put("msgType", "1");
                                            msgObj.put("questionType", questionType1);
                                            msgObj.put("userId", ansUserId);
                                            msgObj.put("userName", ansUserName);
                                            msgObj.put("answer", radioVal);
                                            String payload = msgObj.toString();
                                            Log.d(TAG, "payload is " + payload);
                                            MqttMessage message = new MqttMessage(payload.getBytes("UTF-8"));
                                            new SendData4Type99().execute(ansTopic, payload, ansTopic);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        alertDialog.dismiss();
                                        //停止出題
                                        aHandler.removeCallbacks(runnable);
                                        // The record key "<ansUserId>_<question id>" is what the
                                        // already-answered checks in parseMsg look up.
                                        SharedPreferences.Editor editor = sharedData.edit();
                                        editor.putString(ansUserId + "_" + ansTopic, ansTopic);
                                        editor.commit();
                                    }
                                }
                            });
                        } else if ("3".equals(questionType)) {
                            //多選題
                            alertView = new LinearLayout(this);
                            // The multiple-choice dialog is laid out like the single-choice one,
                            // but with one check box per option instead of a radio group.
                            alertView.setOrientation(LinearLayout.VERTICAL);
                            alertView.setBackgroundColor(Color.parseColor("#1980E0"));//1980E0;
                            scrollView = new ScrollView(this);
                            RelativeLayout.LayoutParams scrollViewSL = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            scrollView.setLayoutParams(scrollViewSL);
                            TextView timer = new TextView(this);
                            timer.setGravity(Gravity.CENTER);
                            int padding = ImageTool.dip2px(this, 10);
                            timer.setPadding(0, padding, 0, padding);
                            timer.setTag("timer");
                            LinearLayout.LayoutParams timerSL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            timerSL.gravity = Gravity.CENTER;
                            timer.setLayoutParams(timerSL);
                            timer.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
                            timer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            timer.setTextColor(Color.WHITE);
                            timer.setText("00:00:00");
                            timer.setBackgroundColor(Color.GRAY);
                            rootView.addView(timer);
                            TextView tt00 = new TextView(this);
                            tt00.setTextColor(Color.WHITE);
                            tt00.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                            tt00.setText(jsonObject.getJSONObject("question").getString("description"));
                            alertView.addView(tt00);
                            String imgFile00 = jsonObject.getJSONObject("question").getString("imgPath");
                            ImageView iv00 = new ImageView(this);
                            LinearLayout.LayoutParams lytp00 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ImageTool.dip2px(this, 150));
                            lytp00.gravity = Gravity.CENTER;
                            iv00.setLayoutParams(lytp00);
                            iv00.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            String iv_url00 = imageUrl + imgFile00;
                            final String fileName00 = jsonObject.getJSONObject("question").getString("imgFile");
                            if (!"".equals(imgFile00)) {
                                iv00.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        Intent it = new Intent(IRSActivity.this, ZoomImageActivity.class);
                                        it.putExtra("imgFileName", fileName00);
                                        it.putExtra("header", "");
                                        it.putExtra("inSampleSize", "1");
                                        startActivity(it);
                                    }
                                });
                                new ImageDownloaderTask(iv00, null, getApplicationContext()).execute(iv_url00, fileName00);
                                alertView.addView(iv00);
                                TextView imgTx = new TextView(this);
                                imgTx.setText(IRSActivity.this.isEnglish ? "Click image to enlarge" : "點擊圖片可放大");
                                imgTx.setTextColor(Color.WHITE);
                                LinearLayout.LayoutParams imgTxParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                imgTxParam.gravity = Gravity.CENTER;
                                imgTx.setLayoutParams(imgTxParam);
                                alertView.addView(imgTx);
                            }
                            // Check boxes are tagged "checkBox1" to "checkBoxN" in option order.
                            // The OK handler looks them up by those tags to collect the keys.
                            final JSONArray optionList = jsonObject.getJSONObject("question").getJSONArray("optionList");
                            for (int i = 0; i < optionList.length(); i++) {
                                JSONObject optionObj = optionList.getJSONObject(i);
                                CheckBox checkBox = new CheckBox(this);
                                checkBox.setTag("checkBox" + (i + 1));
                                checkBox.setTextColor(Color.WHITE);
                                checkBox.setText(optionObj.getString("optKey") + "." + optionObj.getString("optVal"));
                                checkBox.setTag(R.id.btn, optionObj.getString("optKey") + "");
                                alertView.addView(checkBox);
                            }
                            Button btnOk0 = new Button(this);
                            btnOk0.setId(R.id.btn);
                            btnOk0.setText(IRSActivity.this.isEnglish ? "Cancel" : "取消");
                            btnOk0.setTextColor(Color.WHITE);
                            btnOk0.setBackgroundResource(R.drawable.irs_btn_send);
                            LinearLayout.LayoutParams btnParam0 = new LinearLayout.LayoutParams(display.getWidth() * 35 / 100, ImageTool.dip2px(this, 50));
                            btnParam0.gravity = Gravity.CENTER_HORIZONTAL;
                            btnParam0.leftMargin = ImageTool.dip2px(this, 5);
                            btnParam0.rightMargin = ImageTool.dip2px(this, 5);
                            btnParam0.topMargin = ImageTool.dip2px(this, 5);
                            btnParam0.bottomMargin = ImageTool.dip2px(this, 5);
                            btnOk0.setLayoutParams(btnParam0);
                            Button btnOk1 = new Button(this);
                            btnOk1.setId(R.id.btn2);
                            btnOk1.setText(IRSActivity.this.isEnglish ? "OK" : "確定");
                            btnOk1.setTextColor(Color.WHITE);
                            btnOk1.setBackgroundResource(R.drawable.irs_btn_send);
                            btnOk1.setGravity(Gravity.CENTER);
                            btnOk1.setLayoutParams(btnParam0);
                            LinearLayout btnLL = new LinearLayout(this);
                            btnLL.setOrientation(LinearLayout.HORIZONTAL);
                            btnLL.addView(btnOk0);
                            btnLL.addView(btnOk1);
                            alertView.addView(btnLL);
                            alertDialog = new ViewDialog();
                            scrollView.addView(alertView);
                            rootView.addView(scrollView);
                            alertDialog.showDialog(IRSActivity.this, rootView, questionType);
                            btnOk0.setVisibility(View.INVISIBLE);
                            btnOk0.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alertDialog.dismiss();
                                    //停止出題
                                    aHandler.removeCallbacks(runnable);
                                }
                            });
                            final String questionType1 = questionType;
                            btnOk1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The checked keys are joined with "_" in option order:
                                    // checking A and C gives "A_C". With nothing checked the
                                    // string stays "" and nothing is sent.
                                    String ansString = "";
                                    int trueCount = 0;
                                    for (int i = 0; i < optionList.length(); i++) {
                                        String checkBoxTag = "checkBox" + (i + 1);
                                        CheckBox checkBox = (CheckBox) alertView.findViewWithTag(checkBoxTag);
                                        String checkBoxVal = checkBox.getTag(R.id.btn) + "";
                                        if (checkBox.isChecked()) {
                                            if (trueCount == 0) {
                                                ansString = checkBoxVal;
                                            } else {
                                                ansString = ansString + "_" + checkBoxVal;
                                            }
                                            trueCount++;
                                        }
                                    }
                                    Log.d(TAG, "checkBox ansString is " + ansString);
                                    if (!ansString.equals("")) {
                                        //回傳
                                        String topicString = ansTopic;
                                        JSONObject msgObj = new JSONObject();
                                        try {
                                            msgObj.put("msgType", "1");
                                            msgObj.put("questionType", questionType1);
                                            msgObj.put("userId", ansUserId);
                                            msgObj.put("userName", ansUserName);
                                            msgObj.put("answer", ansString);
                                            String payload = msgObj.toString();
                                            Log.d(TAG, "payload is " + payload);
                                            MqttMessage message = new MqttMessage(payload.getBytes("UTF-8"));
                                            new SendData4Type99().execute(ansTopic, payload, ansTopic);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        alertDialog.dismiss();
                                        //停止出題
                                        aHandler.removeCallbacks(runnable);
                                        SharedPreferences.Editor editor = sharedData.edit();
                                        editor.putString(ansUserId + "_" + ansTopic, ansTopic);
                                        editor.commit();
                                    }
                                }
                            });
                        } else if ("4".equals(questionType)) {
                            //簡答題
                            alertView = new LinearLayout(this);
                            // The short-answer dialog replaces the options with one text box
                            // tagged "edit1". Its text is sent as the answer.
                            alertView.setOrientation(LinearLayout.VERTICAL);
                            alertView.setBackgroundColor(Color.parseColor("#1980E0"));//1980E0;
                            scrollView = new ScrollView(this);
                            RelativeLayout.LayoutParams scrollViewSL = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            scrollView.setLayoutParams(scrollViewSL);
                            TextView timer = new TextView(this);
                            timer.setGravity(Gravity.CENTER);
                            int padding = ImageTool.dip2px(this, 10);
                            timer.setPadding(0, padding, 0, padding);
                            timer.setTag("timer");
                            LinearLayout.LayoutParams timerSL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            timerSL.gravity = Gravity.CENTER;
                            timer.setLayoutParams(timerSL);
                            timer.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
                            timer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            timer.setTextColor(Color.WHITE);
                            timer.setText("00:00:00");
                            timer.setBackgroundColor(Color.GRAY);
                            rootView.addView(timer);
                            TextView tt00 = new TextView(this);
                            tt00.setTextColor(Color.WHITE);
                            tt00.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                            tt00.setText(jsonObject.getJSONObject("question").getString("description"));
                            alertView.addView(tt00);
                            String imgFile00 = jsonObject.getJSONObject("question").getString("imgPath");
                            ImageView iv00 = new ImageView(this);
                            LinearLayout.LayoutParams lytp00 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ImageTool.dip2px(this, 150));
                            lytp00.gravity = Gravity.CENTER;
                            iv00.setLayoutParams(lytp00);
                            iv00.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            String iv_url00 = imageUrl + imgFile00;
                            final String fileName00 = jsonObject.getJSONObject("question").getString("imgFile");
                            if (!"".equals(imgFile00)) {
                                iv00.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        Intent it = new Intent(IRSActivity.this, ZoomImageActivity.class);
                                        it.putExtra("imgFileName", fileName00);
                                        it.putExtra("header", "");
                                        it.putExtra("inSampleSize", "1");
                                        startActivity(it);
                                    }
                                });
                                new ImageDownloaderTask(iv00, null, getApplicationContext()).execute(iv_url00, fileName00);
                                alertView.addView(iv00);
                                TextView imgTx = new TextView(this);
                                imgTx.setText(IRSActivity.this.isEnglish ? "Click image to enlarge" : "點擊圖片可放大");
                                imgTx.setTextColor(Color.WHITE);
                                LinearLayout.LayoutParams imgTxParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                imgTxParam.gravity = Gravity.CENTER;
                                imgTx.setLayoutParams(imgTxParam);
                                alertView.addView(imgTx);
                            }
                            //簡答
                            EditText et = new EditText(this);
                            LinearLayout.LayoutParams txparam0 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ImageTool.dip2px(this, 150));
                            txparam0.leftMargin = ImageTool.dip2px(this, 5);
                            txparam0.rightMargin = ImageTool.dip2px(this, 5);
                            txparam0.topMargin = ImageTool.dip2px(this, 5);
                            txparam0.bottomMargin = ImageTool.dip2px(this, 5);
                            et.setLayoutParams(txparam0);
                            et.setTag("edit1");
                            et.setTextColor(Color.BLACK);
                            et.setBackgroundColor(Color.WHITE);
                            et.setHint(this.isEnglish ? "Please answer" : "請輸入答案");
                            alertView.addView(et);
                            Button btnOk0 = new Button(this);
                            btnOk0.setId(R.id.btn);
                            btnOk0.setText(IRSActivity.this.isEnglish ? "Cancel" : "取消");
                            btnOk0.setTextColor(Color.WHITE);
                            btnOk0.setBackgroundResource(R.drawable.irs_btn_send);
                            LinearLayout.LayoutParams btnParam0 = new LinearLayout.LayoutParams(display.getWidth() * 35 / 100, ImageTool.dip2px(this, 50));
                            btnParam0.gravity = Gravity.CENTER;
                            btnParam0.leftMargin = ImageTool.dip2px(this, 5);
                            btnParam0.rightMargin = ImageTool.dip2px(this, 5);
                            btnParam0.topMargin = ImageTool.dip2px(this, 5);
                            btnParam0.bottomMargin = ImageTool.dip2px(this, 5);
                            btnOk0.setLayoutParams(btnParam0);
                            Button btnOk1 = new Button(this);
                            btnOk1.setId(R.id.btn2);
                            btnOk1.setText(IRSActivity.this.isEnglish ? "OK" : "確定");
                            btnOk1.setTextColor(Color.WHITE);
                            btnOk1.setBackgroundResource(R.drawable.irs_btn_send);
                            btnOk1.setGravity(Gravity.CENTER);
                            btnOk1.setLayoutParams(btnParam0);
                            LinearLayout btnLL = new LinearLayout(this);
                            btnLL.setOrientation(LinearLayout.HORIZONTAL);
                            btnLL.addView(btnOk0);
                            btnLL.addView(btnOk1);
                            alertView.addView(btnLL);
                            alertDialog = new ViewDialog();
                            scrollView.addView(alertView);
                            rootView.addView(scrollView);
                            alertDialog.showDialog(IRSActivity.this, rootView, questionType);
                            btnOk0.setVisibility(View.INVISIBLE);
                            btnOk0.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alertDialog.dismiss();
                                    //停止出題
                                    aHandler.removeCallbacks(runnable);
                                }
                            });
                            final String questionType1 = questionType;
                            btnOk1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // An empty answer is not sent, and the dialog stays open.
                                    EditText editText = (EditText) alertView.findViewWithTag("edit1");
                                    if (!editText.getText().toString().equals("")) {
                                        //回傳
                                        String topicString = ansTopic;
                                        JSONObject msgObj = new JSONObject();
                                        try {
                                            msgObj.put("msgType", "1");
                                            msgObj.put("questionType", questionType1);
                                            msgObj.put("userId", ansUserId);
                                            msgObj.put("userName", ansUserName);
                                            msgObj.put("answer", editText.getText().toString());
                                            String payload = msgObj.toString();
                                            Log.d(TAG, "payload is " + payload);
                                            MqttMessage message = new MqttMessage(payload.getBytes("UTF-8"));
                                            new SendData4Type99().execute(ansTopic, payload, ansTopic);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        alertDialog.dismiss();
                                        //停止出題
                                        aHandler.removeCallbacks(runnable);
                                        SharedPreferences.Editor editor = sharedData.edit();
                                        editor.putString(ansUserId + "_" + ansTopic, ansTopic);
                                        editor.commit();
                                    }
                                }
                            });
                        }
                    }
                    /**99 多題連答*/
                    else if ("99".equals(questionType)) {
                        //判斷是否已作答過
                        String sharedQuid = sharedData.getString(ansUserId + "_" + quid, "");
                        // Multi-question papers use the same already-answered check and
                        // acknowledgement, but all sub-questions are answered in one submission.
                        if (!sharedQuid.equals("")) {
                            Log.d(TAG, this.isEnglish ? sharedQuid + " Replied" : sharedQuid + "已經答過了");
                            //停止出題
                            aHandler.removeCallbacks(runnable);
                            return;
                        }
                        String topicString = quid;
                        String msgType98 = "98";
                        /**回應訊息*/
                        JSONObject msgObj = new JSONObject();
                        msgObj.put("msgType", msgType98);
                        msgObj.put("userId", ansUserId);
                        msgObj.put("questionId", quid);
                        msgObj.put("os", "android");
                        msgObj.put("version", globalVariable.getVersionName(this));
                        msgObj.put("token", globalVariable.regId);
                        msgObj.put("device", Build.MODEL);
                        String payload = msgObj.toString();
                        MqttMessage message = new MqttMessage(payload.getBytes("UTF-8"));
                        rootView = new LinearLayout(this);
                        rootView.setOrientation(LinearLayout.VERTICAL);
                        rootView.setBackgroundColor(Color.parseColor("#1980E0"));//1980E0;
                        // The acknowledgement is relayed to the paper's question id with msgType
                        // "98", so its result is only logged.
                        new SendData4Type99().execute(topicString, payload, quid, msgType98);

                        alertView = new LinearLayout(IRSActivity.this);
                        alertView.setOrientation(LinearLayout.VERTICAL);
                        alertView.setBackgroundColor(Color.parseColor("#1980E0"));//1980E0;
                        scrollView = new ScrollView(this);
                        RelativeLayout.LayoutParams scrollViewSL = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        scrollView.setLayoutParams(scrollViewSL);
                        TextView timer = new TextView(this);
                        timer.setGravity(Gravity.CENTER);
                        int padding = ImageTool.dip2px(this, 10);
                        timer.setPadding(0, padding, 0, padding);
                        timer.setTag("timer");
                        LinearLayout.LayoutParams timerSL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        timerSL.gravity = Gravity.CENTER;
                        timer.setLayoutParams(timerSL);
                        timer.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
                        timer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        timer.setTextColor(Color.WHITE);
                        timer.setText("00:00:00");
                        timer.setBackgroundColor(Color.GRAY);
                        rootView.addView(timer);
                        TextView tt00 = new TextView(this);
                        tt00.setTextColor(Color.WHITE);
                        tt00.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                        tt00.setText(jsonObject.getJSONObject("question").getString("description"));
                        alertView.addView(tt00);
                        // Each sub-question is numbered by its position, gets its own optional
                        // image, and gets a control matching its own questionType. A sub-question
                        // of any other type gets no control and is left out of the answers.
                        JSONArray t = jsonObject.getJSONObject("question").getJSONArray("subQuList");
                        //split
                        for (int i = 0; i < t.length(); i++) {
                            JSONObject m = t.getJSONObject(i);
                            String subQuOrder = m.getString("subQuOrder");
                            String subQuType = m.getString("questionType");
                            TextView tt = new TextView(this);
                            tt.setTextColor(Color.WHITE);
                            tt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                            tt.setText((i + 1) + "." + m.getString("description"));
                            alertView.addView(tt);
                            String imgFile2 = m.getString("imgPath");
                            ImageView iv0 = new ImageView(this);
                            LinearLayout.LayoutParams lytp0 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ImageTool.dip2px(this, 150));
                            lytp0.gravity = Gravity.CENTER;
                            iv0.setLayoutParams(lytp0);
                            iv0.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            String iv_url0 = imageUrl + imgFile2;
                            final String fileName1 = m.getString("imgFile");
                            if (!"".equals(imgFile2)) {
                                iv0.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        Intent it = new Intent(IRSActivity.this, ZoomImageActivity.class);
                                        it.putExtra("imgFileName", fileName1);
                                        it.putExtra("header", "");
                                        it.putExtra("inSampleSize", "1");
                                        startActivity(it);
                                    }
                                });
                                new ImageDownloaderTask(iv0, null, getApplicationContext()).execute(iv_url0, fileName1);
                                alertView.addView(iv0);
                                TextView imgTx0 = new TextView(this);
                                imgTx0.setText(this.isEnglish ? "Click image to enlarge" : "點擊圖片可放大");
                                imgTx0.setTextColor(Color.WHITE);
                                LinearLayout.LayoutParams imgTxParam0 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                imgTxParam0.gravity = Gravity.CENTER;
                                imgTx0.setLayoutParams(imgTxParam0);
                                alertView.addView(imgTx0);
                            }
                            if ("2".equals(subQuType)) {
                                //單選題
                                final RadioGroup radioGroup = new RadioGroup(this);
                                // Tags include the sub-question index i ("radioGroup0",
                                // "checkBox1_3", "edit2"), so controls of different sub-questions
                                // never share a tag. findViewWithTag on alertView then returns the
                                // one for each index.
                                radioGroup.setTag("radioGroup" + i);
                                JSONArray optionList = m.getJSONArray("optionList");
                                for (int ii = 0; ii < optionList.length(); ii++) {
                                    JSONObject optionObj = optionList.getJSONObject(ii);
                                    RadioButton radioButton = new RadioButton(this);
                                    radioButton.setTag("radioButton" + (ii + 1));
                                    radioButton.setTextColor(Color.WHITE);
                                    radioButton.setText(optionObj.getString("optKey") + "." + optionObj.getString("optVal"));
                                    radioButton.setTag(R.id.btn, optionObj.getString("optKey") + "");
                                    radioGroup.addView(radioButton);
                                }
                                alertView.addView(radioGroup);
                            } else if ("3".equals(subQuType)) {
                                //多選題
                                JSONArray optionList = m.getJSONArray("optionList");
                                for (int ii = 0; ii < optionList.length(); ii++) {
                                    JSONObject optionObj = optionList.getJSONObject(ii);
                                    CheckBox checkBox = new CheckBox(this);
                                    checkBox.setTag("checkBox" + i + "_" + (ii + 1));
                                    checkBox.setTextColor(Color.WHITE);
                                    checkBox.setText(optionObj.getString("optKey") + "." + optionObj.getString("optVal"));
                                    checkBox.setTag(R.id.btn, optionObj.getString("optKey") + "");
                                    alertView.addView(checkBox);
                                }
                            } else if ("4".equals(subQuType)) {
                                //簡答
                                EditText et = new EditText(this);
                                LinearLayout.LayoutParams txparam0 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ImageTool.dip2px(this, 150));
                                txparam0.leftMargin = ImageTool.dip2px(this, 5);
                                txparam0.rightMargin = ImageTool.dip2px(this, 5);
                                txparam0.topMargin = ImageTool.dip2px(this, 5);
                                txparam0.bottomMargin = ImageTool.dip2px(this, 5);
                                et.setLayoutParams(txparam0);
                                et.setTag("edit" + i);
                                et.setTextColor(Color.BLACK);
                                et.setBackgroundColor(Color.WHITE);
                                et.setHint(this.isEnglish ? "Please answer" : "請輸入答案");
                                alertView.addView(et);
                            }
                        }
                        // subQuList and ansTopic are copied into final locals so the click
                        // listeners below can read them after parseMsg returns.
                        final JSONArray subQuList = t;
                        final String ansTopic = quid;
                        Button btnOk0 = new Button(this);
                        btnOk0.setId(R.id.btn);
                        btnOk0.setText(this.isEnglish ? "Cancel" : "取消");
                        btnOk0.setTextColor(Color.WHITE);
                        btnOk0.setBackgroundResource(R.drawable.irs_btn_send);
                        LinearLayout.LayoutParams btnParam0 = new LinearLayout.LayoutParams(display.getWidth() * 35 / 100, ImageTool.dip2px(this, 50));
                        btnParam0.gravity = Gravity.CENTER;
                        btnParam0.leftMargin = ImageTool.dip2px(this, 5);
                        btnParam0.rightMargin = ImageTool.dip2px(this, 5);
                        btnParam0.topMargin = ImageTool.dip2px(this, 5);
                        btnParam0.bottomMargin = ImageTool.dip2px(this, 5);
                        btnOk0.setLayoutParams(btnParam0);
                        Button btnOk1 = new Button(this);
                        btnOk1.setId(R.id.btn2);
                        btnOk1.setText(this.isEnglish ? "OK" : "確定");
                        btnOk1.setTextColor(Color.WHITE);
                        btnOk1.setBackgroundResource(R.drawable.irs_btn_send);
                        btnOk1.setGravity(Gravity.CENTER);
                        btnOk1.setLayoutParams(btnParam0);
                        LinearLayout btnLL = new LinearLayout(this);
                        btnLL.setOrientation(LinearLayout.HORIZONTAL);
                        btnLL.addView(btnOk0);
                        btnLL.addView(btnOk1);
                        alertView.addView(btnLL);
                        alertDialog = new ViewDialog();
                        scrollView.addView(alertView);
                        // The button row is switched to vertical after being filled, so cancel and
                        // OK stack instead of sitting side by side.
                        btnLL.setOrientation(LinearLayout.VERTICAL);
                        rootView.addView(scrollView);
                        // Passing "99" makes ViewDialog fill the whole screen instead of wrapping
                        // its height.
                        alertDialog.showDialog(IRSActivity.this, rootView, questionType);
                        btnOk0.setVisibility(View.INVISIBLE);
                        btnOk0.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                alertDialog.dismiss();
                                //停止出題
                                aHandler.removeCallbacks(runnable);
                            }
                        });
                        final String questionType1 = questionType;
                        btnOk1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Submitting asks for confirmation first. The answers are
                                // collected only after OK is pressed in that second dialog.
                                new AlertDialog.Builder(IRSActivity.this).setTitle(IRSActivity.this.isEnglish ? "Submit" : "試卷確定送出?")
                                        .setPositiveButton(IRSActivity.this.isEnglish ? "OK" : "確定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                try {
                                                    JSONArray ansJsonAr = new JSONArray();
                                                    // Every sub-question must be answered. The first
                                                    // unanswered one shows "question N unanswered" (N =
                                                    // i + 1) and returns, so nothing is sent and the
                                                    // paper dialog stays open.
                                                    for (int i = 0; i < subQuList.length(); i++) {
                                                        JSONObject ansJSon = new JSONObject();
                                                        JSONObject m = subQuList.getJSONObject(i);
                                                        String subQuOrder = m.getString("subQuOrder");
                                                        String subQuType = m.getString("questionType");
                                                        //單選題回傳ans為key
                                                        if ("2".equals(subQuType)) {
                                                            RadioGroup radioGroup = (RadioGroup) alertView.findViewWithTag("radioGroup" + i);
                                                            RadioButton rb = (RadioButton) radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
                                                            if (rb == null) {
                                                                Toast unansweredToast = Toast.makeText(IRSActivity.this, "第" + (i + 1) + "題尚未作答", Toast.LENGTH_LONG);
                                                                unansweredToast.setGravity(Gravity.CENTER, 0, 0);
                                                                unansweredToast.show();
                                                                return;
                                                            } else {
                                                                String radioVal = rb.getTag(R.id.btn) + "";
                                                                // Each answer entry is {"order": subQuOrder as a
                                                                // number, "ans": value}. A radio "B" on order 1 and
                                                                // checks A, D on order 2 give
                                                                // [{"order":1,"ans":"B"},{"order":2,"ans":"A_D"}].
                                                                ansJSon.put("order", Integer.parseInt(subQuOrder));
                                                                ansJSon.put("ans", radioVal);
                                                                ansJsonAr.put(ansJSon);
                                                            }
                                                        } else if ("3".equals(subQuType)) {
                                                            String ansString = "";
                                                            int trueCount = 0;
                                                            JSONArray optionList = m.getJSONArray("optionList");
                                                            for (int ii = 0; ii < optionList.length(); ii++) {
                                                                String checkBoxTag = "checkBox" + i + "_" + (ii + 1);
                                                                CheckBox checkBox = (CheckBox) alertView.findViewWithTag(checkBoxTag);
                                                                String checkBoxVal = checkBox.getTag(R.id.btn) + "";
                                                                if (checkBox.isChecked()) {
                                                                    if (trueCount == 0) {
                                                                        ansString = checkBoxVal;
                                                                    } else {
                                                                        ansString = ansString + "_" + checkBoxVal;
                                                                    }
                                                                    trueCount++;
                                                                }
                                                            }
                                                            if (ansString.equals("")) {
                                                                Toast unansweredToast = Toast.makeText(IRSActivity.this, "第" + (i + 1) + "題尚未作答", Toast.LENGTH_LONG);
                                                                unansweredToast.setGravity(Gravity.CENTER, 0, 0);
                                                                unansweredToast.show();
                                                                return;
                                                            } else {
                                                                ansJSon.put("order", Integer.parseInt(subQuOrder));
                                                                ansJSon.put("ans", ansString);
                                                                ansJsonAr.put(ansJSon);
                                                            }
                                                        } else if ("4".equals(subQuType)) {
                                                            //簡答
                                                            EditText editText = (EditText) alertView.findViewWithTag("edit" + i);
                                                            // Short answers go in as typed. Only a completely
                                                            // empty text counts as unanswered.
                                                            String editTextVal = "" + editText.getText().toString();
                                                            if (editTextVal.equals("")) {
                                                                Toast unansweredToast = Toast.makeText(IRSActivity.this, "第" + (i + 1) + "題尚未作答", Toast.LENGTH_LONG);
                                                                unansweredToast.setGravity(Gravity.CENTER, 0, 0);
                                                                unansweredToast.show();
                                                                return;
                                                            } else {
                                                                ansJSon.put("order", Integer.parseInt(subQuOrder));
                                                                ansJSon.put("ans", editTextVal);
                                                                ansJsonAr.put(ansJSon);
                                                            }
                                                        }
                                                    }
                                                    //回傳
                                                    String topicString = ansTopic;
                                                    JSONObject msgObj = new JSONObject();
                                                    msgObj.put("msgType", "1");
                                                    msgObj.put("questionType", questionType1);
                                                    msgObj.put("userId", ansUserId);
                                                    msgObj.put("userName", ansUserName);
                                                    // The whole list goes as "ansList" in one msgType
                                                    // "1" message, instead of the single "answer" used
                                                    // by the other types.
                                                    msgObj.put("ansList", ansJsonAr);
                                                    String payload = msgObj.toString();
                                                    MqttMessage message = new MqttMessage(payload.getBytes("UTF-8"));
                                                    new SendData4Type99().execute(ansTopic, payload, ansTopic);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                // Closing, stopping the countdown and recording the
                                                // answer happen only once every sub-question has
                                                // passed the checks.
                                                alertDialog.dismiss();
                                                //停止出題
                                                aHandler.removeCallbacks(runnable);
                                                SharedPreferences.Editor editor1 = sharedData.edit();
                                                editor1.putString(ansUserId + "_" + ansTopic, ansTopic);
                                                editor1.commit();
                                            }
                                        })
                                        .setNegativeButton(IRSActivity.this.isEnglish ? "Cancel" : "取消", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        }).show();
                            }
                        });
                    }
                    Log.d(TAG, "questionType is " + questionType + " endTime is " + endTime + " period is " + period);
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * A single background thread checks the connection every 10 seconds, starting immediately.
     * When the client is down it calls connect, which makes the attempt on its own thread. The
     * scheduler runs until onDestroy shuts it down.
     */
    private void startReconnect() {
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(new Runnable() {
            public void run() {
                Log.d(TAG, "scheduler is run");
                Log.d(TAG, "client isConnected is " + client.isConnected());
                if (!client.isConnected()) {
                    connect();
                } else {
                    img_status.setVisibility(View.VISIBLE);
                }
            }
        }, 0, 10000, TimeUnit.MILLISECONDS);
    }

    private void init() {
        try {
            // The client id is the answering user's id followed by the launch time to the second,
            // so launches in different seconds get different ids.
            String time = new java.text.SimpleDateFormat("yyMMddHHmmss").format(Calendar.getInstance().getTime());
            // Memory persistence keeps in-flight message state only in RAM, so nothing is written
            // to storage.
            MemoryPersistence memoryPersistence = new MemoryPersistence();
            client = new MqttClient(host, ansUserId + "_" + time, memoryPersistence);
            options = new MqttConnectOptions();
            options.setCleanSession(true);// 默认为true。false表示服务器会保留此客户端的连接记录，true表示每次以新的身份连接服务器。
            // The connect attempt gives up after 10 seconds, and the keep-alive interval is 20
            // seconds.
            options.setConnectionTimeout(10);// 设置连接超时时间
            options.setKeepAliveInterval(20);// 设置会话心跳时间，单位为秒。服务器会每隔1.5*keepAliveInterval(Sec)的时间向客户端发送个消息判断客户端是否在线，但这个方法并没有重连的机制。
            // The callback runs on the client's thread. A lost connection is only logged and left
            // for the scheduler's next check. Each arriving payload is handed to the Handler as
            // message 1 for parsing on the main thread.
            client.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {
                    Log.d(TAG, "connectionLost----------");
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                    Log.d(TAG, "deliveryComplete---------" + token.isComplete());
                }

                @Override
                public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
                    Log.d(TAG, "messageArrived and msg is " + topic + "---" + mqttMessage.toString());
                    Message message = new Message();
                    message.what = 1;
                    message.obj = mqttMessage.toString();
                    handler.sendMessage(message);
                }
            });
        } catch (Exception e) {
            Log.d(TAG, "setCallback error is " + Log.getStackTraceString(e));
        }
    }

    // MQTT是否連接成功
    private void connect() {
        // client.connect blocks, so it runs on a new thread. The outcome goes back to the Handler
        // as 2, which subscribes, or 3, which shows the toast.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    client.connect(options);
                    Message message = new Message();
                    message.what = 2;
                    handler.sendMessage(message);  // 連結成功後呼叫handle的handleMessage方法並給定what參數，方法中進行subscribe訂閱
                } catch (Exception e) {
                    Log.d(TAG, "connect error is " + e.toString());
                    e.printStackTrace();
                    Message message = new Message();
                    message.what = 3;
                    handler.sendMessage(message);// 連結錯誤後呼叫handle的handleMessage方法並給定what參數
                }
            }
        }).start();
    }

    /**
     * Returns, in milliseconds, how far a server time in "yyyyMMddHHmmss" form is ahead of the
     * phone clock. A server time 30 seconds ahead gives 30000. The phone time is formatted and
     * parsed again so both sides drop milliseconds alike. It returns 0 when parsing fails.
     */
    public long dateDiff4Phone(String date1Str) {

        SimpleDateFormat input = new SimpleDateFormat("yyyyMMddHHmmss");
        long min = 0;
        try {
            String time2 = input.format(Calendar.getInstance().getTime());

            Date date1 = input.parse(date1Str);
            Date date2 = input.parse(time2);
            long diff = date1.getTime() - date2.getTime();
            return diff;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return min;
    }

    /**
     * Returns, in milliseconds, how far an end time in "yyyy/MM/dd HH:mm:ss" form lies after the
     * phone's current time, with phone seconds truncated the same way. A past time gives a
     * negative value, and a parse failure gives 0.
     */
    public long dateDiff(String date2Str) {

        SimpleDateFormat input = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        long min = 0;
        try {
            String time1 = input.format(Calendar.getInstance().getTime());

            Date date1 = input.parse(time1);
            Date date2 = input.parse(date2Str);
            long diff = date2.getTime() - date1.getTime();
            return diff;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return min;
    }

    /**
     * 兩個時間相差的毫秒數
     *
     * @param str1 起始時間
     * @param str2 結束時間
     * @param sdf  時間格式
     * @return str2 減 str1 的毫秒數，解析失敗時為 0
     */
    public long dateDiff(String str1, String str2, SimpleDateFormat sdf) {
        long min = 0;
        try {
            Date date1 = sdf.parse(str1);
            Date date2 = sdf.parse(str2);
            long diff = date2.getTime() - date1.getTime();
            return diff;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return min;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key disconnects MQTT before the default handling. The exception from
        // disconnecting an unconnected client is caught, so the key still works.
        if (client != null) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                try {
                    // 连接失败时会抛异常
                    client.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause start");
        // A question id still pending here has been neither answered nor timed out, so leaving the
        // screen is reported with status "2". Any pause counts, including opening the zoom or
        // record screens.
        super.onPause();
        //終止傳送
        if (this.quid != null && !"".equals(this.quid)) {
            //傳送異常
            new SendAbnormalData().execute(this.quid, "2");
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy start");
        super.onDestroy();
        // Cleanup order: report a pending question, cancel both countdowns, stop the reconnect
        // scheduler, then disconnect and close the client.
        try {
            //終止傳送
            if (this.quid != null && !"".equals(this.quid)) {
                //傳送異常
                new SendAbnormalData().execute(this.quid, "2");
            }
            //停止出題
            if (aHandler != null) {
                aHandler.removeCallbacks(runnable);
            }
            //停止多題連答倒數
            if (ctHandler != null) {
                ctHandler.removeCallbacks(ctRunnable);
            }
            scheduler.shutdown();
            // Disconnect has its own catch so that close still runs when the back key has already
            // disconnected.
            try {
                client.disconnect();
            } catch (MqttException e) {
                e.printStackTrace();
            }
            client.close();
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps a title-less, non-cancellable Dialog around the built question view. The back key and
     * outside touches cannot close it, only the code calling dismiss. dismiss must follow
     * showDialog, because the dialog is created there.
     */
    public class ViewDialog {
        private Dialog dialog;
        public ViewDialog() {
        }

        public void showDialog(Activity context, View view, String qType) {
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(view);
            // Paper type "99" fills the screen. Other types take the full width and wrap their
            // height.
            if ("99".equals(qType)) {
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            dialog.show();
        }

        public void dismiss() {
            dialog.dismiss();
        }
    }

    /**
     * 學生每次進行分課程登入
     */
    private class SendIRSLoginData extends AsyncTask<String, Integer, String> {
        private String result = "", resultString = "", status = "", returnCode = "", reason = "";
        private String url = getResources().getString(R.string.URL_IRS_STU_APPLOGIN);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... bt) {
            try {
                HashMap<String, String> myMap = new HashMap<>();
                myMap.put("classid", classId);
                myMap.put("stuno", ansUserId);
                myMap.put("teacherno", teacherNo);
                myMap.put("bt", bt[0]);
                resultString = serverResource.getWebServiceDataUsingPost(url, myMap);
                returnCode = new JSONObject(resultString).getString("result");

                //server端處理狀況結果
                result = "true";

            } catch (Exception e) {
                //server端處理狀況結果
                result = "false";
                //印出例外訊息
                Log.d(TAG, "Exception:" + e.toString());
            }

            return "更新完成";
        }

        @Override
        protected void onPostExecute(String values) {
            super.onPostExecute(values);
            progressDialog.dismiss();

        }
    }

    /**
     * 進入IRS時取得老師目前剩下多少時間 判斷是否在時間內 並取得是多題連答或是非多題連答
     * 取得秒數
     */
    private class GetIRSCurrentData extends AsyncTask<String, Integer, String> {
        private String result = "", resultString = "", status = "", returnCode = "", reason = "";
        private String url = getResources().getString(R.string.URL_IRS_CURRENT);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... bt) {
            try {
                HashMap<String, String> myMap = new HashMap<>();
                myMap.put("classid", classId);
                myMap.put("stuno", ansUserId);
                myMap.put("teacherno", teacherNo);
                resultString = serverResource.getWebServiceDataUsingPost(url, myMap);

                returnCode = new JSONObject(resultString).getString("result");
                reason = new JSONObject(resultString).getString("reason");
                status = new JSONObject(resultString).getJSONObject("items").getString("status");
                ctEndTime = new JSONObject(resultString).getJSONObject("items").getString("endTime");
                ctServerTime = new JSONObject(resultString).getJSONObject("items").getString("currentServerTime");
                // The server's current time is compared with the phone clock here, once per screen
                // launch. parseMsg reuses the skew for every later question.
                phoneTimeDiff = dateDiff4Phone(ctServerTime) / 1000;
                secno = new JSONObject(resultString).getJSONObject("items").getString("secno");

                //server端處理狀況結果
                result = "true";

            } catch (Exception e) {
                //server端處理狀況結果
                result = "false";
                //印出例外訊息
                Log.d(TAG, "Exception:" + e.toString());
            }

            return "更新完成";
        }

        @Override
        protected void onPostExecute(String values) {
            super.onPostExecute(values);
            progressDialog.dismiss();
            // A "true" result means the paper can still be answered. The form and the preset
            // question buttons are enabled and the paper countdown starts.
            if("true".equals(returnCode))
            {
                countTimeTitle.setVisibility(View.VISIBLE);
                btnSend.setEnabled(true);
                SimpleDateFormat input = new SimpleDateFormat("yyyyMMddHHmmss");
                // The paper countdown length comes from two server timestamps, so phone clock skew
                // has no effect. An end time 20 minutes after the server time gives 1200 seconds.
                long canClickCount = dateDiff(ctServerTime, ctEndTime, input)/1000;
                ctPeriodCount = Integer.parseInt(canClickCount+"");
                ctHandler = new Handler();
                ctHandler.post(ctRunnable);
                btn21.setEnabled(true);
                btn22.setEnabled(true);
                btn23.setEnabled(true);
            }else{
                // The window is closed. The paper form is locked, and status "1" shows the
                // server's reason and closes the screen when OK is pressed. Any other status
                // re-enables only the three student question buttons.
                countTimeTitle.setVisibility(View.GONE);
                btnSend.setEnabled(false);
                btn21.setEnabled(false);
                btn22.setEnabled(false);
                btn23.setEnabled(false);
                //不在多連時間
                if("1".equals(status))
                {
                    //非多題連答處理
                    new AlertDialog.Builder(IRSActivity.this)
                            .setTitle(reason)
                            .setPositiveButton(IRSActivity.this.isEnglish ? "OK" : "確定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    IRSActivity.this.finish();
                                }
                            })
                            .show();
                }else{
                    btn21.setEnabled(true);
                    btn22.setEnabled(true);
                    btn23.setEnabled(true);
                }
            }
        }
    }

    /**
     * 上傳多題連答的作答內容
     */
    private class UploadIRSPaperFillData extends AsyncTask<String, Integer, String> {
        /**
         * Posts the paper answers as a JSON array string with class, student, teacher, section and
         * name. On success the paper countdown stops and submit is locked. On failure submit stays
         * enabled, so the user can send again.
         */
        private String result = "", resultString = "", returnCode = "";
        private String url = getResources().getString(R.string.URL_IRS_PAPERFILL);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... answers) {
            try {
                HashMap<String, String> myMap = new HashMap<>();
                myMap.put("classid", classId);
                myMap.put("stuno", ansUserId);
                myMap.put("teacherno", teacherNo);
                myMap.put("secno", secno);
                myMap.put("username", ansUserName);
                myMap.put("answers", answers[0]);
                Log.d(TAG, "map is :" + myMap.toString());
                resultString = serverResource.getWebServiceDataUsingPost(url, myMap);
                returnCode = new JSONObject(resultString).getString("result");
                //server端處理狀況結果
                result = "true";
            } catch (Exception e) {
                //server端處理狀況結果
                result = "false";
                //印出例外訊息
                Log.d(TAG, "Exception:" + e.toString());
            }
            return "更新完成";
        }

        @Override
        protected void onPostExecute(String values) {
            super.onPostExecute(values);
            progressDialog.dismiss();
            if("true".equals(returnCode))
            {
                //多題連答處理
                if (ctHandler != null) {
                    ctHandler.removeCallbacks(ctRunnable);
                }
                btnSend.setEnabled(false);
            }
        }
    }

    /**
     * 經由伺服器轉送MQTT訊息
     */
    private class SendData4Type99 extends AsyncTask<String, Integer, String> {
        private String result = "", resultString = "", returnCode = "";
        private String url = getResources().getString(R.string.URL_IRS_MQTTSEND);
        private String msgType = "";
        private String questionId = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... values) {
            try {
                HashMap<String, String> myMap = new HashMap<>();
                myMap.put("topic", values[0]);
                myMap.put("msg", values[1]);
                myMap.put("quid", values[2]);
                questionId = values[2];
                // Only the "98" acknowledgements pass a fourth value. Its absence is what marks a
                // call as an answer or student question whose result must be checked.
                if (values.length > 3) {
                    msgType = values[3];
                }
                Log.d(TAG, "map is :" + myMap.toString());

                resultString = serverResource.getWebServiceDataUsingPost(url, myMap);
                returnCode = new JSONObject(resultString).getString("result");
                //server端處理狀況結果
                result = "true";
            } catch (Exception e) {
                //server端處理狀況結果
                result = "false";
                //印出例外訊息
                Log.d(TAG, "Exception:" + e.toString());
            }
            return "更新完成";
        }

        @Override
        protected void onPostExecute(String values) {
            super.onPostExecute(values);
            progressDialog.dismiss();
            // For answers, success clears the activity's quid so pause and destroy no longer
            // report it. Failure removes the answered record and shows an error.
            if (this.msgType.equals("")) {
                if("true".equals(returnCode))
                {
                    quid = null;
                }else{
                    // the answer did not arrive: the question may be answered again when it comes back
                    sharedData.edit().remove(ansUserId + "_" + questionId).commit();
                    new AlertDialog.Builder(IRSActivity.this).setTitle(IRSActivity.this.isEnglish ? "System Error" : "系統錯誤")
                            .setPositiveButton(IRSActivity.this.isEnglish ? "OK" : "確定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
            } else {
                Log.d(TAG, "SendData4Type99 onPostExecute msgType is " + this.msgType);
            }
        }
    }

    /**
     * 回報作答異常狀態
     */
    private class SendAbnormalData extends AsyncTask<String, Integer, String> {
        private String result = "", resultString = "", returnCode = "";
        private String url = getResources().getString(R.string.URL_IRS_STU_ABNORMAL);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... values) {
            try {
                HashMap<String, String> myMap = new HashMap<>();
                myMap.put("quid", values[0]);
                myMap.put("status", values[1]);
                myMap.put("stuno", ansUserId);
                Log.d(TAG, "map is :" + myMap.toString());

                resultString = serverResource.getWebServiceDataUsingPost(url, myMap);
                returnCode = new JSONObject(resultString).getString("result");
                //server端處理狀況結果
                result = "true";
            } catch (Exception e) {
                //server端處理狀況結果
                result = "false";
                //印出例外訊息
                Log.d(TAG, "Exception:" + e.toString());
            }
            return "更新完成";
        }

        @Override
        protected void onPostExecute(String values) {
            super.onPostExecute(values);
            if("true".equals(returnCode))
            {
                Log.d(TAG, "SendAbnormalData成功");
            }else{
                Log.d(TAG, "SendAbnormalData失敗");
            }
        }
    }

    /**
     * 取得目前進行中的題目
     */
    private class GetIRSCurrentQu extends AsyncTask<String, Integer, String> {
        private String resultString = "", returnCode = "", reason = "", ereason = "";
        private String url = getResources().getString(R.string.URL_IRS_STU_CURRENT_QU);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... bt) {
            try {
                HashMap<String, String> myMap = new HashMap<>();
                myMap.put("cono", classId);
                myMap.put("stuno", ansUserId);
                myMap.put("teafno", teacherNo);
                resultString = serverResource.getWebServiceDataUsingPost(url, myMap);

                returnCode = new JSONObject(resultString).getString("result");
                reason = new JSONObject(resultString).getString("reason");
                ereason = new JSONObject(ereason).getString("reason");
            } catch (Exception e) {
                //印出例外訊息
                Log.d(TAG, "Exception:" + e.toString());
            }

            return "更新完成";
        }

        @Override
        protected void onPostExecute(String values) {
            super.onPostExecute(values);
            progressDialog.dismiss();
            // Only a "true" result is parsed. Anything else shows the server's reason in a dialog
            // that closes without further action.
            if("true".equals(returnCode))
            {
                try
                {
                    JSONObject recentJO = new JSONObject(resultString).getJSONObject("items");
                    String questionType = recentJO.getString("quType");
                    JSONObject msgObj = new JSONObject();
                    msgObj.put("msgType", "0");
                    if(questionType.equals("99"))
                    {
                        //多題連答
                        msgObj.put("question",recentJO.getJSONObject("examData"));
                    }else{
                        msgObj.put("question",recentJO.getJSONObject("quData"));
                    }
                    parseMsg(msgObj.toString());
                }catch (Exception e)
                {
                    Log.d(TAG, "parse Qu Exception:" + e.toString());
                }
            }else{
                new AlertDialog.Builder(IRSActivity.this)
                        .setTitle(reason)
                        .setPositiveButton(IRSActivity.this.isEnglish ? "OK" : "確定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        }
    }
}
