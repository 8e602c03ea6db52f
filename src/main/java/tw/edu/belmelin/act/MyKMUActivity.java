/*
 * Shows a menu grid whose buttons, and the screens they open, depend on globalVariable's login
 * flag and userType, reapplied on every resume. On each resume it binds the beacon manager,
 * fetches this user's rooms and, through connectToService, monitors one region per configured
 * beacon whose pushID matches a returned room. Entering a region posts to handler, which records
 * the pushID in classRoomList, asks for the course in that room and offers it through
 * showBeaconClassDialog. classRoomList then gates student entry into IRS answering. Each server
 * call is an AsyncTask that fills a list field in the background and shows a dialog or screen in
 * onPostExecute.
 */
package tw.edu.belmelin.act;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.edu.belmelin.adapter.CurrentClassTreeViewAdapter;
import tw.edu.belmelin.tool.EncodeTool;
import tw.edu.belmelin.view.TreeElement;
import tw.edu.belmelin.vo.ConfigData;

/**
 * 行動校園
 */
public class MyKMUActivity extends BasicActivity implements BeaconConsumer {

    private static final String TAG = "MyKMUActivity";
    /**
     * Tree nodes the course dialog's adapter currently shows. For students only the course header
     * nodes go here, while teacher child nodes live only in elementsData.
     */
    private ArrayList<TreeElement> elements;
    /**
     * Every node built by getListView, headers and children alike. It is handed to the adapter
     * alongside elements, and getListView rebuilds both on each call.
     */
    private ArrayList<TreeElement> elementsData;
    /**
     * Course-and-instructor dialog from showCurrentClassDialog. The beacon handler checks whether
     * it is showing so it can update its list, and startIRSEvent dismisses it.
     */
    private AlertDialog dialog;
    /**
     * Scheduled-course prompt from showBeaconClassDialog. It is only ever assigned and never set
     * back to null, so its null state exists only until the first prompt is shown.
     */
    private AlertDialog dialog4Beacon;
    /**
     * Course list dialog of showTBLClassDialog; its cancel button dismisses it through this field.
     */
    private AlertDialog dialog4TBLClass;

    /**
     * Each holds the last choice dialog built by showSwitchDialog, showTASwitchDialog and
     * showTBLSwitchDialog, in that order.
     */
    private AlertDialog dialog4Switch;
    private AlertDialog dialog4TASwitch;
    private AlertDialog dialog4TBLSwitch;

    /**
     * Current courses from GetCurrentClassData, one map of string values per course as built by
     * parseClassList. getListView reads it, and showCurrentClassDialog shows nothing when it is
     * null or empty.
     */
    private ArrayList<HashMap<String, String>> classDataList;
    /**
     * Courses from GetTBLClassData. When it is non-empty, the whole list is passed as an extra to
     * the course list screen.
     */
    private ArrayList<HashMap<String, String>> tblClassDataList;
    /**
     * Courses that GetIrsClassByRoomData found for a detected room. Only the first row is offered
     * to the user.
     */
    private ArrayList<HashMap<String, String>> beaconClassDataList;
    /**
     * Rooms returned for this user by GetBeaconClassRoom, read through the "roomno" key. It stays
     * null until a request succeeds, and each onPostExecute run appends one empty map to it.
     */
    private ArrayList<HashMap<String, String>> beaconClassRoomDataList;


    /**
     * Bound in checkBluetooth on every resume and unbound in onPause and onDestroy. It stays null
     * if checkBluetooth has never run, and the pause and destroy checks allow for that.
     */
    private BeaconManager beaconManager;
    private MyApplication globalVariable;
    private ConfigData configData;
    /**
     * Holds pushID strings. initHandler appends one on every region entry, and didExitRegion
     * removes only the first matching occurrence, so a room entered twice stays listed after a
     * single exit.
     */
    private ArrayList<String> classRoomList = new ArrayList<String>();//目前周遭的教室
    private ArrayList<String> classList = new ArrayList<String>();// 找到的課程清單
    /**
     * Created in initHandler on the main thread, because connectToService runs from onPostExecute.
     * Region entries posted by didEnterRegion are therefore handled there, including the dialog
     * list updates.
     */
    private Handler handler;
    /**
     * Executor started by startPing: a single thread that triggers a ping task every ten seconds.
     */
    private ScheduledExecutorService schedulerPing;
    /**
     * Round-trip time in milliseconds above which GetPingCode reports to the server. For example,
     * a reply of 45.2 ms is reported and 12.4 ms is not.
     */
    private double pingTimeThreshold = 30;

    /**
     * Regions started by the latest connectToService call, which rebuilds this list each time.
     */
    private ArrayList<Region> regionList = new ArrayList<Region>();
    /**
     * Kept so that connectToService and onDestroy can remove the previous listener before adding
     * another or tearing down. This leaves at most one listener from this activity registered.
     */
    private MonitorNotifier monitorNotifier;
    private HashMap<String, String> regionPushIDs = new HashMap<String, String>();// 各region的pushID, 以uniqueId為key

    @Override
    protected void onCreate(Bundle icicle) {
        Log.d(TAG, "onCreate Start");
        super.onCreate(icicle);

        // Application-wide login state. The click handlers read isLoginV2 and userType when
        // clicked rather than caching them, so a login finished in another screen takes effect on
        // return.
        globalVariable = (MyApplication) getApplication();
        display = getWindowManager().getDefaultDisplay();
        this.setTitle(getResources().getString(R.string.icon_title_myKMU));
        // initBtn binds the default button roles and then applies role-specific overrides.
        // setBtnLy then resizes all twelve buttons.
        initBtn();

        setBtnLy();

        classList = new ArrayList<String>();
        Log.d(TAG, "onCreate End");
    }

