/*
 * Runs a teacher's live-quiz screen: the user picks a mode (quick question, a question from a
 * pool, or an exam paper), sends it to the server, and watches student answers arrive over MQTT as
 * a bar chart or an answer count. Server calls are AsyncTask subclasses that fill shared list
 * fields (seqDataList, poolTypeList, examDataList, exPoolList, subquList) in the background and
 * then open the dialog or view that reads them on the UI thread. MQTT callbacks and the connect
 * thread never touch views; they post Message codes 1, 2 and 3 to a main-thread Handler, which
 * parses answers, subscribes to ansTopic or shows a reconnect toast. currentType, currentPooId,
 * exPooId and currentSeqno hold the selection that CreateQu sends, and that selection decides
 * which topic is subscribed.
 */
package tw.edu.belmelin.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.view.ColumnChartView;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.edu.belmelin.adapter.IRSTAPoolTypeTreeViewAdapter;
import tw.edu.belmelin.adapter.IRSTAStuListViewAdapter;
import tw.edu.belmelin.tool.ImageDownloaderTask;
import tw.edu.belmelin.tool.ImageTool;
import info.hoang8f.android.segmented.SegmentedGroup;
import tw.edu.belmelin.view.TreeElement;

/**
 * isEnglish, progressDialog, serverResource and display are not declared here, so they are
 * inherited through BasicActivity; getLayoutId supplies the screen layout to that base class.
 */
public class IRS4TAActivity extends BasicActivity {

    private static final String TAG = "IRS4TAActivity";
    private Bundle bundle;
    private MqttClient client;
    private MqttConnectOptions options;
    private ScheduledExecutorService scheduler;
    /**
     * Broker URI handed to MqttClient in initMqttClient; the tcp scheme selects a plain TCP
     * connection.
     */
    private String host = "tcp://quiz.example:1883";
    private Handler handler;
    /**
     * Overwritten from the intent extras in onCreate; sent to the server as classid or cono and
     * embedded in the quick-question topic.
     */
    private String classId = "1";
    /**
     * Sent as seqno by CreateQu; stays "all" until setSeqNo replaces it with a row picked in the
     * sequence dialog.
     */
    private String currentSeqno = "all";
    private ArrayList<HashMap<String, String>> seqDataList;
    /**
     * Created by showSeqListDialog; setSeqNo and scrollToEnd dereference it, so both only work
     * after that dialog has been shown at least once.
     */
    private AlertDialog dialog4SeqNo;

    private LinearLayout form1;
    private RadioButton button1;
    private RadioButton button2;
    private RadioButton button3;
    private SegmentedGroup segGroup;
    private Button btnDeatil;
    private ColumnChartView chart;//图表
    private AlertDialog dialog4PoolType;
    TextView title1;
    /**
     * Dismissed when the quick-question tab is clicked; show99View builds its own local
     * ViewDialog, which is a separate object from this field.
     */
    private ViewDialog alertDialog;
    /**
     * Prefix for image downloads: a question's imgPath file name is appended, so a file name
     * abc.png makes the URL end in fileID=abc.png.
     */
    private String imageUrl = "https://quiz.example:443/app/file.serv?fileID=";
    /**
     * Both identity values are derived in onCreate; ansUserId also prefixes the MQTT client id.
     */
    private String ansUserId = "";
    private String ansUserName = "";
    /**
     * Selected mode: "1" quick question, "2" pool question, "99" exam paper. Both radio listeners
     * write it, and the send button, parseMsg and CreateQu read it.
     */
    private String currentType = "1";
    /**
     * Topic that successful connects subscribe to; it stays null until a CreateQu finishes, after
     * which every reconnect resubscribes to the same topic.
     */
    private String ansTopic;
    /**
     * Set only when a question is chosen in show99View and cleared when the pool tab is clicked;
     * the send button refuses pool mode while it is null.
     */
    private String currentPooId;
    /**
     * elements holds only the level-0 type rows, while elementsData holds those rows plus their
     * level-1 subtypes; getListView rebuilds both on each call.
     */
    private ArrayList<TreeElement> elements;
    private ArrayList<TreeElement> elementsData;
    private ArrayList<HashMap<String, String>> poolTypeList;
    private ArrayList<HashMap<String, String>> examDataList;
    private ArrayList<HashMap<String, String>> exPoolList;
    /**
     * Filled from exPoolList's typeName and typeID values in GetExPoolDataList.onPostExecute,
     * index by index.
     */
    private String[] exPoolKey;
    private String[] exPoolValue;
    /**
     * Exam paper chosen in showExPoolDialog; cleared on each exam-tab click, and the send button
     * requires it in mode "99".
     */
    private String exPooId;
    private ArrayList<HashMap<String, String>> subquList;
    private String userID = "";
    private String userType = "";
    private String userName;
    private String regId = "";
    /**
     * Always true here, so both chart methods take the branch that builds named axes.
     */
    private boolean hasAxes = true;