    /**
     * ping server
     */
    public void startPing() {
        // One background thread runs the task at once and then every 10,000 ms. Each tick only
        // creates and starts a new GetPingCode, so the ping itself runs in that task's background
        // step. Ticks continue until schedulerPing is shut down.
        schedulerPing = Executors.newSingleThreadScheduledExecutor();
        schedulerPing.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "schedulerPing is run");
                new GetPingCode().execute();
            }
        }, 0, 10000, TimeUnit.MILLISECONDS);
    }


    /**
     * Makes btnIcon1 to btnIcon12 square, each a quarter of the screen width. Each id is looked up
     * by name, so every one must exist in the layout or btn is null. The height multiplies by 10
     * and divides by 10 in integer arithmetic and so equals the width: 1080 / 4 = 270, times 10 =
     * 2700, over 10 = 270, giving a 270 x 270 button.
     */
    public void setBtnLy() {
        for (int i = 1; i <= 12; i++) {
            Button btn = (Button) this.findViewById(getResources().getIdentifier("btnIcon" + i, "id", getPackageName()));
            RelativeLayout.LayoutParams ly = (RelativeLayout.LayoutParams) btn.getLayoutParams();
            ly.width = display.getWidth() / 4;
            ly.height = display.getWidth() / 4 * 10 / 10;
            btn.setLayoutParams(ly);
        }

    }

    /**
     * Binds the default role of the first eight buttons and hides the ninth, then gives staff,
     * students and the "活動專區" type their own variants. initWacTaBtn rebinds the same button ids,
     * so its listeners and backgrounds replace the ones set here.
     */
    public void initBtn() {
        //我的成績
        Button btn1 = (Button) findViewById(R.id.btnIcon1);
        btn1.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent().setClass(getApplicationContext(), MyScoreActivity.class);
                // Scores and the timetable need the newer login; without it, the click opens the
                // authorization screen instead.
                if (!globalVariable.isLoginV2) {
                    intent = new Intent().setClass(getApplicationContext(), AuthorizationActivity.class);
                }
                startActivity(intent);
            }
        });

        //我的課表
        Button btn2 = (Button) findViewById(R.id.btnIcon2);
        btn2.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent().setClass(getApplicationContext(), MyScheduledClassActivity.class);
                if (!globalVariable.isLoginV2) {
                    intent = new Intent().setClass(getApplicationContext(), AuthorizationActivity.class);
                }
                startActivity(intent);
            }
        });

        //教室查詢
        Button btn3 = (Button) findViewById(R.id.btnIcon3);
        btn3.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent().setClass(getApplicationContext(), ClassRoomQueryNewActivity.class);
                startActivity(intent);
            }
        });
        //日間部選課系統
        Button btn4 = (Button) findViewById(R.id.btnIcon4);
        btn4.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), WebActivity.class);
                intent.putExtra("url", "https://cc.belmelin.edu.tw/");
                intent.putExtra("title", getResources().getString(R.string.mykmu_icon_title4));
                intent.putExtra("fillWidth", "true");
                startActivity(intent);
            }
        });

        //雲端硬碟
        Button btn5 = (Button) findViewById(R.id.btnIcon5);
        btn5.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), WebActivity.class);
                intent.putExtra("url", "https://owncloud.belmelin.edu.tw/");
                intent.putExtra("title", getResources().getString(R.string.mykmu_icon_title5));
                intent.putExtra("fillWidth", "true");
                startActivity(intent);
            }
        });
        //教學評量
        Button btn6 = (Button) findViewById(R.id.btnIcon6);
        btn6.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order matters here. The login check comes first, and then only "學生" and
                // "教職員" pass the permission check, so the final else branch is reached only by
                // "教職員".
                if (!globalVariable.isLoginV2) {
                    Intent intent = new Intent().setClass(getApplicationContext(), AuthorizationActivity.class);
                    startActivity(intent);
                    return;
                }

                if (!globalVariable.userType.equals("學生") &&
                        !globalVariable.userType.equals("教職員")) {
                    // The alert only informs: its button has no action, and setCancelable(false)
                    // means that button is the only way to close it.
                    new AlertDialog.Builder(MyKMUActivity.this).setTitle(isEnglish ? "Alert" : "警示訊息").setCancelable(false)
                            .setMessage(isEnglish ? "Unauthorized" : "您無權限")
                            .setNegativeButton(isEnglish ? "OK" : "確定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).show();
                    return;
                }

                if (globalVariable.userType.equals("學生")) {
                    Intent intent = new Intent().setClass(getApplicationContext(), EvlClassActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent().setClass(getApplicationContext(), EvlTAClassActivity.class);
                    startActivity(intent);
                }
            }
        });

        //IRS
        Button btn7 = (Button) findViewById(R.id.btnIcon7);
        btn7.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!globalVariable.isLoginV2) {
                    Intent intent = new Intent().setClass(getApplicationContext(), AuthorizationActivity.class);
                    startActivity(intent);
                    return;
                }

                if (!globalVariable.userType.equals("學生") &&
                        !globalVariable.userType.equals("教職員")) {
                    new AlertDialog.Builder(MyKMUActivity.this).setTitle(isEnglish ? "Alert" : "警示訊息").setCancelable(false)
                            .setMessage(isEnglish ? "Unauthorized" : "您無權限")
                            .setNegativeButton(isEnglish ? "OK" : "確定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).show();
                    return;
                }

                // Students first choose between answering and history. "教職員" users skip that
                // choice and load their current courses directly.
                if (globalVariable.userType.equals("學生")) {
                    showSwitchDialog();
                } else {
                    new GetCurrentClassData().execute("");
                }
            }
        });
        //TBL
        final Button btn8 = (Button) findViewById(R.id.btnIcon8);
        btn8.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!globalVariable.isLoginV2) {
                    Intent intent = new Intent().setClass(getApplicationContext(), AuthorizationActivity.class);
                    startActivity(intent);
                    return;
                }

                // The branch order decides the route. Staff and administrative users open the
                // teaching-assistant main screen, "活動專區" users get the three-way choice dialog,
                // and every other logged-in type, students included, fetches TBL courses.
                if (globalVariable.userType.equals("教職員") ||
                        globalVariable.userType.equals("行政人員")) {
                    Intent intent = new Intent().setClass(getApplicationContext(), WacTeaMainActivity.class);
                    startActivity(intent);
                } else if (globalVariable.isLoginV2 && globalVariable.userType.equals("活動專區")) {
                    showTBLSwitchDialog();
                } else {
                    new GetTBLClassData().execute("");
                }
            }
        });

        Button btnIcon9 = (Button) findViewById(R.id.btnIcon9);
        // btnIcon9 is hidden by default; only initWacTaBtn makes it visible again.
        btnIcon9.setVisibility(View.GONE);



        // The role overrides are applied once here and again in onResume. No login, or a user type
        // other than these three, keeps the defaults set above.
        if (globalVariable.isLoginV2 && (globalVariable.userType.equals("教職員") ||
                globalVariable.userType.equals("行政人員"))) {
            initWacTaBtn();

        } else if (globalVariable.isLoginV2 && globalVariable.userType.equals("學生")) {
            btn8.setBackgroundResource(isEnglish ? R.drawable.tbl_icon : R.drawable.tbl_icon);
        } else if (globalVariable.isLoginV2 && globalVariable.userType.equals("活動專區")) {
            btn8.setBackgroundResource(isEnglish ? R.drawable.tbl_icon : R.drawable.tbl_icon);
            initTBLActBtn();
        }


    }

    /**
     * 行動教室
     */
    public void initTBLActBtn() {
        // For the "活動專區" type this hides ry7 and rows 1, 2 and 4, and shows ry9 and row 3, so row
        // 3 is the only one of the four rows left on screen.
        RelativeLayout ry7 = (RelativeLayout) findViewById(R.id.ry7);
        ry7.setVisibility(View.GONE);

        RelativeLayout ry9 = (RelativeLayout) findViewById(R.id.ry9);
        ry9.setVisibility(View.VISIBLE);

        LinearLayout tableRow1 = (LinearLayout) findViewById(R.id.tableRow1);
        tableRow1.setVisibility(View.GONE);

        LinearLayout tableRow2 = (LinearLayout) findViewById(R.id.tableRow2);
        tableRow2.setVisibility(View.GONE);

        LinearLayout tableRow3 = (LinearLayout) findViewById(R.id.tableRow3);
        tableRow3.setVisibility(View.VISIBLE);

        LinearLayout tableRow4 = (LinearLayout) findViewById(R.id.tableRow4);
        tableRow4.setVisibility(View.GONE);

    }

    /**
     * 顯示"課中答題"、"我的分組"與"作答記錄"對話框
     */
    private void showTBLSwitchDialog() {
        // Positions 0, 1 and 2 map to the three screens in the click handler below, so the order
        // of these labels must match it.
        String[] listItem = {
                isEnglish ? "Answering in course" : "課中答題"
                , isEnglish ? "My group" : "我的分組"
                , isEnglish ? "Answer history" : "作答記錄"};

        View convertView = getLayoutInflater().inflate(R.layout.dialog_listview, null);
        final AlertDialog queryDialog = new AlertDialog.Builder(MyKMUActivity.this, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle("活動專區").setView(convertView).setNegativeButton(
                        isEnglish ? "Cancel" : "取消", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).create();
        ListView lv = (ListView) convertView.findViewById(R.id.lv);
        lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listItem));
        lv.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {

                // Each target screen receives type "act", and the dialog closes after the pick.
                if (which == 0) {
                    Intent intent = new Intent(MyKMUActivity.this, TBLTpListActivity.class);
                    intent.putExtra("type", "act");
                    startActivity(intent);

                } else if (which == 1) {
                    Intent intent = new Intent(MyKMUActivity.this, TBLMyGroupActivity.class);
                    intent.putExtra("type", "act");
                    startActivity(intent);
                } else if (which == 2) {
                    Intent intent = new Intent(MyKMUActivity.this, TBLReplyRecordActivity.class);
                    intent.putExtra("type", "act");
                    startActivity(intent);

                }

                queryDialog.cancel();

            }

        });
        dialog4TBLSwitch = queryDialog;
        queryDialog.show();


    }


    /**
     * 教學助理
     */
    public void initWacTaBtn() {
        // Staff layout that reuses the same button ids with different roles. Buttons 1 to 5 take
        // over what buttons 3 to 7 do in initBtn, with matching background images. Buttons 6 to 11
        // open teacher functions, and ry9, row 4 and button 9 are made visible.
        RelativeLayout ry9 = (RelativeLayout) findViewById(R.id.ry9);
        ry9.setVisibility(View.VISIBLE);
        LinearLayout tableRow4 = (LinearLayout) findViewById(R.id.tableRow4);
        tableRow4.setVisibility(View.VISIBLE);
        LinearLayout tableRow3 = (LinearLayout) findViewById(R.id.tableRow3);
        LinearLayout.LayoutParams ly = (LinearLayout.LayoutParams) tableRow3.getLayoutParams();
        ly.bottomMargin = 0;


        //教室查詢
        Button btn1 = (Button) findViewById(R.id.btnIcon1);
        btn1.setBackgroundResource(isEnglish ? R.drawable.kmu_en3 : R.drawable.kmu_c3);
        btn1.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent().setClass(getApplicationContext(), ClassRoomQueryNewActivity.class);
                startActivity(intent);
            }
        });
        //日間部選課系統
        Button btn2 = (Button) findViewById(R.id.btnIcon2);
        btn2.setBackgroundResource(isEnglish ? R.drawable.kmu_en4 : R.drawable.kmu_c4);
        btn2.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), WebActivity.class);
                intent.putExtra("url", "https://cc.belmelin.edu.tw/");
                intent.putExtra("title", getResources().getString(R.string.mykmu_icon_title4));
                intent.putExtra("fillWidth", "true");
                startActivity(intent);
            }
        });

        //雲端硬碟
        Button btn3 = (Button) findViewById(R.id.btnIcon3);
        btn3.setBackgroundResource(isEnglish ? R.drawable.kmu_en5 : R.drawable.kmu_c5);
        btn3.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), WebActivity.class);
                intent.putExtra("url", "https://owncloud.belmelin.edu.tw/");
                intent.putExtra("title", getResources().getString(R.string.mykmu_icon_title5));
                intent.putExtra("fillWidth", "true");
                startActivity(intent);
            }
        });

        //教學評量
        Button btn4 = (Button) findViewById(R.id.btnIcon4);
        btn4.setBackgroundResource(isEnglish ? R.drawable.kmu_en6 : R.drawable.kmu_c6);
        btn4.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!globalVariable.isLoginV2) {
                    Intent intent = new Intent().setClass(getApplicationContext(), AuthorizationActivity.class);
                    startActivity(intent);
                    return;
                }

                if (!globalVariable.userType.equals("學生") &&
                        !globalVariable.userType.equals("教職員")) {
                    new AlertDialog.Builder(MyKMUActivity.this).setTitle(isEnglish ? "Alert" : "警示訊息").setCancelable(false)
                            .setMessage(isEnglish ? "Unauthorized" : "您無權限")
                            .setNegativeButton(isEnglish ? "OK" : "確定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).show();
                    return;
                }

                if (globalVariable.userType.equals("學生")) {
                    Intent intent = new Intent().setClass(getApplicationContext(), EvlClassActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent().setClass(getApplicationContext(), EvlTAClassActivity.class);
                    startActivity(intent);
                }
            }
        });

        //IRS
        Button btn5 = (Button) findViewById(R.id.btnIcon5);
        btn5.setBackgroundResource(isEnglish ? R.drawable.kmu_en7 : R.drawable.kmu_c7);
        btn5.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!globalVariable.isLoginV2) {
                    Intent intent = new Intent().setClass(getApplicationContext(), AuthorizationActivity.class);
                    startActivity(intent);
                    return;
                }

                if (!globalVariable.userType.equals("學生") &&
                        !globalVariable.userType.equals("教職員")) {
                    new AlertDialog.Builder(MyKMUActivity.this).setTitle(isEnglish ? "Alert" : "警示訊息").setCancelable(false)
                            .setMessage(isEnglish ? "Unauthorized" : "您無權限")
                            .setNegativeButton(isEnglish ? "OK" : "確定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).show();
                    return;
                }

                if (globalVariable.userType.equals("學生")) {
                    showSwitchDialog();
                } else {
                    new GetCurrentClassData().execute("");
                }
            }
        });

        /**
         * 開始老師相關按鈕
         */
        Button btn6 = (Button) findViewById(R.id.btnIcon6);
        btn6.setBackgroundResource(isEnglish ? R.drawable.wac_en1 : R.drawable.wac_c1);
        btn6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(MyKMUActivity.this, WacTeaFun1Activity.class);
                startActivity(intent);
            }
        });


        Button btn7 = (Button) findViewById(R.id.btnIcon7);
        btn7.setBackgroundResource(isEnglish ? R.drawable.wac_en2 : R.drawable.wac_c2);
        btn7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(MyKMUActivity.this, WacTeaYearActivity.class);
                intent.putExtra("title", getResources().getString(R.string.mykmu_tea_title2));
                // WacTeaYearActivity receives a title and an int idx. Buttons 7, 8 and 9 differ
                // only in their title and in idx values 1, 2 and 3.
                intent.putExtra("idx", 1);
                startActivity(intent);
            }
        });

        Button btn8 = (Button) findViewById(R.id.btnIcon8);
        btn8.setBackgroundResource(isEnglish ? R.drawable.wac_en3 : R.drawable.wac_c3);
        btn8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(MyKMUActivity.this, WacTeaYearActivity.class);
                intent.putExtra("title", getResources().getString(R.string.mykmu_tea_title3));
                intent.putExtra("idx", 2);
                startActivity(intent);
            }
        });

        Button btn9 = (Button) findViewById(R.id.btnIcon9);
        btn9.setVisibility(View.VISIBLE);
        btn9.setBackgroundResource(isEnglish ? R.drawable.wac_en4 : R.drawable.wac_c4);
        btn9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(MyKMUActivity.this, WacTeaYearActivity.class);
                intent.putExtra("title", getResources().getString(R.string.mykmu_tea_title4));
                intent.putExtra("idx", 3);
                startActivity(intent);
            }
        });

        Button btn10 = (Button) findViewById(R.id.btnIcon10);
        btn10.setBackgroundResource(isEnglish ? R.drawable.wac_en5 : R.drawable.wac_c5);
        btn10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(MyKMUActivity.this, WacTeaFun5Activity.class);
                intent.putExtra("title", getResources().getString(R.string.mykmu_tea_title5));
                // Here idx is passed as the String "4" rather than an int as for the three year
                // buttons, so the receiving screen must read it as a string extra.
                intent.putExtra("idx", "4");
                startActivity(intent);
            }
        });


        Button btn11 = (Button) findViewById(R.id.btnIcon11);
        btn11.setBackgroundResource(isEnglish ? R.drawable.wac_en6 : R.drawable.wac_c6);
        btn11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(MyKMUActivity.this, WebActivity.class);
                // Opens the staff web page in WebActivity with fillWidth set, like the
                // course-selection and cloud buttons.
                intent.putExtra("url", "https://wac.belmelin.edu.tw/loginnew.php?PNO=indexteav2.php&usertype=per&source=ikmuapp");
                intent.putExtra("title", getResources().getString(R.string.mykmu_tea_title6));
                intent.putExtra("fillWidth", "true");
                startActivity(intent);
            }
        });
    }

    /**
     * Shrinks btnIcon1 to btnIcon7 and title1 to title7 to 85 percent, but only on a 320 x 480
     * screen. There display.getWidth() / 320 is exactly 1, so a 100-pixel button becomes 100 * 1 *
     * 85 / 100 = 85 pixels in integer arithmetic. The text size is scaled the same way as a float.
     */
    public void setLy4HVGA() {
        if (display.getWidth() == 320 && display.getHeight() == 480) {
            Log.d(TAG, "width is 320 and height is 480");
            for (int i = 1; i <= 7; i++) {
                Button btn = (Button) this.findViewById(getResources().getIdentifier("btnIcon" + i, "id", getPackageName()));
                RelativeLayout.LayoutParams ly = (RelativeLayout.LayoutParams) btn.getLayoutParams();
                ly.width = ly.width * (display.getWidth() / 320) * 85 / 100;
                ly.height = ly.height * (display.getWidth() / 320) * 85 / 100;
                btn.setLayoutParams(ly);
            }

            for (int i = 1; i <= 7; i++) {
                TextView title = (TextView) this.findViewById(getResources().getIdentifier("title" + i, "id", getPackageName()));
                title.setTextSize(title.getTextSize() * (display.getWidth() / 320) * 85 / 100);
            }

        }

    }


    /**
     * Runs on every resume. It binds the beacon manager, whose onBeaconServiceConnect only logs,
     * then stops early if checkAvailability returns false or the adapter is off; the second case
     * also shows a centered toast. Only when both checks pass does it load ConfigData and start
     * GetBeaconClassRoom, whose result leads to connectToService. configData must be set before
     * then, because connectToService and the handler read its beaconDataList.
     */
    public void checkBluetooth() {
        // 若裝置沒有藍芽將破壞程式
        Log.d(TAG, "checkBluetooth start ");
        beaconManager = BeaconManager.getInstanceForApplication(this);
        beaconManager.bind(this);
        if (!beaconManager.checkAvailability()) {
            return;
        }

        if (!isBluetoothEnabled()) {
            Log.d(TAG, "Bluetooth is not enabled");
            Toast toast = Toast.makeText(this, "藍牙未開啟", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            return;
        }
        Log.d(TAG, "Bluetooth is enabled");
        configData = ConfigData.getInstance(this);// 取得beacondata
        new GetBeaconClassRoom().execute("");
    }

    /**
     * 確認藍芽是否開啟
     *
     * @return true表示開啟
     */
    public boolean isBluetoothEnabled() {
        // A null adapter yields false rather than an exception.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * Handles region entries posted by didEnterRegion, where what is 1 and obj is the Region. It
     * finds beacon config entries whose major and minor match the region's second and third
     * identifiers, compared as strings. For each match with a non-empty pushID, it asks the server
     * for that room's course when logged in, records the pushID in classRoomList and refreshes the
     * open course dialog.
     */
    private void initHandler() {
        Log.d(TAG, "initHandler start");
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    Region region = (Region) msg.obj;
                    for (HashMap<String, String> hashMap : configData.beaconDataList) {
                        if (hashMap.get("major").equals("" + region.getId2()) && hashMap.get("minor").equals("" + region.getId3())) {
                            String pushID = hashMap.get("pushID");
                            // An empty pushID ends handleMessage at once, so later config entries
                            // with the same major and minor are not checked either.
                            if ("".equals(pushID)) {
                                Log.d(TAG, "pushID is empty and region is  " + region.toString());
                                return;
                            }
                            if (globalVariable.isLoginV2) {
                                new GetIrsClassByRoomData().execute(pushID);
                            }

                            classRoomList.add(pushID);
                            Log.d(TAG, "pushID is  " + pushID);

                            /*課程對話框開啟中時, 清除已掃到教室的課程標記*/
                            if (dialog != null && dialog.isShowing()) {
                                // The dialog's list is found by R.id.listView, the id getListView
                                // gives it. An empty classRoom is the value startIRSEvent treats
                                // as needing no scanned room.
                                ListView lv = (ListView) dialog.findViewById(R.id.listView);
                                CurrentClassTreeViewAdapter adapter = (CurrentClassTreeViewAdapter) lv.getAdapter();
                                for (TreeElement element : adapter.getElements()) {
                                    if (!"".equals(element.getClassRoom()) && classRoomList.contains(element.getClassRoom())) {
                                        element.setClassRoom("");
                                    }
                                }
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Rebuilds beacon monitoring from scratch. It stops every monitored region, recreates handler,
     * registers the beacon layout, swaps in a fresh MonitorNotifier and starts one region per
     * matching beacon. It runs from GetBeaconClassRoom's onPostExecute, which only calls it with a
     * non-null beaconClassRoomDataList, and relies on configData set by checkBluetooth.
     */
    public void connectToService() {
        Log.d(TAG, "connectToService start ");

        // 移除所有的region
        for (Region region : beaconManager.getMonitoredRegions()) {
            beaconManager.stopMonitoring(region);
        }
        Log.d(TAG, "getMonitoredRegions 1 is " + beaconManager.getMonitoredRegions().size());

        initHandler();
        // The layout matches bytes 2 to 3 against a fixed value and reads three identifiers from
        // bytes 4 to 19, 20 to 21 and 22 to 23, plus a power byte at 24. These three identifiers
        // are the uuid, major and minor that each Region below is built from.
        beaconManager.getBeaconParsers().add(
                new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
        // Removing the previous notifier first keeps only the new one registered, so a repeated
        // call does not post each entry twice.
        if (monitorNotifier != null) {
            beaconManager.removeMonitorNotifier(monitorNotifier);
        }
        monitorNotifier = new MonitorNotifier() {

            @Override
            public void didEnterRegion(Region region) {
                // Hands the region to handler instead of touching views here. The what value 1 is
                // the only one handleMessage acts on.
                Message message = new Message();
                message.what = 1;
                message.obj = region;
                handler.sendMessage(message);
                Log.d(TAG, "I detected a beacon in the region with  getUniqueId " + region.getUniqueId() + " and  id1: " + region.getId1() + " and  id2: " + region.getId2() + " and  id3: " + region.getId3());
            }

            @Override
            public void didExitRegion(Region region) {
                Log.d(TAG, "I no longer see an beacon");
                // The region's unique id is the name built below, which is also the key in
                // regionPushIDs. This therefore removes one occurrence of that room's pushID.
                classRoomList.remove(regionPushIDs.get(region.getUniqueId()));
            }

            @Override
            public void didDetermineStateForRegion(int arg0, Region region) {
                // State 0 is the library's outside state; for any other state the rest of this
                // method only logs.
                if (arg0 == 0) {
                    return;
                }

                Log.d(TAG, "didDetermineStateForRegion dialog4Beacon is " + dialog4Beacon);
                final AlertDialog dialog = dialog4Beacon;
            }
        };
        beaconManager.addMonitorNotifier(monitorNotifier);
        regionList = new ArrayList<Region>();
        // A region is created only for a config entry whose pushID equals a non-empty roomno from
        // the server. The empty map appended by GetBeaconClassRoom has a null roomno and never
        // matches. Example: config pushID "R1" with major 10 and minor 2, and place description
        // "Hall", is matched by roomno "R1". It gives a region named "Hall-10-2", which maps to
        // "R1" in regionPushIDs.
        for (final HashMap<String, String> hashMap : configData.beaconDataList) {
            final String pushID = hashMap.get("pushID");
            for (HashMap<String, String> map : beaconClassRoomDataList) {
                String classRoom = map.get("roomno");
                if (!"".equals(classRoom) && pushID.equals(classRoom)) {
                    Log.d(TAG, "region classRoom is " + classRoom);
                    String regionName = hashMap.get("placeDescription") + "-" + hashMap.get("major") + "-" + hashMap.get("minor");
                    Region region = new Region(regionName, Identifier.parse(hashMap.get("uuid")),
                            Identifier.parse(hashMap.get("major")), Identifier.parse(hashMap.get("minor")));
                    beaconManager.startMonitoring(region);
                    regionPushIDs.put(regionName, pushID);
                    regionList.add(region);
                }
            }
        }

        Log.d(TAG, "getMonitoredRegions is " + beaconManager.getMonitoredRegions().size() + " regionList size is " + regionList.size());
    }

    /**
     * Only logs. Monitoring starts in connectToService once the room request returns, not in this
     * callback.
     */
    @Override
    public void onBeaconServiceConnect() {
        Log.d(TAG, "onBeaconServiceConnect");
    }

    /**
     * 進入IRS頁面, 教職員則顯示功能選擇
     */
    public void startIRSEvent(String classRoom, String classId, String teacherNo, String className, String seqNo) {
        // Closes the course and beacon dialogs before moving on. "教職員" users go to the function
        // choice without a room check; everyone else must pass it. An empty classRoom always
        // passes; otherwise the room must be in classRoomList. For example, classRoom "R1" with
        // classRoomList ["R2"] shows the rescan toast and returns. classRoomList itself is passed
        // to IRSActivity as a serializable list extra.
        if (dialog != null) {
            dialog.dismiss();
        }
        if (dialog4Beacon != null) {
            dialog4Beacon.dismiss();
        }

        if (globalVariable.userType.equals("教職員")) {
            showTASwitchDialog(classRoom, classId, teacherNo, className, seqNo);
        } else {
            Log.d(TAG, "startClickEvent classRoom is " + classRoom);
            Log.d(TAG, "classRoomList is " + classRoomList);
            if (!"".equals(classRoom) && !classRoomList.contains(classRoom)) {
                Toast toast = Toast.makeText(this, "沒掃到教室,請重新掃瞄", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                Log.d(TAG, "沒掃到");
                return;
            }
            Log.d(TAG, "startClickEvent classId is " + classId + " teacherNo is " + teacherNo + " seqNo is " + seqNo);
            Intent intent = new Intent(this, IRSActivity.class);
            intent.putExtra("classId", classId);
            intent.putExtra("teacherNo", teacherNo);
            intent.putExtra("className", className);
            intent.putExtra("seqno", seqNo);
            intent.putExtra("userID", globalVariable.UserID);
            intent.putExtra("userType", globalVariable.userType);
            intent.putExtra("userName", globalVariable.userName);
            intent.putExtra("classRoomList", classRoomList);
            startActivity(intent);
        }
    }


    /**
     * Builds the course dialog's list from classDataList. For "學生" each course becomes a header
     * node with empty teacher fields plus one child node per teacherList entry, and only the
     * headers go into elements. For other types each course is a single node with its own classId,
     * teafno and seqno. A course whose classRoom is already in classRoomList gets "" instead, the
     * same mark the beacon handler sets later.
     */
    private ListView getListView() {
        elements = new ArrayList<TreeElement>();
        elementsData = new ArrayList<TreeElement>();
        try {
            for (int i = 0; i < classDataList.size(); i++) {
                HashMap<String, String> hashMap = classDataList.get(i);
                // teacherList arrives as JSON text because parseClassList stores every value as a
                // string, so it is parsed again here. Malformed text throws JSONException, which
                // ends the loop and keeps only the nodes built so far.
                JSONArray ja = new JSONArray(hashMap.get("teacherList"));
                String classRoom = hashMap.get("classRoom");
                Log.d(TAG, "classRoom is " + classRoom);
                if (classRoomList.contains(classRoom)) {
                    classRoom = "";
                }
                if ("學生".equals(globalVariable.userType)) {
                    TreeElement h = new TreeElement(classRoom, "學生".equals(globalVariable.userType) ? hashMap.get(isEnglish ? "englishco" : "className") :
                            hashMap.get(isEnglish ? "englishco" : "className") + " [" + hashMap.get("classId") + "]", "", "", hashMap.get(isEnglish ? "englishco" : "className"), "", 0, i, -1, true, false);
                    elementsData.add(h);
                    elements.add(h);
                    for (int j = 0; j < ja.length(); j++) {
                        JSONObject jsonObject = ja.getJSONObject(j);
                        // Child nodes hold the course's classId together with the teacher's number
                        // and seqno, and point to their header through h.getId() as parent.
                        TreeElement n = new TreeElement(classRoom, jsonObject.getString(isEnglish ? "teafenam" : "teacherName"), hashMap.get("classId"), jsonObject.getString("teacherNo"), hashMap.get(isEnglish ? "englishco" : "className"), jsonObject.getString("seqno"), 1, i + j, h.getId(), false, false);
                        elementsData.add(n);

                    }
                } else {
                    TreeElement h = new TreeElement(classRoom, hashMap.get("className") + " [" + hashMap.get("classId") + "]", hashMap.get("classId"), hashMap.get("teafno"), hashMap.get("className"), hashMap.get("seqno"), 0, i, -1, false, false);
                    elementsData.add(h);
                    elements.add(h);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ListView lv = new ListView(this);
        // This id lets the beacon handler find this list inside the open dialog.
        lv.setId(R.id.listView);
        lv.setBackgroundColor(0xffffffff);
        lv.setAdapter(new CurrentClassTreeViewAdapter(this, elements, elementsData, inflater));
        return lv;
    }

    /**
     * 顯示"課中答題"與"作答記錄"對話框
     */
    private void showSwitchDialog() {
        // Position 0 loads the current courses for answering, and any other position opens the
        // answer history. The dialog is cancelled after the pick either way.
        String[] listItem = {
                isEnglish ? "Answering in course" : "課中答題"
                , isEnglish ? "Answer/question history" : "作答/提問記錄"};

        View convertView = getLayoutInflater().inflate(R.layout.dialog_listview, null);
        final AlertDialog queryDialog = new AlertDialog.Builder(MyKMUActivity.this, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle("IRS").setView(convertView).setNegativeButton(
                        isEnglish ? "Cancel" : "取消", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).create();
        ListView lv = (ListView) convertView.findViewById(R.id.lv);
        lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listItem));
        lv.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {

                if (which == 0) {
                    new GetCurrentClassData().execute("");

                } else {
                    Intent intent = new Intent().setClass(getApplicationContext(), IRSRecordActivity.class);
                    startActivity(intent);
                }

                queryDialog.cancel();

            }

        });
        dialog4Switch = queryDialog;
        queryDialog.show();


    }

    /**
     * 助理方功能選擇
     *
     * @param classId
     * @param seqNo
     */
    private void showTASwitchDialog(final String classRoom, final String classId, final String teacherNo, final String className, final String seqNo) {
        // Positions 0 to 3 select simulated student answering, quick questions, replies and the
        // web page. Only position 0 passes classRoomList, and position 3 fetches a login address
        // through GetWebUrl instead of opening a screen.
        String[] listItem = {"模擬學生作答"
                , "快速出題"
                , "提問回覆"
                , "IRS網頁"};


        View convertView = getLayoutInflater().inflate(R.layout.dialog_listview, null);
        final AlertDialog queryDialog = new AlertDialog.Builder(MyKMUActivity.this, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle("IRS課程(" + className + ")").setView(convertView).setNegativeButton(
                        isEnglish ? "Cancel" : "取消", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).create();
        ListView lv = (ListView) convertView.findViewById(R.id.lv);
        lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listItem));
        lv.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {

                if (which == 0) {
                    Intent intent = new Intent(MyKMUActivity.this, IRSActivity.class);
                    intent.putExtra("classId", classId);
                    intent.putExtra("teacherNo", teacherNo);
                    intent.putExtra("className", className);
                    intent.putExtra("seqno", seqNo);
                    intent.putExtra("userID", globalVariable.UserID);
                    intent.putExtra("userType", globalVariable.userType);
                    intent.putExtra("userName", globalVariable.userName);
                    intent.putExtra("classRoomList", classRoomList);
                    startActivity(intent);
                } else if (which == 1) {
                    Intent intent = new Intent(MyKMUActivity.this, IRS4TAActivity.class);
                    intent.putExtra("classId", classId);
                    intent.putExtra("teacherNo", teacherNo);
                    intent.putExtra("className", className);
                    intent.putExtra("seqno", seqNo);
                    intent.putExtra("userID", globalVariable.UserID);
                    intent.putExtra("userType", globalVariable.userType);
                    intent.putExtra("userName", globalVariable.userName);
                    startActivity(intent);

                } else if (which == 2) {
                    Intent intent = new Intent(MyKMUActivity.this, IRSTAReplyListActivity.class);
                    intent.putExtra("classId", classId);
                    intent.putExtra("teacherNo", teacherNo);
                    intent.putExtra("className", className);
                    intent.putExtra("seqno", seqNo);
                    intent.putExtra("userID", globalVariable.UserID);
                    intent.putExtra("userType", globalVariable.userType);
                    intent.putExtra("userName", globalVariable.userName);
                    startActivity(intent);

                } else if (which == 3) {
                    new GetWebUrl().execute(classId);
                }

                queryDialog.cancel();

            }

        });
        dialog4TASwitch = queryDialog;
        queryDialog.show();

    }

    private void showCurrentClassDialog() {
        // With no current courses, nothing is shown, not even a message. A failed request does not
        // reach this method.
        if (this.classDataList == null || this.classDataList.size() == 0) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(isEnglish ? "Course & Instructor" : "選擇課程與老師");
        builder.setView(this.getListView());

        builder.setNegativeButton(this.getStringById(R.string.net_error_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        // Kept in this.dialog so the beacon handler can update the list while it is open and
        // startIRSEvent can dismiss it.
        this.dialog = builder.show();
    }

    /**
     * Opens the course list screen with the whole tblClassDataList as an extra whenever the list
     * has any row. A null or empty list shows nothing.
     */
    private void showTBLClassDialog() {
        if (this.tblClassDataList == null || this.tblClassDataList.size() == 0) {
            return;
        }
        /**
         * 開啟課程列表頁面
         */
        if (tblClassDataList.size() > 0) {
            Intent intent = new Intent(this, TBLCourseListActivity.class);
            intent.putExtra("serverDataList", tblClassDataList);
            startActivity(intent);
            return;
        }

        String[] names = new String[this.tblClassDataList.size()];

        for (int i = 0; i < this.tblClassDataList.size(); i++) {
            names[i] = this.tblClassDataList.get(i).get(isEnglish ? "englishco" : "chineseco");
        }

        View convertView = getLayoutInflater().inflate(R.layout.dialog_listview, null);

        ListView lv = (ListView) convertView.findViewById(R.id.lv);;

        lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        lv.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
            }

        });
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(convertView);
        builder.setTitle("課程");

        builder.setNegativeButton(this.getStringById(R.string.net_error_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog4TBLClass.dismiss();
            }
        });

        this.dialog4TBLClass = builder.show();
    }

    /**
     * Offers the course scheduled in a detected room. If classId, teacherNo, teacherName and seqNo
     * are all non-empty, it asks whether to start answering. A missing map key gives null, which
     * also passes these non-empty tests. Confirming calls startIRSEvent with an empty classRoom,
     * so the scanned-room check does not apply.
     */
    private void showBeaconClassDialog(final String classId, final String teacherNo, final String teacherName, final String seqNo, final String chineseco) {
        Log.d(TAG, "classId is " + classId + " teacherNo is " + teacherNo + " teacherName is " + teacherName + " seqNo is " + seqNo + " chineseco is " + chineseco);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (!"".equals(classId) && !"".equals(teacherNo) && !"".equals(teacherName) && !"".equals(seqNo)) {
            builder.setTitle("表定課程：" + chineseco);
            builder.setMessage("教師：" + teacherName + "\n是否直接進入答題頁面?");
            builder.setPositiveButton(this.getStringById(R.string.net_error_OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    startIRSEvent("", classId, teacherNo, chineseco, seqNo);
                }
            });

            builder.setNegativeButton(this.getStringById(R.string.net_error_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog4Beacon.dismiss();
                }
            });
            Log.d(TAG, "dialog4Beacon is " + dialog4Beacon);
            // Shown only while no earlier prompt exists and the activity is not finishing. Because
            // dialog4Beacon is never reset, this branch shows at most one prompt per activity
            // instance.
            if (dialog4Beacon == null && !isFinishing()) {
                dialog4Beacon = builder.show();
            }
        } else if (!"".equals(classId) && "".equals(teacherName)) {
            builder.setTitle("表定課程");
            builder.setPositiveButton(this.getStringById(R.string.net_error_OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            });


            if ((dialog == null || !dialog.isShowing()) && dialog4Beacon != null && !dialog4Beacon.isShowing()) {
                dialog4Beacon = builder.show();
            }


        }


    }

    /**
     * Expects a JSON object with an "items" array and turns each non-null element into a map of
     * its keys to trimmed string values; nested arrays or objects become their JSON text. Input of
     * length 0 or 1 yields an empty list. Any exception, such as null input or a missing "items",
     * is logged and the rows parsed so far are returned. Example: {"items":[{"classId":" 12
     * "},null]} gives one map with classId "12".
     */
    public ArrayList<HashMap<String, String>> parseClassList(String result2) {
        ArrayList<HashMap<String, String>> Data = new ArrayList<HashMap<String, String>>();
        try {
            if (result2.length() > 1) {
                JSONObject resultItems = new JSONObject(result2);
                JSONArray ja = resultItems.getJSONArray("items");
                HashMap<String, String> map = null;
                for (int i = 0; i < ja.length(); i++) {
                    map = new HashMap<String, String>();
                    if (!ja.isNull(i)) {
                        JSONObject jo = ja.getJSONObject(i);
                        Iterator<String> keys = jo.keys();
                        while (keys.hasNext()) {
                            String key = keys.next().toString();
                            map.put(key, jo.getString(key).trim());
                        }
                        Data.add(map);
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "parseClassList Error:" + e.toString());
        }

        return Data;
    }


    /**
     * Pings a fixed server once. When the time exceeds pingTimeThreshold, it posts quid as the
     * time text, status "3" and stuno as the user id. Any failure, including having no active
     * network, is caught and only logged, and onPostExecute does nothing further.
     */
    private class GetPingCode extends AsyncTask<String, Integer, String> {
        private String result = "";
        private String resultString = "";
        private String returnCode = "";

        private String url = getResources().getString(R.string.URL_IRS_STU_ABNORMAL);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                boolean isNetWorkEnabled = networkInfo.isAvailable();
                String pingTime = ping("mbms.belmelin.edu.tw");
                // ping returns text such as "45.2 ms", or "" on failure, which skips everything
                // here. Stripping "ms" and trimming leaves "45.2", and 45.2 > 30 triggers the
                // report.
                if (pingTime.contains("ms")) {
                    pingTime = pingTime.replaceAll("ms", "").trim();
                    if (Double.valueOf(pingTime) > pingTimeThreshold) {
                        /*quid=網路測試的數字
                        status=3(APP異常)
                        stuno=學生學號*/
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("quid", pingTime);
                        map.put("status", "3");
                        map.put("stuno", globalVariable.UserID);
                        Log.d(TAG, "map is :" + map.toString());
                        resultString = serverResource.getWebServiceDataUsingPost(this.url, map);
                        JSONObject jsonObject = new JSONObject(resultString);
                        returnCode = jsonObject.getString("result");
                    }
                    result = "true";
                }
            } catch (Exception e) {
                result = "false";
                Log.d(TAG, "Exception:" + e.toString());
            }
            return "更新完成";
        }


        @Override
        protected void onPostExecute(String value) {
            super.onPostExecute(value);
        }
    }


    /**
     * Asks for the rooms tied to this user by POSTing an empty form, with the user id appended to
     * the URL as a path segment. A response without a "result" field throws before parsing and
     * leaves beaconClassRoomDataList as it was, which is null on the first run.
     */
    private class GetBeaconClassRoom extends AsyncTask<String, Integer, String> {
        private String result = "";
        private String resultString = "";
        private String returnCode = "";

        private String url = getResources().getString(R.string.URL_IRS_BEACON_CLASSROOM);
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                HashMap<String, String> map = new HashMap<String, String>();

                resultString = serverResource.getWebServiceDataUsingPost(url+"/"+globalVariable.UserID, map);
                JSONObject jsonObject = new JSONObject(resultString);
                returnCode = jsonObject.getString("result");
                if (true) {
                    result = "true";
                    beaconClassRoomDataList = parseClassList(resultString);
                }
            } catch (Exception e) {
                result = "false";
                Log.d(TAG, "GetBeaconClassRoom Exception:" + Log.getStackTraceString(e));
            }
            return "更新完成";
        }

        @Override
        protected void onPostExecute(String value) {
            super.onPostExecute(value);
            HashMap<String, String> map = new HashMap<String, String>();
            // Appends one empty map per run. Its roomno is null, and !"".equals(null) is true, so
            // the check below finds a room whenever the list is non-null. connectToService then
            // runs for any non-null list.
            if (beaconClassRoomDataList != null) {
                beaconClassRoomDataList.add(map);
            }
            Log.d(TAG, "beaconClassRoomDataList:" + beaconClassRoomDataList);
            boolean isRoomExist = false;
            if (beaconClassRoomDataList != null) {
                for (HashMap<String, String> hashMap : beaconClassRoomDataList) {
                    String roomno = hashMap.get("roomno");
                    if (!"".equals(roomno)) {
                        isRoomExist = true;
                    }
                }
                Log.d(TAG, "GetBeaconClassRoom isRoomExist:" + isRoomExist);
                if (isRoomExist) {
                    connectToService();
                }
            }
        }

    }

    /**
     * Posts the staff number, the class id from params[0] and the password after
     * EncodeTool.encrypt, then reads items.url from the reply. Any failure leaves webUrl empty;
     * onPostExecute then only closes the progress dialog. A non-empty address is opened with
     * ACTION_VIEW.
     */
    private class GetWebUrl extends AsyncTask<String, Integer, String> {
        private String result = "";
        private String resultString = "";
        private String returnCode = "";
        private String webUrl = "";
        private String url = getResources().getString(R.string.URL_IRS_TA_WEB_LOGIN);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("teafno", globalVariable.UserID);
                map.put("classid", params[0]);
                map.put("pw", EncodeTool.encrypt(globalVariable.UserPassWord));

                resultString = serverResource.getWebServiceDataUsingPost(url, map);
                JSONObject jsonObject = new JSONObject(resultString);
                returnCode = jsonObject.getString("result");
                JSONObject items = jsonObject.getJSONObject("items");
                webUrl = items.getString("url");
                result = "true";
            } catch (Exception e) {
                result = "false";
                Log.d(TAG, "Exception:" + e.toString());
            }
            return "更新完成";
        }


        @Override
        protected void onPostExecute(String value) {
            super.onPostExecute(value);
            progressDialog.dismiss();

            if (!"".equals(webUrl)) {
                Uri uri = Uri.parse(webUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                MyKMUActivity.this.startActivity(intent);
            }
        }
    }

    /**
     * Loads the current courses for the course dialog. onPreExecute replaces the field's default
     * URL: "學生" uses the student endpoint and every other type the teacher endpoint. The user id
     * is appended as a path segment.
     */
    private class GetCurrentClassData extends AsyncTask<String, Integer, String> {
        private String result = "";
        private String resultString = "";
        private String returnCode = "";

        private String url = getResources().getString(R.string.URL_IRS_CURRENT_CLASS);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();

            if ("學生".equals(globalVariable.userType)) {
                this.url = getResources().getString(R.string.URL_IRS_CURRENT_CLASS);
            } else {
                this.url = getResources().getString(R.string.URL_IRS_CURRENT_TEACHER_CLASS);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                HashMap<String, String> map = new HashMap<String, String>();

                resultString = serverResource.getWebServiceDataUsingPost(url+"/"+globalVariable.UserID, map);
                JSONObject jsonObject = new JSONObject(resultString);
                returnCode = jsonObject.getString("result");
                if (true) {
                    result = "true";
                    // On any failure classDataList keeps its previous content. A failed request
                    // shows a message instead of the dialog.
                    classDataList = parseClassList(resultString);
                }
            } catch (Exception e) {
                result = "false";
                Log.d(TAG, "Exception:" + e.toString());
            }
            return "更新完成";
        }

        @Override
        protected void onPostExecute(String value) {
            super.onPostExecute(value);
            progressDialog.dismiss();

            // result is "false" only when an exception reached the catch block, so an empty but
            // well-formed reply reaches showCurrentClassDialog and shows nothing.
            if ("false".equals(result)) {
                showCoursesFailed();
                return;
            }
            showCurrentClassDialog();
        }
    }

    /**
     * 行動教室查詢課程
     */
    private class GetTBLClassData extends AsyncTask<String, Integer, String> {
        private String result = "";
        private String resultString = "";
        private String returnCode = "";

        private String url = getResources().getString(R.string.URL_TBL_STU_CLASS);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();

        }

        @Override
        protected String doInBackground(String... params) {
            try {
                HashMap<String, String> map = new HashMap<String, String>();
                // Sends the user id as the stuno form field, unlike the current-course request,
                // which appends it to the path.
                map.put("stuno", globalVariable.UserID);
                resultString = serverResource.getWebServiceDataUsingPost(this.url, map);
                JSONObject jsonObject = new JSONObject(resultString);
                returnCode = jsonObject.getString("result");
                if (true) {
                    result = "true";
                    tblClassDataList = parseClassList(resultString);
                }
            } catch (Exception e) {
                result = "false";
                Log.d(TAG, "Exception:" + e.toString());
            }
            return "更新完成";
        }

        @Override
        protected void onPostExecute(String value) {
            super.onPostExecute(value);
            progressDialog.dismiss();

            // A caught exception shows the failure toast; otherwise showTBLClassDialog decides
            // what to show, and an empty list shows nothing.
            if ("false".equals(result)) {
                showCoursesFailed();
                return;
            }
            showTBLClassDialog();
        }
    }

    /**
     * Started by the beacon handler with a room's pushID; the request path is URL/pushID/userId
     * with an empty form. Only the first returned row is offered, with teacher and course names
     * picked by currentLocale, and its "cono" value is used as the class id.
     */
    private class GetIrsClassByRoomData extends AsyncTask<String, Integer, String> {
        private String result = "";
        private String resultString = "";
        private String returnCode = "";

        private String url = getResources().getString(R.string.URL_IRS_CURRENT_CLASS_BY_ROOM);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "GetIrsClassByRoomData onPreExecute:");
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                HashMap<String, String> map = new HashMap<String, String>();
                resultString = serverResource.getWebServiceDataUsingPost(this.url + "/" + params[0] + "/" + globalVariable.UserID, map);
                JSONObject jsonObject = new JSONObject(resultString);
                returnCode = jsonObject.getString("result");
                if (true) {
                    result = "true";
                    beaconClassDataList = parseClassList(resultString);
                }
            } catch (Exception e) {
                result = "false";
                Log.d(TAG, "Exception:" + e.toString());
            }
            return "更新完成";
        }

        @Override
        protected void onPostExecute(String value) {
            super.onPostExecute(value);

            if (!"false".equals(result) && beaconClassDataList != null && beaconClassDataList.size() > 0) {
                HashMap<String, String> map = beaconClassDataList.get(0);
                String teacherName = map.get(currentLocale.equals("en") ? "teafenam" : "teafnam");
                String chineseco = map.get(currentLocale.equals("en") ? "englishco" : "chineseco");

                showBeaconClassDialog(map.get("cono"), map.get("teafno"), teacherName, map.get("seqno"), chineseco);
            }
        }

    }


    /**
     * Shared failure notice for course loads, shown centered on screen.
     */
    private void showCoursesFailed() {
        Toast toast = Toast.makeText(MyKMUActivity.this, isEnglish ? "Failed to load courses" : "課程載入失敗", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Runs the system ping for one packet and blocks until its output ends, so it must run off the
     * main thread, as it does from GetPingCode. The second output line is taken as the reply, and
     * the text after "time=" is returned: "... ttl=55 time=12.4 ms" gives "12.4 ms". With no reply
     * line or no "time=", the index lookup throws, the exception is printed and "" is returned.
     */
    public String ping(String url) {
        String str = "";
        try {
            Process process = Runtime.getRuntime().exec("ping -c 1 " + url);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            int i;
            char[] buffer = new char[4096];
            StringBuffer output = new StringBuffer();
            while ((i = reader.read(buffer)) > 0)
                output.append(buffer, 0, i);
            reader.close();

            String[] strs = output.toString().split("\n");
            String[] strs2 = strs[1].split("time=");
            str = strs2[1];
            Log.d(TAG, "Ping: " + strs2[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }


    /**
     * Chooses the layout by currentLocale. Both layouts must contain every view id this activity
     * looks up, or the matching findViewById calls return null.
     */
    @Override
    protected int getLayoutId() {
        if (currentLocale.equals("en")) {
            return R.layout.mykmu_page_en;
        } else {
            return R.layout.mykmu_page_tw;
        }
    }


    /**
     * Rebinds the beacon manager, because onPause unbinds it, then reapplies the role layout so
     * that a login or role change made in another screen shows on return. Students also get row 4
     * hidden here.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        checkBluetooth();

        if (globalVariable.isLoginV2 && (globalVariable.userType.equals("教職員") ||
                globalVariable.userType.equals("行政人員"))) {
            initWacTaBtn();
        } else if (globalVariable.isLoginV2 && globalVariable.userType.equals("學生")) {
            Button btn8 = (Button) findViewById(R.id.btnIcon8);
            btn8.setBackgroundResource(isEnglish ? R.drawable.tbl_icon : R.drawable.tbl_icon);
            LinearLayout tableRow4 = (LinearLayout) findViewById(R.id.tableRow4);
            tableRow4.setVisibility(View.GONE);
        } else if (globalVariable.isLoginV2 && globalVariable.userType.equals("活動專區")) {
            Button btn8 = (Button) findViewById(R.id.btnIcon8);
            btn8.setBackgroundResource(isEnglish ? R.drawable.tbl_icon : R.drawable.tbl_icon);
            initTBLActBtn();
        }

    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();

        // beaconManager is null if checkBluetooth has never run.
        if (beaconManager != null) {
            Log.d(TAG, "onPause unbind");
            beaconManager.unbind(this);
        }
    }

    @Override
    protected boolean isUseCustomTitleBar() {
        return false;
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy Start");
        super.onDestroy();

        // Tears down in the reverse order of connectToService: it stops each monitored region,
        // removes and clears the notifier, then unbinds.
        if (beaconManager != null) {
            Log.d(TAG, "onDestroy unbind");
            for (Region region : beaconManager.getMonitoredRegions()) {
                beaconManager.stopMonitoring(region);
            }
            if (monitorNotifier != null) {
                beaconManager.removeMonitorNotifier(monitorNotifier);
                monitorNotifier = null;
            }
            beaconManager.unbind(this);
        }
    }

    @Override
    public boolean isFunctionButtonExist() {
        return true;
    }


}