    /**
     * Builds the screen from the intent extras, then wires the MQTT pipeline and starts the
     * initial server requests.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bundle = this.getIntent().getExtras();
        //設定畫面title
        this.setTitle(getString(R.string.irs_ta_title_2));
        // The extras must carry classId, userID, userType and userName; every request below posts
        // at least one of them.
        classId = bundle.getString("classId");
        userID = bundle.getString("userID");
        userType = bundle.getString("userType");
        userName = bundle.getString("userName");
        // A student keeps its own id and name; any other user type gets a "t" prefix on the id and
        // a test-account wrapper around the name, e.g. user 123 becomes t123.
        ansUserId = "學生".equals(userType) ? userID : "t" + userID;
        ansUserName = "學生".equals(userType) ? userName : "測試帳號(" + userName + ")";
        initView();
        // Order matters: the handler must exist before MQTT callbacks or the connect thread post
        // to it, and the client must exist before the reconnect task runs, which happens
        // immediately.
        initHandler();
        initMqttClient();
        startReconnect();

        //檢查藍芽教室
        new CheckBtClassRoom().execute();
    }

    /**
     * Binds the form, chart, sequence title and send button, selects the first mode, and
     * prefetches the pool-type and exam-paper lists.
     */
    private void initView() {
        form1 = findViewById(R.id.form1);
        chart = findViewById(R.id.chart);
        // Hidden until answer data arrives through parseMsg and setChartData.
        chart.setVisibility(View.GONE);

        //設定Seq編號下拉選單
        title1 = findViewById(R.id.title1);
        Drawable drawable = getResources().getDrawable(R.drawable.index_down);
        // setCompoundDrawables draws the icon at its bounds, so a 15 dp square is set explicitly
        // before attaching it at the right of the title.
        drawable.setBounds(0, 0, ImageTool.dip2px(this, 15), ImageTool
                .dip2px(this, 15));
        title1.setCompoundDrawables(null, null, drawable, null);
        title1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fetches the sequence list; GetSeqList opens the picker only after it finishes.
                new GetSeqList().execute("");
            }
        });

        //綁定發送按鈕
        Button send = findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Quick mode sends immediately; pool mode needs currentPooId and exam mode needs
                // exPooId, otherwise a one-button alert asks for a selection and nothing is sent.
                if (currentType.equals("1")) {
                    new CreateQu().execute("");
                } else if (currentType.equals("2")) {
                    if (currentPooId != null) {
                        new CreateQu().execute("");
                    } else {

                        AlertDialog.Builder DialogBuilder = new AlertDialog.Builder(IRS4TAActivity.this);
                        DialogBuilder.setTitle("請先選擇題庫")
                                .setPositiveButton((isEnglish ? "OK" : "確定"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {

                                    }
                                }).show();
                        return;
                    }
                } else if (currentType.equals("99")) {
                    if (exPooId != null) {
                        new CreateQu().execute("");
                    } else {
                        AlertDialog.Builder DialogBuilder = new AlertDialog.Builder(IRS4TAActivity.this);
                        DialogBuilder.setTitle("請先選擇試卷")
                                .setPositiveButton((isEnglish ? "OK" : "確定"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {

                                    }
                                }).show();
                    }
                }
            }
        });

        initSegmentedGroup();
        // execute() uses AsyncTask's serial executor, so these two requests run one after another,
        // followed by the classroom check started in onCreate; a tab tapped before its list
        // arrives finds null and shows no dialog.
        new GetPoolTypeList().execute("");
        new GetExPoolDataList().execute();
        btnDeatil = (Button) findViewById(R.id.btnDeatil);
        // Shown again only after a CreateQu whose result field is "true".
        btnDeatil.setVisibility(View.GONE);
    }

    /**
     * Closes the pool-type dialog and loads the questions of one type; level 1 selects the
     * public-pool request in GetPoolDataList and any other level the class-pool request, e.g.
     * ("A01", 1) posts teafno and pooltype to the public URL.
     */
    public void getPoolData(String typeCode, int level) {
        Log.d(TAG, "typeCode is " + typeCode + " level is " + level);
        if (dialog4PoolType != null) {
            dialog4PoolType.dismiss();
        }
        new GetPoolDataList().execute(typeCode, level + "");
    }

    //顯示題庫類別選單
    private void showPoolTypeDialog() {
        // Does nothing while poolTypeList is null (request pending or failed) or empty; otherwise
        // shows the tree and keeps the dialog in dialog4PoolType so getPoolData can close it.
        if (poolTypeList != null) {
            if (poolTypeList.size() == 0) {
                return;
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("選擇題庫類別/題目");
                builder.setView(getListView());

                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog4PoolType = builder.show();
            }
        }
    }

    /**
     * Turns poolTypeList into tree rows for IRSTAPoolTypeTreeViewAdapter, which receives the
     * visible level-0 list and the full list with subtypes.
     */
    private ListView getListView() {
        elements = new ArrayList<>();
        elementsData = new ArrayList<>();
        try {
            for (int i = 0; i < poolTypeList.size(); i++) {
                HashMap<String, String> item = poolTypeList.get(i);
                String typeCode = item.get("typeCode");
                String typeDesc = item.get("typeDesc");
                Log.d(TAG, "typeDesc is " + typeDesc);
                String subTypeList = item.get("subTypeList");
                // parseSeqList stores a JSON null as the text "null", so that string marks a type
                // without subtypes and sets the has-children flag to false.
                TreeElement bar1 = new TreeElement(typeDesc, typeDesc, typeCode, "", "", "", 0, i, -1, !subTypeList.equals("null"), false);
                elementsData.add(bar1);
                elements.add(bar1);
                if (!subTypeList.equals("null")) {
                    // subTypeList holds the JSON text of the nested array, because parseSeqList
                    // flattens every value to a string.
                    JSONArray jsonList = new JSONArray(item.get("subTypeList"));
                    for (int j = 0; j < jsonList.length(); j++) {
                        JSONObject js = jsonList.getJSONObject(j);
                        // Each subtype row gets level 1 and bar1's id, tying it to the level-0 row
                        // just added.
                        TreeElement bar2 = new TreeElement(js.getString("typeDesc"), js.getString("typeDesc"), js.getString("typeCode"), "", "", "", 1, i + j, bar1.getId(), false, false);
                        elementsData.add(bar2);
                    }
                }
            }
        } catch (JSONException e) {
            // A malformed subTypeList ends the loop; rows built before the error are still shown.
            e.printStackTrace();
        }
        //產生ListView
        LayoutInflater flat = (LayoutInflater) getSystemService(
                LAYOUT_INFLATER_SERVICE);
        ListView listView = new ListView(this);
        listView.setId(R.id.listView);
        listView.setBackgroundColor(Color.WHITE);
        listView.setAdapter(new IRSTAPoolTypeTreeViewAdapter(this, elements, elementsData, flat));
        return listView;
    }

    //調整RadioGroup
    private void initSegmentedGroup() {
        // Three radio buttons map to modes "1", "2" and "99"; the checked-change listener only
        // tracks currentType while the click listener also rebuilds the form.
        segGroup = (SegmentedGroup) findViewById(R.id.segGroup);
        segGroup.setOnCheckedChangeListener(listener);
        button1 = (RadioButton) findViewById(R.id.button1);
        // setChecked fires the checked-change listener, not the click listener, so currentType
        // becomes "1" but form1 gets no mode label at startup.
        button1.setChecked(true);
        button1.setOnClickListener(btn1Listener);
        button2 = (RadioButton) findViewById(R.id.button2);
        button2.setOnClickListener(btn1Listener);
        button3 = (RadioButton) findViewById(R.id.button3);
        button3.setOnClickListener(btn1Listener);
    }


    //自動連線
    private void startReconnect() {
        // Initial delay 0, then every 10 s; each tick that finds the client disconnected starts a
        // new connect thread, so client must already be built by initMqttClient.
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (!client.isConnected()) {
                    connect();
                }
            }
        }, 0, 10 * 1000, TimeUnit.MILLISECONDS);
    }


    /**
     * Creates the Paho client and callbacks without connecting; connecting is left to the
     * reconnect task.
     */
    private void initMqttClient() {
        String sendtime;
        try {
            DateFormat df = new SimpleDateFormat("yyMMddHHmmss");
            sendtime = df.format(Calendar.getInstance().getTime());

            // Client id is ansUserId, "_CR_" and a 12-digit timestamp, e.g. user t123 gets
            // t123_CR_ followed by the digits, so each screen opening uses a new id.
            String clientId = ansUserId + "_CR_" + sendtime;
            // MemoryPersistence keeps in-flight message state only in memory, not on disk.
            client = new MqttClient(host, clientId, new MemoryPersistence());
            // MQTT的連接設定
            options = new MqttConnectOptions();
            // 設定是否清空session,這裡如果設定為false表示伺服器會保留客戶端的連接記錄，
            //這裡設定為true表示每次連接到伺服器都以新的身份連接
            options.setCleanSession(true);
            // 設定超時時間 單位為秒
            options.setConnectionTimeout(10);
            // 設定會話心跳時間 單位為秒
            options.setKeepAliveInterval(20);
            //設定回呼
            client.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {
                    //斷開連線
                    Log.d(TAG, "connectionLost----------");
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                    //訊息發布
                    Log.d(TAG, "deliveryComplete---------" + token.isComplete());
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    //接受訊息
                    Log.d(TAG, "messageArrived and msg is " + topic + "---" + message.toString());
                    // Runs on Paho's callback thread, so the payload text is handed to the
                    // main-thread handler as code 1 instead of updating views here.
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = message.toString();
                    handler.sendMessage(msg);
                }
            });
        } catch (Exception e) {
        }
    }

    //    連線至伺服器
    private void connect() {
        // Connects off the UI thread because client.connect blocks for up to the 10 s timeout.
        // Success posts code 2 with the current ansTopic so a reconnect resubscribes, and failure
        // posts code 3 for the toast.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    client.connect(options);
                    Message msg = new Message();
                    msg.what = 2;
                    msg.obj = ansTopic;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = 3;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    //處理MQTT訊息與連線狀態
    private void initHandler() {

        // Created on the main thread in onCreate, so its messages are handled there. Code 1
        // carries an answer payload, code 2 a topic to subscribe to, and code 3 a failed connect.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    String inputMsg = (String) msg.obj;
                    parseMsg(inputMsg);
                } else if (msg.what == 2) {
                    // 訂閱主題
                    try {
                        // Subscribes at QoS 1; a subscribe error is only logged.
                        client.subscribe((String) msg.obj, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == 3) {
//                    連線失敗
                    Toast.makeText(IRS4TAActivity.this, (isEnglish ? "Connection Error" : "連接失敗，系統正在重連"), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Acts only on messages whose msgType is "2"; other types are ignored and malformed JSON is
     * logged.
     */
    private void parseMsg(String msg) {
        Log.d(TAG, "parseMsg start inputMsgType is " + msg);
        try {
            JSONObject seqObj = new JSONObject(msg);
            String msgType = seqObj.getString("msgType");
            Log.d(TAG, "parseMsg start msgType is " + msgType);
            if ("2".equals(msgType)) {
                // 看是否圖表
                if (currentType.equals("99")) {
                    TextView titleCount = (TextView) findViewById(R.id.titleCount);
                    titleCount.setVisibility(View.VISIBLE);
                    titleCount.setText("答題人數:" + seqObj.getString("count"));
                } else {
                    TextView titleCount = (TextView) findViewById(R.id.titleCount);
                    titleCount.setVisibility(View.GONE);
                    setChartData(parseSeqList(msg));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    //取得seq編號,設定值然後收起下拉選單
    public void setSeqNo(String seqNo, String seqStr) {
        // Stores seqNo for the next CreateQu, shows seqStr as the title and closes the picker, so
        // dialog4SeqNo must have been created first.
        title1.setText(seqStr);
        currentSeqno = seqNo;
        dialog4SeqNo.dismiss();
    }


    //顯示Seq編號下拉選單
    private void showSeqListDialog() {
        // Does nothing when the sequence request has not produced a list; an empty list still
        // opens an empty dialog.
        if (seqDataList == null) {
            return;
        }
        LayoutInflater inflaer = getLayoutInflater();
        View layout = inflaer.inflate(R.layout.dialog_listview, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, 3); // AlertDialog.THEME_HOLO_LIGHT
        dialog.setTitle("IRS");
        dialog.setView(layout);
        dialog.setNegativeButton((isEnglish ? "Cancel" : "取消"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        final ListView lv = (ListView) layout.findViewById(R.id.lv);
        // Rows bind each map's title11 and title12 keys, so the server's sequence items must carry
        // those keys.
        IRSTAStuListViewAdapter sa = new IRSTAStuListViewAdapter(this, seqDataList, R.layout.irs_ta_seq_list_item, new String[]{"title11", "title12"}, new int[]{R.id.title11, R.id.title12});
        lv.setAdapter(sa);

        //設置點選事件
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                @SuppressWarnings("unchecked")
                HashMap<String, Object> map = (HashMap<String, Object>) lv.getItemAtPosition(position);
            }
        });

        dialog4SeqNo = dialog.create();
        dialog4SeqNo.show();
    }

    /**
     * Only acts when the sequence dialog's focused view is a ListView backed by a SimpleAdapter.
     * The selection is posted so it runs after the list lays out, e.g. 12 rows select index 11.
     */
    public void scrollToEnd() {
        View view = dialog4SeqNo.getCurrentFocus();
        if (view != null && view instanceof ListView) {
            final ListView listView = (ListView) view;
            final SimpleAdapter adapter = (SimpleAdapter) listView.getAdapter();
            listView.post(new Runnable() {
                @Override
                public void run() {
                    ((ListView) view).setSelection(adapter.getCount() - 1);

                }
            });
        }
        Log.d(TAG, "view:" + view);
    }

    /**
     * Shared parser for most server replies: reads the top-level items array and flattens each
     * object into a string map, e.g. {"items":[{"ansDesc":"A","ansCount":3}]} gives one map
     * {ansDesc=A, ansCount=3}.
     */
    public ArrayList<HashMap<String, String>> parseSeqList(String resultString) {
        ArrayList<HashMap<String, String>> dataList = new ArrayList<>();
        try {
            // Inputs of length 0 or 1 yield an empty list without parsing.
            if (resultString.length() > 1) {
                JSONObject jso = new JSONObject(resultString);
                JSONArray items = jso.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    HashMap<String, String> hashMap = new HashMap<>();

                    // Null array entries are skipped, so list positions can differ from array
                    // indexes.
                    if (!items.isNull(i)) {
                        JSONObject stuInfo = items.getJSONObject(i);

                        Iterator<?> iterator = stuInfo.keys();
                        while (iterator.hasNext()) {
                            String key = (String) iterator.next();
                            // getString turns numbers into text and nested objects or arrays into
                            // their JSON text, which getListView later parses back; values are
                            // trimmed.
                            String value = stuInfo.getString(key).trim();
                            hashMap.put(key, value);
                        }
                        dataList.add(hashMap);
                    }
                }
            }
        } catch (Exception e) {
            // Any error returns the rows parsed before it, possibly none.
            Log.d(TAG, "parseClassList Error:" + e.toString());
        }
        return dataList;
    }

    /**
     * Opens the exam-paper picker from exPoolList and loads the chosen paper's sub-questions;
     * returns while the list request has not produced data.
     */
    private void showExPoolDialog() {
        if (exPoolList == null) {
            return;
        }
        Iterator<HashMap<String, String>> it = exPoolList.iterator();
        while (it.hasNext()) {
            HashMap<String, String> t = it.next();
            // Adds display keys to each map in place, e.g. description "Unit 3" and score "10"
            // give title1 "Q:Unit 3" and title3 "10分"; recomputing them on later calls gives the
            // same values.
            t.put("title1", "Q:" + t.get("description"));
            t.put("title3", t.get("score") + "分");
        }
        LayoutInflater inflaer = getLayoutInflater();
        View layout = inflaer.inflate(R.layout.dialog_listview, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("選擇試卷");
        dialog.setView(layout);
        dialog.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface querydialog, int which) {
                        querydialog.cancel();
                    }
                });
        final AlertDialog querydialog = dialog.create();
        ListView lv = (ListView) layout.findViewById(R.id.lv);

        SimpleAdapter sa = new SimpleAdapter(getApplicationContext(),
                exPoolList, R.layout.irs_ta_expool_list_item, new String[]{
                "title1", "createTime", "title3"}, new int[]{
                R.id.title1, R.id.title2, R.id.title3});
        lv.setAdapter(sa);


        // 設置點選事件
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // position indexes exPoolList directly because the adapter shows that same list in
                // order.
                exPooId = exPoolList.get(position).get("poolId");
                querydialog.cancel();
                // The paper's poolId goes to the request and its title1 becomes the heading of
                // showExPoolView.
                new GetExPoolSingle().execute(exPooId, exPoolList.get(position).get("title1"));
            }
        });
        querydialog.show();
    }

    //顯示試卷內容
    public void showExPoolView(String title1) {

        // Replaces form1 with the paper title followed by one "order.description" line per
        // sub-question; returns without change if subquList was never filled.
        if (subquList == null) {
            return;
        }
        Log.d(TAG, "subquList size is :" + subquList.size());
        TextView tv;
        tv = new TextView(this);
        form1.removeAllViews();
        tv.setTextColor(Color.BLACK);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        tv.setText(title1);
        form1.addView(tv);
        for (HashMap<String, String> record : subquList) {
            tv = new TextView(this);
            tv.setTextColor(Color.BLACK);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
            tv.setText(record.get("subQuOrder") + "." + record.get("description"));
            form1.addView(tv);
        }
    }


    /**
     * Lists every question of examDataList in a full-screen dialog whose options are read-only. A
     * null examDataList or a malformed optionList throws out of this method, and GetPoolDataList
     * logs it.
     */
    public void show99View() throws Exception {

        // This local dialog is separate from the alertDialog field, so only its own buttons close
        // it.
        final ViewDialog alertDialog = new ViewDialog();
        LinearLayout llTotal = new LinearLayout(this);
        llTotal.setOrientation(LinearLayout.VERTICAL);
        llTotal.setBackgroundColor(Color.parseColor("#FFFFFF"));

        //題庫
        LinearLayout llEdit = new LinearLayout(this);
        llEdit.setOrientation(LinearLayout.VERTICAL);
        llEdit.setBackgroundResource(R.drawable.irs_record_bg);
        LinearLayout.LayoutParams lpHalf = new LinearLayout.LayoutParams(display.getWidth() * 50 / 100, -2);
        TextView tv;

        for (int index = 0; index < examDataList.size(); index++) {
            LinearLayout ll = new LinearLayout(this);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setBackgroundResource(R.drawable.irs_record_bg);
            final HashMap<String, String> questionMap = examDataList.get(index);
            final String questionType = questionMap.get("questionType");
            tv = new TextView(this);
            tv.setTextColor(Color.BLACK);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
            tv.setText((index + 1) + "." + questionMap.get("description"));
            ll.addView(tv);

            tv = new TextView(this);
            tv.setTag("timer");
            LinearLayout.LayoutParams lp221 = new LinearLayout.LayoutParams(-2, -2);
            lp221.gravity = Gravity.RIGHT;
            lp221.leftMargin = ImageTool.dip2px(this, 5);
            lp221.rightMargin = ImageTool.dip2px(this, 5);
            lp221.topMargin = ImageTool.dip2px(this, 5);
            lp221.bottomMargin = ImageTool.dip2px(this, 5);
            tv.setLayoutParams(lp221);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
            tv.setTextColor(Color.BLACK);
            tv.setText("選擇題目");
            tv.setBackgroundResource(R.drawable.irs_record_btn_detail);
            //選擇此題目並顯示於畫面
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Picking a question closes the list and puts that question's card into form1.
                    alertDialog.dismiss();
                    try {
                        form1.removeAllViews();
                        form1.addView(getPoolDataView(questionMap));
                        // Setting currentPooId is what lets the send button proceed in pool mode.
                        currentPooId = questionMap.get("id");
                    } catch (Exception e) {
                        Log.d(TAG, "form1 addView:" + e.toString());
                    }
                }
            });
            ll.addView(tv);

            //图片
            final String fileName = questionMap.get("imgPath");
            ImageView iv = new ImageView(this);
            LinearLayout.LayoutParams ll222 = new LinearLayout.LayoutParams(-2, ImageTool.dip2px(this, 150));
            ll222.gravity = Gravity.CENTER;
            iv.setLayoutParams(ll222);
            iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            String url4picture = imageUrl + fileName;
            // An empty imgPath skips the image entirely; otherwise a tap opens ZoomImageActivity
            // with the file name and the image loads in the background.
            if (!"".equals(fileName)) {
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(IRS4TAActivity.this, ZoomImageActivity.class);
                        intent.putExtra("imgFileName", fileName);
                        intent.putExtra("header", "");
                        startActivity(intent);
                    }
                });
                new ImageDownloaderTask(iv, null, this).execute(url4picture, fileName);
                ll.addView(iv);
                tv = new TextView(this);
                tv.setText(isEnglish ? "Click image to enlarge" : "點擊圖片可放大");
                tv.setTextColor(Color.BLACK);
                LinearLayout.LayoutParams ll223 = new LinearLayout.LayoutParams(-2, -2);
                ll223.gravity = Gravity.CENTER;
                tv.setLayoutParams(ll223);
                ll.addView(tv);
            }

            // Question type "2" is single choice (radio), "3" multiple choice (check boxes) and
            // "4" free text.
            if ("2".equals(questionType)) {
                final RadioGroup rg = new RadioGroup(this);
                rg.setTag("radioGroup" + index);
                JSONArray jsonList = new JSONArray(questionMap.get("optionList"));
                for (int i = 0; i < jsonList.length(); i++) {
                    JSONObject js = jsonList.getJSONObject(i);
                    RadioButton radioButton1 = new RadioButton(this);
                    radioButton1.setTag("radioButton" + (i + 1));
                    radioButton1.setTextColor(Color.BLACK);
                    radioButton1.setText(js.getString("optKey") + "." + js.getString("optVal"));
                    radioButton1.setTag(R.id.btn, js.getString("optKey"));
                    radioButton1.setEnabled(false);
                    // Options are disabled and pre-checked from each option's correct flag, so the
                    // card shows the answer key instead of accepting input.
                    radioButton1.setChecked(js.getBoolean("correct"));
                    rg.addView(radioButton1);
                }
                ll.addView(rg);

                TextView tv1;
                tv1 = new TextView(this);
                LinearLayout.LayoutParams ll11 = new LinearLayout.LayoutParams(-1, -2);
                ll11.leftMargin = ImageTool.dip2px(this, 5);
                ll11.rightMargin = ImageTool.dip2px(this, 5);
                ll11.topMargin = ImageTool.dip2px(this, 5);
                ll11.bottomMargin = ImageTool.dip2px(this, 5);
                tv1.setLayoutParams(ll11);
                tv1.setTextColor(Color.BLACK);
                tv1.setText((isEnglish ? "My ans:" : "我的答案:") + questionMap.get("myAnswer"));
            } else if ("3".equals(questionType)) {
                JSONArray jsonList = new JSONArray(questionMap.get("optionList"));
                for (int i = 0; i < jsonList.length(); i++) {
                    JSONObject js = jsonList.getJSONObject(i);
                    CheckBox checkBox1 = new CheckBox(this);
                    checkBox1.setTag("checkBox" + index + "_" + (i + 1));
                    checkBox1.setTextColor(Color.BLACK);
                    checkBox1.setText(js.getString("optKey") + "." + js.getString("optVal"));
                    checkBox1.setTag(R.id.btn, js.getString("optKey"));
                    checkBox1.setChecked(js.getBoolean("correct"));
                    checkBox1.setEnabled(false);
                    ll.addView(checkBox1);
                }

                TextView tv1;
                tv1 = new TextView(this);
                LinearLayout.LayoutParams ll11 = new LinearLayout.LayoutParams(-1, -2);
                ll11.leftMargin = ImageTool.dip2px(this, 5);
                ll11.rightMargin = ImageTool.dip2px(this, 5);
                ll11.topMargin = ImageTool.dip2px(this, 5);
                ll11.bottomMargin = ImageTool.dip2px(this, 5);
                tv1.setLayoutParams(ll11);
                tv1.setTextColor(Color.BLACK);
                tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                tv1.setText((isEnglish ? "My ans:" : "我的答案:") + questionMap.get("myAnswer"));
            } else if ("4".equals(questionType)) {
                final EditText edit1 = new EditText(this);
                LinearLayout.LayoutParams ll11 = new LinearLayout.LayoutParams(-1, -2);
                ll11.leftMargin = ImageTool.dip2px(this, 5);
                ll11.rightMargin = ImageTool.dip2px(this, 5);
                ll11.topMargin = ImageTool.dip2px(this, 5);
                ll11.bottomMargin = ImageTool.dip2px(this, 5);
                edit1.setLayoutParams(ll11);
                edit1.setEnabled(false);
                edit1.setTag("edit1");
                edit1.setTextColor(Color.BLACK);
                edit1.setBackgroundResource(R.drawable.irs_record_blue_round);
                edit1.setText(questionMap.get("myAnswer"));
                ll.addView(edit1);

                TextView tv1;
                tv1 = new TextView(this);
                LinearLayout.LayoutParams ll12 = new LinearLayout.LayoutParams(-1, -2);
                ll12.leftMargin = ImageTool.dip2px(this, 5);
                ll12.rightMargin = ImageTool.dip2px(this, 5);
                ll12.topMargin = ImageTool.dip2px(this, 5);
                ll12.bottomMargin = ImageTool.dip2px(this, 5);
                tv1.setLayoutParams(ll12);
                tv1.setTextColor(Color.BLACK);
                tv1.setText((isEnglish ? "Right ans:" : "標準答案:") + questionMap.get("stdAnswer"));
                // The standard-answer line is added only when stdAnswer is non-empty.
                if (!"".equals(questionMap.get("stdAnswer"))) {
                    ll.addView(tv1);
                }
            }

            llTotal.addView(ll);
        }
        ScrollView sv = new ScrollView(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, -2);
        sv.setLayoutParams(lp);
        sv.addView(llTotal);

        RelativeLayout rl99 = new RelativeLayout(this);
        rl99.addView(sv);
        Button btnQuit = new Button(this);
        btnQuit.setBackgroundResource(R.drawable.irs_dialog_close_btn);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ImageTool.dip2px(this, 30), ImageTool.dip2px(this, 30));
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        btnQuit.setLayoutParams(rlp);
        rl99.addView(btnQuit);
        // Type "99" makes ViewDialog fill the whole window.
        alertDialog.showDialog(this, rl99, "99");
        btnQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }


    /**
     * Builds the same read-only question card as one row of show99View, minus the select button
     * and numbering; JSON errors in optionList are thrown to the caller.
     */
    private View getPoolDataView(final HashMap<String, String> questionMap) throws Exception {

        LinearLayout llTotal = new LinearLayout(this);
        llTotal.setOrientation(LinearLayout.VERTICAL);
        llTotal.setBackgroundColor(Color.parseColor("#FFFFFF"));

        //題庫
        LinearLayout.LayoutParams ll223 = new LinearLayout.LayoutParams(display.getWidth() * 50 / 100, -2);
        LinearLayout llEdit = new LinearLayout(this);
        llEdit.setOrientation(LinearLayout.VERTICAL);
        //题目描述
        LinearLayout ll = llEdit;
        final String questionType = questionMap.get("questionType");
        TextView tv = new TextView(this);
        tv.setTextColor(Color.BLACK);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        tv.setText(questionMap.get("description"));
        ll.addView(tv);

        tv = new TextView(this);
        tv.setTag("timer");
        LinearLayout.LayoutParams ll11 = new LinearLayout.LayoutParams(-2, -2);
        ll11.gravity = Gravity.RIGHT;
        ll11.leftMargin = ImageTool.dip2px(this, 5);
        ll11.rightMargin = ImageTool.dip2px(this, 5);
        ll11.topMargin = ImageTool.dip2px(this, 5);
        ll11.bottomMargin = ImageTool.dip2px(this, 5);
        tv.setLayoutParams(ll11);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        tv.setTextColor(Color.BLACK);
        tv.setText((isEnglish ? "  Score" : "  得分:") + questionMap.get("scoreDesc") + "  ");
        tv.setBackgroundResource(R.drawable.irs_record_btn_detail);
        // The score label is created hidden.
        tv.setVisibility(View.GONE);

        //图片
        final String fileName = questionMap.get("imgPath");
        ImageView iv = new ImageView(this);
        LinearLayout.LayoutParams ll222 = new LinearLayout.LayoutParams(-2, ImageTool.dip2px(this, 150));
        ll222.gravity = Gravity.CENTER;
        iv.setLayoutParams(ll222);
        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        String url4picture = imageUrl + fileName;
        if (!"".equals(fileName)) {
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(IRS4TAActivity.this, ZoomImageActivity.class);
                    intent.putExtra("imgFileName", fileName);
                    intent.putExtra("header", "");
                    startActivity(intent);
                }
            });
            new ImageDownloaderTask(iv, null, this).execute(url4picture, fileName);
            ll.addView(iv);
            tv = new TextView(this);
            tv.setText(isEnglish ? "Click image to enlarge" : "點擊圖片可放大");
            tv.setTextColor(Color.BLACK);
            LinearLayout.LayoutParams ll222a = new LinearLayout.LayoutParams(-2, -2);
            ll222a.gravity = Gravity.CENTER;
            tv.setLayoutParams(ll222a);
            ll.addView(tv);

        }
        if ("2".equals(questionType)) {
            final RadioGroup rg = new RadioGroup(this);
            rg.setTag("radioGroup");
            JSONArray jsonList = new JSONArray(questionMap.get("optionList"));
            for (int i = 0; i < jsonList.length(); i++) {
                JSONObject js = jsonList.getJSONObject(i);
                RadioButton radioButton1 = new RadioButton(this);
                radioButton1.setTag("radioButton" + (i + 1));
                radioButton1.setTextColor(Color.BLACK);
                radioButton1.setText(js.getString("optKey") + "." + js.getString("optVal"));
                radioButton1.setTag(R.id.btn, js.getString("optKey"));
                radioButton1.setEnabled(false);
                radioButton1.setChecked(js.getBoolean("correct"));
                rg.addView(radioButton1);
            }
            ll.addView(rg);

            tv = new TextView(this);
            LinearLayout.LayoutParams ll22 = new LinearLayout.LayoutParams(-1, -2);
            ll22.leftMargin = ImageTool.dip2px(this, 5);
            ll22.rightMargin = ImageTool.dip2px(this, 5);
            ll22.topMargin = ImageTool.dip2px(this, 5);
            ll22.bottomMargin = ImageTool.dip2px(this, 5);
            tv.setLayoutParams(ll22);
            tv.setTextColor(Color.BLACK);
            tv.setText((isEnglish ? "My ans:" : "我的答案:") + questionMap.get("myAnswer"));

        } else if ("3".equals(questionType)) {
            JSONArray jsonList = new JSONArray(questionMap.get("optionList"));
            for (int i = 0; i < jsonList.length(); i++) {
                JSONObject js = jsonList.getJSONObject(i);
                CheckBox checkBox1 = new CheckBox(this);
                checkBox1.setTag("checkBox" + "_" + (i + 1));
                checkBox1.setTextColor(Color.BLACK);
                checkBox1.setText(js.getString("optKey") + "." + js.getString("optVal"));
                checkBox1.setTag(R.id.btn, js.getString("optKey"));
                checkBox1.setChecked(js.getBoolean("correct"));
                checkBox1.setEnabled(false);
                ll.addView(checkBox1);
            }

            tv = new TextView(this);
            LinearLayout.LayoutParams ll22 = new LinearLayout.LayoutParams(-1, -2);
            ll22.leftMargin = ImageTool.dip2px(this, 5);
            ll22.rightMargin = ImageTool.dip2px(this, 5);
            ll22.topMargin = ImageTool.dip2px(this, 5);
            ll22.bottomMargin = ImageTool.dip2px(this, 5);
            tv.setLayoutParams(ll22);
            tv.setTextColor(Color.BLACK);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            tv.setText((isEnglish ? "My ans:" : "我的答案:") + questionMap.get("myAnswer"));
        } else if ("4".equals(questionType)) {
            final EditText edit1 = new EditText(this);
            LinearLayout.LayoutParams ll22 = new LinearLayout.LayoutParams(-1, -2);
            ll22.leftMargin = ImageTool.dip2px(this, 5);
            ll22.rightMargin = ImageTool.dip2px(this, 5);
            ll22.topMargin = ImageTool.dip2px(this, 5);
            ll22.bottomMargin = ImageTool.dip2px(this, 5);
            edit1.setLayoutParams(ll22);
            edit1.setEnabled(false);
            edit1.setTag("edit1");
            edit1.setTextColor(Color.BLACK);
            edit1.setBackgroundResource(R.drawable.irs_record_blue_round);
            edit1.setText(questionMap.get("myAnswer"));
            ll.addView(edit1);

            tv = new TextView(this);
            LinearLayout.LayoutParams ll12 = new LinearLayout.LayoutParams(-1, -2);
            ll12.leftMargin = ImageTool.dip2px(this, 5);
            ll12.rightMargin = ImageTool.dip2px(this, 5);
            ll12.topMargin = ImageTool.dip2px(this, 5);
            ll12.bottomMargin = ImageTool.dip2px(this, 5);
            tv.setLayoutParams(ll12);
            tv.setTextColor(Color.BLACK);
            tv.setText((isEnglish ? "Right ans:" : "標準答案:") + questionMap.get("stdAnswer"));
            if (!"".equals(questionMap.get("stdAnswer"))) {
                ll.addView(tv);
            }
        }
        llTotal.addView(ll);
        return llTotal;
    }

    //设定图表
    private void setChartData(ArrayList<HashMap<String, String>> ansList) {
        // Draws one column per answer, e.g. items [{ansDesc:A, ansCount:3}, {ansDesc:B,
        // ansCount:5}] give columns of height 3 and 5 labelled A and B; each column takes a color
        // from the library palette.
        int numCol = ansList.size();
        List<Column> columns = new ArrayList<>();
        List<AxisValue> axisValues = new ArrayList<>();

        for (int i = 0; i < numCol; ++i) {
            HashMap<String, String> ansItem = ansList.get(i);
            // ansCount must be integer text; it is parsed and then widened to float for the column
            // value.
            float ansCount = Integer.parseInt(ansItem.get("ansCount"));
            List<SubcolumnValue> values = new ArrayList<>();
            values.add(new SubcolumnValue(ansCount, ChartUtils.pickColor()));


            Column column = new Column(values);
            column.setHasLabels(true);
            column.setHasLabelsOnlyForSelected(false);
            columns.add(column);

            // Set Aix for a big chart
            AxisValue axisValue = new AxisValue(i);
            // The axis value index matches the column index, which is how each label lines up
            // under its column.
            axisValue.setLabel(ansItem.get("ansDesc"));
            axisValues.add(axisValue);
        }

        ColumnChartData data = new ColumnChartData(columns);
        if (hasAxes) {
            Axis axisX = new Axis(axisValues);
            Axis axisY = new Axis().setHasLines(true);
            axisX.setName("答案");
            axisY.setName("作答人數");

            axisX.setLineColor(Color.BLACK);
            axisY.setLineColor(Color.BLUE);

            axisX.setTextColor(Color.BLACK);
            axisY.setTextColor(Color.BLUE);
            data.setAxisXBottom(axisX);
            data.setAxisYLeft(axisY);
        } else {
            data.setAxisXBottom(null);
            data.setAxisYLeft(null);
        }
        // Replacing the chart data redraws all columns; earlier answers are not kept.
        chart.setVisibility(View.VISIBLE);
        chart.setColumnChartData(data);
    }

    //假資料
    private void setChartDemoData(ColumnChartView chart) {
        // Fills the chart with 10 random columns between 5 and 55, labelled "00" to "09", using
        // the same axis setup as setChartData.
        int numCol = 10;
        List<Column> columns = new ArrayList<>();
        List<SubcolumnValue> values;
        List<AxisValue> axisValues = new ArrayList<>();

        for (int i = 0; i < numCol; ++i) {

            values = new ArrayList<>();
            values.add(new SubcolumnValue((float) Math.random() * 50f + 5, ChartUtils.pickColor()));

            Column column = new Column(values);
            column.setHasLabels(true);
            column.setHasLabelsOnlyForSelected(false);
            columns.add(column);
            // Set Aix for a big chart
            AxisValue axisValue = new AxisValue(i);
            axisValue.setLabel("0" + i);
            axisValues.add(axisValue);
        }

        ColumnChartData data = new ColumnChartData(columns);
        if (hasAxes) {
            Axis axisX = new Axis(axisValues);
            Axis axisY = new Axis().setHasLines(true);
            axisX.setName("答案");
            axisY.setName("作答人數");

            axisX.setLineColor(Color.BLACK);
            axisY.setLineColor(Color.BLUE);

            axisX.setTextColor(Color.BLACK);
            axisY.setTextColor(Color.BLUE);
            data.setAxisXBottom(axisX);
            data.setAxisYLeft(axisY);
        } else {
            data.setAxisXBottom(null);
            data.setAxisYLeft(null);
        }
        chart.setVisibility(View.VISIBLE);
        chart.setColumnChartData(data);
    }


    //按鈕
    private View.OnClickListener btn1Listener = new View.OnClickListener() {
        // Handles a mode tab tap: sets currentType, clears the previous selection, opens the
        // matching picker and replaces form1 with a mode label.
        @Override
        public void onClick(View v) {

            //切換時隱藏詳情按鈕
            TextView tv;
            tv = new TextView(IRS4TAActivity.this);
            // The detail button belongs to the previous send, so it is hidden on every mode
            // change.
            btnDeatil.setVisibility(View.GONE);
            switch (v.getId()) {
                case R.id.button1: {
                    currentType = "1";
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                    form1.removeAllViews();
                    tv = new TextView(IRS4TAActivity.this);
                    tv.setTextColor(Color.BLACK);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
                    tv.setText("60秒快問快答");
                    form1.addView(tv);
                    break;
                }
                case R.id.button2:
                    currentType = "2";
                    // The pool picker opens before currentPooId is cleared; choosing a question in
                    // show99View sets it again.
                    showPoolTypeDialog();
                    form1.removeAllViews();
                    tv = new TextView(IRS4TAActivity.this);
                    tv.setTextColor(Color.BLACK);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
                    tv.setText("題庫選題");
                    form1.addView(tv);
                    currentPooId = null;
                    break;
                case R.id.button3:
                    currentType = "99";
                    // exPooId is cleared before the picker opens, so sending is blocked until a
                    // paper is picked.
                    exPooId = null;
                    showExPoolDialog();
                    form1.removeAllViews();
                    tv = new TextView(IRS4TAActivity.this);
                    tv.setTextColor(Color.BLACK);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
                    tv.setText("試卷");
                    form1.addView(tv);
                    break;
            }
        }

    };

    /**
     * Keeps currentType in step with the checked button, including checks made in code such as the
     * startup setChecked.
     */
    private RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.button1:
                    currentType = "1";
                    break;
                case R.id.button2:
                    currentType = "2";
                    break;
                case R.id.button3:
                    currentType = "99";
                    break;
            }
        }
    };

    /**
     * Back disconnects MQTT before the default handling; the reconnect task is only stopped in
     * onDestroy.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(client !=null){
            if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                try {
                    client.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The scheduler is stopped first so no new connect thread starts; the inner catch lets close
     * run even if disconnect fails.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            scheduler.shutdown();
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

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause start");
    }

    /**
     * Wraps one Dialog at a time. It is not cancelable, so back and outside taps do not close it
     * and dismiss must be called, which needs a prior showDialog.
     */
    public class ViewDialog {
        private Dialog dialog;

        public void showDialog(Activity activity, View view, String type) {
            dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(view);
            if ("99".equals(type)) {
                // -1 is MATCH_PARENT and -2 WRAP_CONTENT: type "99" fills the window, any other
                // type keeps full width with content height.
                dialog.getWindow().setLayout(-1, -1);
            } else {
                dialog.getWindow().setLayout(-1, -2);
            }
            dialog.show();
        }

        public void dismiss() {
            dialog.dismiss();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.irs_ta_page;
    }


    /**
     * 取得seq編號
     */
    private class GetSeqList extends AsyncTask<String, Integer, String> {
        /**
         * Loads the class's sequence list into seqDataList and then opens the picker; the url is
         * read when the task object is constructed on the UI thread.
         */
        private String result = "";
        private String resultString = "";
        private String returnCode = "";
        private String url = getResources().getString(R.string.URL_IRS_TA_SEQ_LIST);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                HashMap<String, String> map = new HashMap<>();

                map.put("teafno", userID);
                map.put("classid", classId);

                resultString = serverResource.getWebServiceDataUsingPost(url, map);
                JSONObject js = new JSONObject(resultString);
                returnCode = js.getString("result");

                result = "true";

                // Written on the background thread and read in onPostExecute, which AsyncTask runs
                // on the UI thread after doInBackground returns.
                seqDataList = parseSeqList(resultString);

            } catch (Exception e) {
                result = "false";
                Log.d(TAG, "Exception:" + e.toString());
            }
            return "更新完成";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // Runs even after a failure; showSeqListDialog then returns on a null list or reuses a
            // list from an earlier request.
            showSeqListDialog();
        }

    }

    /**
     * 檢查藍芽教室
     */
    private class CheckBtClassRoom extends AsyncTask<String, Integer, String> {
        /**
         * Asks whether the class's classroom has a beacon check and, if so, shows a long centered
         * toast asking the teacher to remind students to turn on Bluetooth and grant the app
         * permission.
         */
        private String resultString = "";
        private String returnCode = "";
        private String url = getResources().getString(R.string.URL_IRS_TA_BT_CLASSROOM);
        private String itemsValue = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                HashMap<String, String> map = new HashMap<>();
                map.put("cono", classId);

                Log.d(TAG, "map is :" + map.toString());
                resultString = serverResource.getWebServiceDataUsingPost(url, map);
                JSONObject js = new JSONObject(resultString);
                returnCode = js.getString("result");
                // itemsValue stays empty when the request or parsing fails, which suppresses the
                // toast.
                itemsValue = new JSONObject(resultString).getString("items");

            } catch (Exception e) {
                Log.d(TAG, "Exception:" + e.toString());
            }
            return "更新完成";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (!"".equals(itemsValue)) {
                // Duration 1 is Toast.LENGTH_LONG.
                Toast toast = Toast.makeText(IRS4TAActivity.this, (isEnglish ? "Logout Successful" : "目前" + itemsValue + "教室有beacon封鎖機制，請提醒同學要開啟藍芽並設定APP授權"), 1);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }

    }

    /**
     * 取得題庫類別列表
     */
    private class GetPoolTypeList extends AsyncTask<String, Integer, String> {
        /**
         * Loads the pool-type tree data into poolTypeList for showPoolTypeDialog.
         */
        private String result = "";
        private String resultString = "";
        private String returnCode = "";
        private String url = getResources().getString(R.string.URL_IRS_TA_POOL_TYPE_LIST);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Several tasks share the one progressDialog, so the first task to finish dismisses it
            // for all of them.
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                HashMap<String, String> map = new HashMap<>();

                map.put("teafno", userID);
                map.put("classid", classId);

                resultString = serverResource.getWebServiceDataUsingPost(url, map);
                JSONObject js = new JSONObject(resultString);
                returnCode = js.getString("result");

                result = "true";

                if (result.equals("true")) {
                    poolTypeList = parseSeqList(resultString);
                }

            } catch (Exception e) {
                result = "false";
                Log.d(TAG, "Exception:" + e.toString());
            }
            return "更新完成";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
        }

    }


    /**
     * 取得歷次題庫列表
     */
    private class GetExPoolDataList extends AsyncTask<String, Integer, String> {
        /**
         * Loads the exam-paper list into exPoolList and copies its typeName and typeID values into
         * exPoolKey and exPoolValue.
         */
        private String result = "";
        private String resultString = "";
        private String returnCode = "";
        private String url = getResources().getString(R.string.URL_IRS_TA_EX_POOL_LIST);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                HashMap<String, String> map = new HashMap<>();

                map.put("teafno", userID);
                map.put("classid", classId);

                resultString = serverResource.getWebServiceDataUsingPost(url, map);
                JSONObject js = new JSONObject(resultString);
                returnCode = js.getString("result");

                result = "true";

                if (result.equals("true")) {
                    exPoolList = parseSeqList(resultString);
                }

            } catch (Exception e) {
                result = "false";
                Log.d(TAG, "Exception:" + e.toString());
            }
            return "更新完成";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            try {
                // If the request failed, exPoolList is still null and the size call throws; the
                // catch only logs it.
                exPoolKey = new String[exPoolList.size()];
                exPoolValue = new String[exPoolList.size()];
                for (int i = 0; i < exPoolList.size(); i++) {
                    exPoolKey[i] = exPoolList.get(i).get("typeName");
                    exPoolValue[i] = exPoolList.get(i).get("typeID");
                }
            } catch (Exception e) {
                Log.d(TAG, "show99View Exception:" + e.toString());
            }
        }

    }

    /**
     * 取得題庫資料
     */
    private class GetPoolDataList extends AsyncTask<String, Integer, String> {
        /**
         * Loads one pool type's questions into examDataList and shows them with show99View;
         * params[0] is the type code and params[1] the level as text.
         */
        private String result = "";
        private String resultString = "";
        private String returnCode = "";
        /**
         * Replaced in doInBackground by the public-pool or class-pool URL depending on the level.
         */
        private String url = getResources().getString(R.string.URL_IRS_TA_POOL_TYPE_LIST);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                HashMap<String, String> map = new HashMap<>();

                // Level "1" posts teafno and pooltype to the public-pool URL; any other level also
                // posts classid to the class-pool URL.
                if ("1".equals(params[1])) {
                    url = getResources().getString(R.string.URL_IRS_TA_POOL_PUBLIC);
                    map.put("teafno", userID);
                    map.put("pooltype", params[0]);
                } else {
                    url = getResources().getString(R.string.URL_IRS_TA_POOL_NORMAL);
                    map.put("teafno", userID);
                    map.put("classid", classId);
                    map.put("pooltype", params[0]);
                }
                resultString = serverResource.getWebServiceDataUsingPost(url, map);
                JSONObject js = new JSONObject(resultString);
                returnCode = js.getString("result");

                result = "true";

                if (result.equals("true")) {
                    examDataList = parseSeqList(resultString);
                }

            } catch (Exception e) {
                result = "false";
                Log.d(TAG, "Exception:" + e.toString());
            }
            return "更新完成";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            try {
                // show99View runs even after a failure, using whatever examDataList holds.
                show99View();
            } catch (Exception e) {
                Log.d(TAG, "show99View Exception:" + e.toString());
            }
        }

    }

    //    發送訊息
    private class CreateQu extends AsyncTask<String, Integer, String> {
        /**
         * Posts the current selection as a new question, then subscribes to the topic where
         * answers for it arrive.
         */
        private String result = "";
        private String resultString = "";
        private String returnCode = "";
        private String questionId = "";
        private String url = getResources().getString(R.string.URL_IRS_TA_CREATE_QU);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                HashMap<String, String> map = new HashMap<>();

                map.put("teafno", userID);
                map.put("classid", classId);
                map.put("seqno", currentSeqno);
                map.put("qutype", currentType);
                // Pool mode adds currentPooId and exam mode adds exPooId as poolid; quick mode
                // sends no poolid.
                if (currentType.equals("2")) {
                    map.put("poolid", currentPooId);
                } else if (currentType.equals("99")) {
                    map.put("poolid", exPooId);
                    map.put("qutype", "99");
                }
                Log.d(TAG, "map is :" + map.toString());
                resultString = serverResource.getWebServiceDataUsingPost(url, map);
                JSONObject js = new JSONObject(resultString);
                // returnCode is the server's own result field, which onPostExecute checks; the
                // local result flag only records whether parsing reached the end.
                returnCode = js.getString("result");
                //得到questionId
                questionId = new JSONObject(resultString).getJSONObject("items").getString("questionId");

                result = "true";

            } catch (Exception e) {
                result = "false";
                Log.d(TAG, "Exception:" + e.toString());
            }
            return "更新完成";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // The detail button appears only when the server's result field is "true"; it hides
            // the chart from the previous question.
            if ("true".equals(returnCode)) {
                btnDeatil.setVisibility(View.VISIBLE);
                btnDeatil.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(IRS4TAActivity.this, IRSTAStuReplyListActivity.class);
                        // currentType is read at click time, so the reply list gets the mode
                        // selected when the button is pressed.
                        intent.putExtra("qutype", currentType);
                        intent.putExtra("questionId", questionId);
                        startActivity(intent);
                    }
                });
                chart.setVisibility(View.GONE);
            }


            //一般發問都用60秒快問快答主題，其他各有其主題
            if (currentType.equals("1")) {
                // Quick questions use "quick_" + classId + "_" + userID, e.g. class 1 and user 123
                // give quick_1_123; other modes use questionId, which is empty if the request
                // failed. This topic is requested whatever the result, and ansTopic keeps it for
                // reconnects.
                Message msg = new Message();
                msg.what = 2;
                msg.obj = ansTopic = "quick_" + classId + "_" + userID;
                handler.sendMessage(msg);
            } else {
                Message msg = new Message();
                msg.what = 2;
                msg.obj = ansTopic = questionId;
                handler.sendMessage(msg);
            }
        }

    }

    /**
     * 取題庫明細
     */
    private class GetExPoolSingle extends AsyncTask<String, Integer, String> {
        /**
         * Loads one exam paper's sub-questions into subquList and shows them in form1 under the
         * paper title given as params[1].
         */
        private String result = "";
        private String resultString = "";
        private String returnCode = "";
        private String url = getResources().getString(R.string.URL_IRS_TA_EX_POOL_SIGNLE);
        private String exPoolTitle = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                HashMap<String, String> map = new HashMap<>();
                exPoolTitle = params[1];
                map.put("poolid", params[0]);
                resultString = serverResource.getWebServiceDataUsingPost(url, map);
                JSONObject js = new JSONObject(resultString);
                returnCode = js.getString("result");
                result = "true";
                // subquList is replaced only once the reply has been parsed as JSON, so an earlier
                // failure leaves the previous paper's list in place.
                subquList = new ArrayList<>();
                JSONArray items = new JSONObject(resultString).getJSONObject("items").getJSONArray("subquList");
                for (int i = 0; i < items.length(); i++) {
                    HashMap<String, String> hashMap = new HashMap<>();
                    // Same flattening as parseSeqList, applied to items.subquList: null entries
                    // are skipped and values are trimmed strings.
                    if (!items.isNull(i)) {
                        JSONObject stuInfo = items.getJSONObject(i);
                        Iterator<?> iterator = stuInfo.keys();
                        while (iterator.hasNext()) {
                            String key = (String) iterator.next();
                            String value = stuInfo.getString(key).trim();
                            hashMap.put(key, value);
                        }
                        subquList.add(hashMap);
                    }
                }
            } catch (Exception e) {
                result = "false";
                Log.d(TAG, "Exception:" + e.toString());
            }
            return "更新完成";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // Runs even on failure; showExPoolView returns only when subquList is null.
            showExPoolView(exPoolTitle);
        }
    }
}
