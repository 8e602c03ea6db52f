/*
 * Drives the home screen. onCreate restores the saved user from the "Data" preferences, sizes and
 * wires the button grid, picks the permission set for the SDK level and starts GetLayoutData,
 * which shows the cached server layout and then refreshes it. start() runs only after the
 * permission step resolves: it registers the network and config receivers, handles a message
 * passed in the launch extras, checks the app version and polls for the Firebase token. Every
 * onResume downloads beacon data again, rebuilds ConfigData and validates any stored login token,
 * whose result gates the btn4 screen through globalVariable.isLoginV2.
 */
package tw.edu.belmelin.act;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

import tw.edu.belmelin.receiver.NetworkReceiver;
import tw.edu.belmelin.resource.ServerResource;
import tw.edu.belmelin.tool.ImageTool;
import tw.edu.belmelin.tool.SystemInfoTool;
import tw.edu.belmelin.vo.ConfigData;

/**
 * FileName	 	: MainPageActivityV2
 * Description	: 主頁面
 */
@SuppressLint("SetJavaScriptEnabled")
public class MainPageActivityV2 extends BasicActivity implements EasyPermissions.PermissionCallbacks{
    private final static String TAG = MainPageActivityV2.class.getSimpleName();
    private Bitmap bitmap;
    private Bundle bundle;
    private IntentFilter mFilter;
    private NetworkReceiver mReceiver;
    private final int CLOSE_TIMER = 20;
    private final int CLOSE_PROGRESSBAR = 10;
    /**
     * Set from ConfigData.getInstance whenever ConfigReceiver gets a "systemConfig" broadcast;
     * RenewBeaconData does not write to this field.
     */
    private ConfigData configData;
    private ConfigReceiver configReceiver;
    private IntentFilter configFilter;
    /**
     * Application object holding state shared with other screens: UserID, account, regId, token
     * and isLoginV2 are read and written here.
     */
    private MyApplication globalVariable;
    private ProgressBar progressbar;
    private SharedPreferences sharedData;
    private RelativeLayout rlRoot;
    /**
     * True while both receivers are registered, so onDestroy unregisters only what initReceiver
     * registered.
     */
    private boolean isNetReg = false;
    private ByteArrayOutputStream bs = new ByteArrayOutputStream();
    /**
     * Request codes that onPermissionsGranted and checkPermssion use to tell which permission set
     * a result belongs to.
     */
    private int AR_PERMISSONS = 201;
    private int safety_PERMISSONS = 202;
    private int APP_PERMISSONS = 100;
    /**
     * Permissions btn3 needs before ARListActivity opens.
     */
    private String[] arPermissonsParams = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA};
    /**
     * Permissions btn10 needs before SafetyActivity opens.
     */
    private String[] saftyPermissonsParams = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE};
    /**
     * Initial value only; onCreate replaces it with the list built for the running SDK level
     * before any permission check reads it.
     */
    private String[] appPermissonsParams = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE};

    /**
     * Used instead of the built list only on SDK 34 and above.
     */
    private String[] appPermissonsParams14 = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.POST_NOTIFICATIONS};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Private preferences file shared by every read and write in this class; missing keys fall
        // back to an empty string, so a user who never logged in has UserID "".
        sharedData = getSharedPreferences("Data", Activity.MODE_PRIVATE);
        globalVariable = ((MyApplication) MainPageActivityV2.this.getApplication());
        globalVariable.UserID = sharedData.getString("userId", "");
        globalVariable.account = sharedData.getString("account", "");

        // This token is only logged and may still be null on first launch; getToken() later polls
        // until a non-null token exists.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        setTitle(getResources().getString(R.string.main_title));
        // initUI must run before onResume, which hides progressbar without a null check; setBtnLy
        // needs every tableRow and btn view already inflated.
        initUI();
        setBtnLy();
        initBtn();

        // The three permissions every SDK level asks for; newer ones are appended only where the
        // platform defines them.
        ArrayList<String> permissonList = new ArrayList<>();
        permissonList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissonList.add(Manifest.permission.CAMERA);
        permissonList.add(Manifest.permission.CALL_PHONE);

        // BLUETOOTH_SCAN exists from API 31 and POST_NOTIFICATIONS from API 33, so asking for them
        // on older systems is skipped.
        if (Build.VERSION.SDK_INT >= 31) {
            permissonList.add(Manifest.permission.BLUETOOTH_SCAN);
        }
        if (Build.VERSION.SDK_INT >= 33) {
            permissonList.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        // toArray fills the exactly sized array, e.g. five entries on SDK 33 and three on SDK 30.
        String[] tmpPermissionsParams = new String[permissonList.size()];
        appPermissonsParams = permissonList.toArray(tmpPermissionsParams);
        // On SDK 34 and above the fixed array takes over; it holds the same five permissions in
        // the same order the list would have built.
        if (Build.VERSION.SDK_INT >= 34) {
            appPermissonsParams = appPermissonsParams14;
        }

        // Either calls start() at once or defers it to the permission callbacks; GetLayoutData
        // below runs in both cases, before permissions are settled.
        checkPermissions();

        //取得配置文件內容
        new GetLayoutData().execute();
    }

    /**
     * Second half of startup, reached from checkPermissions, onPermissionsGranted or
     * onPermissionsDenied once the permission step is resolved.
     */
    public void start(){
        initReceiver();
        // permitAll lets network and disk work on the main thread pass without StrictMode
        // reporting it.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        //檢查是否由GCM開啟
        bundle = getIntent().getExtras();
        // When the activity was opened with extras, they go to checkGCMMsg, which acts only when
        // functionIndex is "999".
        if (bundle != null) {
            checkGCMMsg(bundle.getString("functionIndex"), bundle.getString("tabIndex"), bundle.getString("android"));
        }
        // The version request runs in the background; the comparison and any dialog happen later
        // in onPostExecute on the main thread.
        new VersionChecker().execute(100);
        //平板則加長logo
        if(isPad) {
            initLogo();
        }
        // Must follow initReceiver-free work only in that it needs globalVariable, already set in
        // onCreate.
        getToken();
    }

    /**
     * Polls once a second on the main thread for the Firebase token; each attempt that sees null
     * schedules another, and the first non-null token is stored in globalVariable.regId and sent
     * to the server by UpdateMachineData.
     */
    private void getToken(){
        // Initializes Firebase before the first token read inside the delayed runnable.
        FirebaseApp.initializeApp(this);
        // A Handler made without a looper posts to the calling thread's looper, here the main
        // thread, so the runnable and the recursive retry run there.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                globalVariable.regId = FirebaseInstanceId.getInstance().getToken();
                if(globalVariable.regId == null) {
                    getToken();
                }else{
                    new UpdateMachineData(globalVariable.regId).execute(1000);
                }
            }
        }, 1000);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent start");
        super.onNewIntent(intent);
        //檢查是否由GCM開啟
        setIntent(intent);
        String functionIndex = intent.getExtras().getString("functionIndex");
        Log.d(TAG, "onNewIntent functionIndex is " + functionIndex);
        checkGCMMsg(functionIndex, intent.getExtras().getString("tabIndex"), intent.getExtras().getString("android"));
    }

    /**
     * Only functionIndex "999" shows the message; tabIndex is only logged.
     */
    public void checkGCMMsg(String functionIndex, String tabIndex,  String message){
        Log.d(TAG, "checkGCMMsg functionIndex is " + functionIndex + " tabIndex is " + tabIndex + " message is " + message);
        if("999".equals(functionIndex)){
            showMsg(message);
        }
    }

    /**
     * The dialog is skipped only for an exactly empty string; a null message also passes this
     * check.
     */
    private void showMsg(String message){
        if(!"".equals(message)){
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("訊息通知")
                    .setCancelable(true)
                    .setMessage(message)
                    .setPositiveButton("確定",
                            new DialogInterface.OnClickListener() {
                                // Left empty because an AlertDialog button already closes the
                                // dialog after its listener runs.
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).show();
        }
    }

    /**
     * When every entry of appPermissonsParams is held, startup continues at once; otherwise the
     * answer comes back through onRequestPermissionsResult under APP_PERMISSONS and is handled in
     * onPermissionsGranted or onPermissionsDenied.
     */
    private void checkPermissions(){
        if (EasyPermissions.hasPermissions(this, appPermissonsParams)) {
            Log.d(TAG, "checkPermissions start");
            start();
        } else{
            EasyPermissions.requestPermissions(this, "需要位置、相機、電話等權限", APP_PERMISSONS, appPermissonsParams);
        }
    }

    /**
     * Opens ARListActivity or SafetyActivity at once when the given set is held, otherwise
     * requests it under the same code so onPermissionsGranted can open the screen after a full
     * grant. The parameter shadows the field of the same name, so the app-wide set is not checked
     * here; any other request code with its set held does nothing.
     */
    private void checkPermssion(int requestCode, String[] appPermissonsParams, String permissonsMessage){
        //檢查所有參數中的權限是否都已取得, 有則回應true
        if (EasyPermissions.hasPermissions(this, appPermissonsParams)) {
            if(requestCode == AR_PERMISSONS){
                Intent intent = new Intent(MainPageActivityV2.this, ARListActivity.class);
                startActivity(intent);
            }else if(requestCode == safety_PERMISSONS){
                Intent intent = new Intent(MainPageActivityV2.this, SafetyActivity.class);
                startActivity(intent);
            }
            return;
        } else{
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, permissonsMessage, requestCode, appPermissonsParams);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarding to EasyPermissions is what turns the raw result into the onPermissionsGranted
        // and onPermissionsDenied callbacks below.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "onRequestPermissionsResult:" + requestCode + ":" + permissions.length);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d(TAG, "onPermissionsDenied:" + requestCode + ":" + perms.size());
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AlertDialog.Builder(this)
                    .setTitle("權限提示")
                    .setMessage(getResourceString(R.string.app_name) + "需要位置、相機、電話等權限，點擊確認後在新頁面滑動到最下方，在應用程式權限裡，開啟相關權限")
                    .setNegativeButton("取消", new DialogInterface.OnClickListener(){

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }})
                    .setPositiveButton("確認", new DialogInterface.OnClickListener(){

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A "package:" URI with this app's package name makes the settings
                            // action open this app's own details page.
                            Intent intent = new Intent();
                            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }})
                    .create()
                    .show();
        } else{
            start();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.d(TAG, "onPermissionsGranted:" + requestCode + ":" + perms.size());
        if(requestCode == APP_PERMISSONS && appPermissonsParams.length == perms.size()){
            start();
        } else if(requestCode == AR_PERMISSONS && arPermissonsParams.length == perms.size()){
            Intent intent = new Intent(MainPageActivityV2.this, ARListActivity.class);
            startActivity(intent);
        } else if(requestCode == safety_PERMISSONS && saftyPermissonsParams.length == perms.size()){
            Intent intent = new Intent(MainPageActivityV2.this, SafetyActivity.class);
            startActivity(intent);
        }

    }

    /**
     * Posting to the view delays the resize until the view is attached and laid out; the logo then
     * becomes 340 by 70 dp, converted to pixels for the current screen density.
     */
    public void initLogo(){
        final ImageView welcomTitle = ((ImageView) findViewById(R.id.welcomTitle));
        welcomTitle.post(new Runnable(){
            public void run(){
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) welcomTitle.getLayoutParams();
                layoutParams.width = ImageTool.dip2px(MainPageActivityV2.this, 340);
                layoutParams.height = ImageTool.dip2px(MainPageActivityV2.this, 70);
                welcomTitle.setLayoutParams(layoutParams);
            }
        });
    }

    /**
     * Compares versions by deleting the dots and reading what is left as one integer, e.g. current
     * "1.2.3" gives 123 and server "1.3.0" gives 130, so the update dialog opens. If either parse
     * fails, the later value stays 0 or both stay 0, and no dialog is shown. The isFinishing check
     * keeps the dialog off an activity that is closing.
     */
    public void checkVersion(String version) {
        Log.d(TAG, "checkVersion is " + version);
        if (!isFinishing()) {
            String currentVersion = globalVariable.getVersionName(this);
            String tmpTitle = getResources().getString(R.string.app_name);
            int currentVersion_i = 0;
            int lastVersion_i = 0;
            try {
                currentVersion_i = Integer.parseInt(currentVersion.replace(".", ""));
                lastVersion_i = Integer.parseInt(version.replace(".", ""));
            } catch (NumberFormatException e) {
            }
            if (currentVersion_i < lastVersion_i) {
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(isEnglish ? "Alert" : "最新版本")
                        .setMessage(isEnglish ? tmpTitle + " Please Update" : tmpTitle + "目前有最新版本,建議更新")
                        .setPositiveButton(isEnglish ? "Update" : "更新",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        // Opens this app's store listing; the catch covers devices
                                        // with no activity that handles the market scheme, where
                                        // nothing happens beyond the log line.
                                        intent.setData(Uri.parse("market://details?id=tw.edu.belmelin.act"));
                                        try {
                                            startActivity(intent);
                                        } catch (ActivityNotFoundException e) {
                                            Log.d(TAG, "Exception:" + e.toString());
                                        }
                                    }
                                }).setNegativeButton(isEnglish ? "Cancel" : "取消",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).show();
            }
        }
    }

    @Override
    protected boolean isUseCustomTitleBar(){
        return false;
    }

    /**
     * Builds new filters and receivers on each call and registers both, then sets isNetReg so
     * onDestroy can pair every registration with an unregister.
     */
    public void initReceiver(){
        isNetReg = false;
        this.mFilter = new IntentFilter();
        this.mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        this.mReceiver = new NetworkReceiver();
        configFilter = new IntentFilter();
        // Custom action; ConfigReceiver reloads configData when it arrives.
        configFilter.addAction("systemConfig");
        configReceiver = new ConfigReceiver();
        if(!isNetReg) {
            //Android 14 起註冊時須指定 exported 旗標
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ApiModelHelper.registerReceiverCompat(this, mReceiver, mFilter, Context.RECEIVER_EXPORTED);
                ApiModelHelper.registerReceiverCompat(this, configReceiver, configFilter, Context.RECEIVER_EXPORTED);
            } else {
                this.registerReceiver(mReceiver, mFilter);
                this.registerReceiver(configReceiver, configFilter);
            }
            isNetReg = true;
        }
    }

    /**
     * Sizes rows tableRow1 to tableRow6 and buttons btn1 to btn24 from the screen width; every one
     * of those ids must exist, or findViewById returns null and getLayoutParams throws. Because
     * per is 10, the factor 10/10 cancels and each button is a square of width/column pixels.
     * Example: 1080 by 1920, ratio about 1.78, keeps 4 columns, so 270 by 270; 1200 by 1600, ratio
     * 1.33, uses 5 columns, so 240 by 240.
     */
    public void setBtnLy(){
        int row = 6;

        int column = 4;
        // Turning the width into a Double makes the division floating point, so a ratio like 1.78
        // is not truncated to 1.
        double pdt = display.getHeight()/Double.valueOf("" + display.getWidth());
        double per = 10;
        if(pdt<=1.5){
            column = 5;
            per = 10;
        }
        for(int i=1; i <= row; i++){
            LinearLayout ly = ((LinearLayout) findViewById(getResources().getIdentifier("tableRow" + i, "id", getPackageName())));
            LinearLayout.LayoutParams lyParams = (LinearLayout.LayoutParams) ly.getLayoutParams();
            lyParams.width = display.getWidth();
            lyParams.height = (display.getWidth() / column) * 10 /(int)per;
            ly.setLayoutParams(lyParams);
        }

        for(int i=1; i<= 24; i++){
            Button btn = ((Button) findViewById(getResources().getIdentifier("btn" + i, "id", getPackageName())));
            RelativeLayout.LayoutParams lyParams = (RelativeLayout.LayoutParams) btn.getLayoutParams();
            lyParams.width = display.getWidth()/column;
            lyParams.height = (display.getWidth( ) / column)* 10 /(int)per;
            btn.setLayoutParams(lyParams);
        }
    }

    /**
     * Maps server layout items onto buttons: item 0 goes to btn12, items 1 to 8 go to btn17 to
     * btn24, and the unused buttons in that range are hidden. Example: three items fill btn12,
     * btn17 and btn18 and hide btn19 to btn24.
     */
    public void setNewBtnLy(ArrayList<HashMap<String, String>> layList){
        Log.d(TAG, "layList is " + layList.size());
        LinearLayout tableRow5 = ((LinearLayout) findViewById(R.id.tableRow5));
        LinearLayout tableRow6 = ((LinearLayout) findViewById(R.id.tableRow6));

        // Row 5 is shown when there is more than one item and row 6 when there are more than five,
        // e.g. three items show row 5 and hide row 6.
        tableRow5.setVisibility(layList.size()>1?View.VISIBLE:View.GONE);
        tableRow6.setVisibility(layList.size()>5?View.VISIBLE:View.GONE);

        if(layList.size() >= 1) {
            final HashMap<String, String> map = layList.get(0);
            final Button btn12 = (Button) findViewById(R.id.btn12);
            btn12.setVisibility(View.VISIBLE);
            btn12.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(map.get("link")));
                    startActivity(browserIntent);
                }
            });
            // An English locale takes the image name from "eimgFileName", any other locale from
            // "imgFileName".
            String imgFileName = currentLocale.equals("en") ? map.get("eimgFileName") : map.get("imgFileName");
            //動態載入圖片
            SimpleTarget simpleTarget = new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                    btn12.setBackground(new BitmapDrawable(bitmap));
                }
            };
            Glide.with(this).load(getResources().getString(R.string.URL_IMAGE) + imgFileName).asBitmap().into(simpleTarget);
        }

        for(int i = 1; i < layList.size(); i++){
            final HashMap<String, String> map = layList.get(i);
            // getIdentifier returns 0 for an unknown name and findViewById(0) gives null, so the
            // loop stops at the first missing button and items past btn24 are dropped.
            final Button btn = (Button) findViewById(getResources().getIdentifier("btn" + (i + 16), "id", getPackageName()));
            if(btn == null){
                break;
            }
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(map.get("link")));
                    startActivity(browserIntent);
                }
            });
            //取得圖片網址
            String imgFileName = currentLocale.equals("en") ? map.get("eimgFileName") : map.get("imgFileName");
            //動態載入圖片
            SimpleTarget simpleTarget = new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                    btn.setBackground(new BitmapDrawable(bitmap));
                }
            };
            Glide.with(this).load(getResources().getString(R.string.URL_IMAGE) + imgFileName).asBitmap().into(simpleTarget);
        }

        //XML中9個只載入有在json裡的圖, 沒有的就全部隱藏
        for(int i = layList.size(); i < 9; i++){
            // Starts at the list size, e.g. size 3 hides btn19 onward; the null check ends the
            // loop after btn24.
            Button btn = (Button) findViewById(getResources().getIdentifier("btn" + (i + 16), "id", getPackageName()));
            if(btn == null){
                break;
            }
            btn.setVisibility(View.GONE);
        }
    }

    /**
     * Wires the fixed buttons: btn3 and btn10 go through the permission check first, btn4 goes
     * through login, and the rest open a screen or an external page directly.
     */
    public void initBtn(){
        ((Button) findViewById(R.id.btn1)).setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent().setClass(getApplicationContext(), NewsActivity.class);
                startActivity(i);
            }
        });

        ((Button) findViewById(R.id.btn2)).setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent().setClass(getApplicationContext(), AboutSchoolActivity.class);
                startActivity(i);
            }
        });

        ((Button) findViewById(R.id.btn3)).setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                checkPermssion(AR_PERMISSONS, arPermissonsParams, "需要位置、相機權限");
            }
        });

        ((Button) findViewById(R.id.btn4)).setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(MainPageActivityV2.this, MyKMUActivity.class);
                // isLoginV2 is set by CheckToken on each resume; in debug builds the login step is
                // skipped.
                if(!globalVariable.isLoginV2 && !isDebug){
                    i = new Intent(MainPageActivityV2.this, AuthorizationActivity.class);
                    //AuthorizationActivity登入後須回到該頁
                    i.putExtra("class", MyKMUActivity.class);
                }
                startActivity(i);
            }
        });

        ((Button) findViewById(R.id.btn5)).setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // The spinner stays up until onResume hides it when the user comes back from the
                // web screen.
                progressbar.setVisibility(View.VISIBLE);
                Intent i = new Intent(MainPageActivityV2.this, WebActivity.class);
                i.putExtra("url" , getResourceString(R.string.URL_MSG));;
                i.putExtra("title", getResourceString(R.string.icon_title_sms));
                i.putExtra("fillWidth", "true");
                startActivity(i);
            }
        });

        ((Button) findViewById(R.id.btn6)).setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(MainPageActivityV2.this, WebActivity.class);
                i.putExtra("url" , getResourceString(R.string.URL_LIB));
                i.putExtra("title", getResourceString(R.string.icon_title_lib));
                i.putExtra("fillWidth", "true");
                startActivity(i);
            }
        });

        ((Button) findViewById(R.id.btn9)).setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(MainPageActivityV2.this, TrafficActivityV2.class);
                startActivity(i);
            }
        });

        ((Button) findViewById(R.id.btn11)).setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent().setClass(getApplicationContext(), QuestionnaireActivity.class);
                startActivity(i);
            }
        });

        ((Button) findViewById(R.id.btn7)).setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent().setClass(getApplicationContext(), GalleryListActivity.class);
                startActivity(i);
            }
        });

        ((Button) findViewById(R.id.btn10)).setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                checkPermssion(safety_PERMISSONS, saftyPermissonsParams, "需要位置、電話權限");
            }
        });

        ((Button) findViewById(R.id.btn8)).setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Opens in whatever app handles the view action, usually a browser, rather than
                // inside WebActivity.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wac.campus.example/indexapp.php"));
                    startActivity(browserIntent);
            }
        });

        ((Button) findViewById(R.id.btn13)).setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://seat.campus.example"));
                startActivity(browserIntent);
            }
        });

        ((Button) findViewById(R.id.btn14)).setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(MainPageActivityV2.this, AppInstallActivity.class);
                startActivity(i);
            }
        });

        ((Button) findViewById(R.id.btn15)).setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(MainPageActivityV2.this, CalendarQueryActivity.class);
                startActivity(i);
            }
        });

        ((Button) findViewById(R.id.btn16)).setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(MainPageActivityV2.this, SettingActivity.class);
                startActivity(i);
            }
        });
    }

    private void initUI(){
        progressbar = ((ProgressBar)findViewById(R.id.progressbar));
    }

    //依語系取得字串
    private String getResourceString(int resId){
        // Reads strings through the application context, so the text follows that context's
        // locale.
        Resources res = getApplicationContext().getResources();
        return res.getString(resId);
    }

    @Override
    protected void updateBg(){
        Log.d(TAG, "updateBg start");
        if(sharedData == null){
            sharedData = getSharedPreferences("Data", Activity.MODE_PRIVATE);
        }

        String tmpVersion = sharedData.getString("dataVersion", "1.0.1");
        boolean tmpComplete = sharedData.getBoolean("updateComplete", false);
        //背景圖有更新
        if(!tmpVersion.equals("1.0.1") && tmpComplete){
            View root = findViewById(R.id.root);
            if (root != null && root.getBackground() != null) {
                Bitmap bitmap = ImageTool.getBitmapFromStorage(MainPageActivityV2.this, "main_page_bg.png");
                Log.d(TAG, "updateBg bitmap is " + bitmap);
                if(bitmap != null){
                    root.setBackgroundDrawable(new BitmapDrawable(bitmap));
                }
            }
        }
    }

    /**
     * Returns true only when there is an active network that reports connected and available and a
     * single ping to a fixed host prints output containing "ttl"; every other path, including any
     * exception, ends with false.
     */
    private boolean isConnected(){
        ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conn.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            Log.d(TAG, "網路 不通");
            return false;
        }else{
            if (info.isConnected())
                Log.d(TAG, "info connected");
            else
                Log.d(TAG, "info disconnected");

            if (info.isAvailable()) {
                try {
                    Log.d(TAG, "info is available");
                    //以ping主機確認是否真的連得上
                    ProcessBuilder processBuilder = new ProcessBuilder()
                            .command("/system/bin/ping", "-c 1", "mbms.campus.example");
                    // Merging stderr into stdout means error text is read in the same loop and the
                    // child cannot block on an unread error pipe.
                    Process process = processBuilder.redirectErrorStream(true).start();
                    String strPing = "";
                    try {
                        InputStream in = process.getInputStream();
                        OutputStream out = process.getOutputStream();
                        InputStreamReader inputStreamReader = new InputStreamReader(in, "utf-8");
                        Log.d(TAG, "read instream");
                        int c;
                        // Reads one byte at a time until the ping process closes its output, which
                        // happens when it exits.
                        while ((c = in.read()) != -1)
                            strPing = strPing + (char) c;
                        out.close();
                        in.close();
                        inputStreamReader.close();
                        Log.d(TAG, "strPing ==== " + strPing);
                        // A ping reply line carries a ttl field, so its presence shows at least
                        // one packet came back.
                        if (strPing.indexOf("ttl") >= 0) {
                            Log.d(TAG, "strPing 字串中有 ttl");
                            return true;
                        } else {
                            Log.d(TAG, "Ping 沒回應");
                            return false;
                        }
                    } catch (Exception e) {
                        return false;
                    } finally {
                        // Runs on every exit from the inner try, including both returns above, so
                        // the ping process never outlives this method.
                        process.destroy();
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Exception--> " + e.getMessage());
                }
            } else {
                Log.d(TAG, "網路不可用");
                return false;
            }
        }
        return false;
    }

    /**
     * Runs one ping and returns the round-trip time as text: it takes the second output line, the
     * part after "time=", and strips "ms". Example: "64 bytes from host: icmp_seq=1 ttl=55
     * time=12.3 ms" gives "12.3". Only IOException is caught, so output with no second line or no
     * "time=" field throws out of the method.
     */
    public String ping(String url){
        String str = "";
        try {
            Process process = Runtime.getRuntime().exec("ping -c 1 "+url);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            int i;
            char[] buffer = new char[4096];
            StringBuffer output = new StringBuffer();
            while ((i = reader.read(buffer)) > 0)
                output.append(buffer, 0, i);
            reader.close();

            str = output.toString();
            str = str.split("\n")[1];
            String[] arrayOfString = str.split("time=");
            Log.d(TAG, "Ping: "+ arrayOfString[1]);
            str = arrayOfString[1];

        } catch (IOException e) {
            e.printStackTrace();
        }
        str = str.replaceAll("ms", "").trim();
        return str;
    }

    /**
     * Treats id as a string resource name, resolves it to a URL through SystemInfoTool, fetches it
     * with GET and caches the body in preferences under that same id. Called from
     * RenewBeaconData's background thread, so the synchronous commit does not block the UI.
     */
    private void readServerData(String id) {
        String result = "";

        try {
            String url = SystemInfoTool.getStringFromResources(id, getResources());
            HashMap<String, String> map = new HashMap<>();
            // 呼叫 WebService
            result = serverResource.getWebServiceDataUsingGet(url, map);
        } catch (Exception e) {
            Log.d(TAG, "RenewBeaconData error is " + Log.getStackTraceString(e));
            result = "";
        }
        // A failed request, a null or empty body, or an empty id leaves the previously cached
        // value in place.
        if(!((result != null) && !result.isEmpty()) || id.isEmpty()){
            return;
        }
        // 將webservice回傳的資料存到SharedPreferences
        SharedPreferences.Editor editor = sharedData.edit();
        editor.putString(id, result);
        editor.commit();
    }

    /**
     * Parses a cached body shaped like {"items":[{...},...]} into one map per non-null item, with
     * every value read by getString and trimmed, so numbers become text. A missing key or a value
     * of zero or one character gives an empty list; malformed JSON gives the items parsed before
     * the failure.
     */
    public ArrayList<HashMap<String, String>> readSharedPreferencesData(String key) {
        String data = sharedData.getString(key, "");

        JSONObject jObj = null;
        JSONArray jAry = null;
        ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
        try {
            if (data.length() > 1) {
                jObj = new JSONObject(data);
                jAry = jObj.getJSONArray("items");

                for (int i = 0; i < jAry.length(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    if (!jAry.isNull(i)) {
                        JSONObject jobj = jAry.getJSONObject(i);
                        Iterator<String> keys = jobj.keys();
                        while (keys.hasNext()) {
                            String tmpKey = (String) keys.next();
                            String value = jobj.getString(tmpKey).trim();
                            map.put(tmpKey, value);
                        }
                        result.add(map);
                    }
                }
            }
        } catch (Exception e) {
            // The preference key is used as the log tag here.
            Log.d(key, "readSharedPreferencesData Error:" + e.toString());
        }
        return result;
    }

    @Override
    protected int getLayoutId() {
        // Only an exact "en" locale selects the English layout; every other locale uses the
        // default one.
        if(currentLocale.equals("en")) {
            return R.layout.main_page_phone_en;
        } else {
            return R.layout.main_page_phone_v1;
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy Start");
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so the
        // flag keeps onDestroy from doing that when start() never ran.
        if(isNetReg) {
            this.unregisterReceiver(this.mReceiver);
            this.unregisterReceiver(this.configReceiver);
            isNetReg = false;
        }
        sharedData.edit().commit();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        // Hides the spinner btn5 shows before leaving for the web screen.
        progressbar.setVisibility(View.GONE);
        super.onResume();

        //取得beacon資料
        new RenewBeaconData().execute();

        globalVariable.token = sharedData.getString("token", "");
        // With no saved token the user counts as logged out without asking the server.
        if(!"".equals(globalVariable.token)){
            new CheckToken().execute();
        } else {
            globalVariable.isLoginV2 = false;
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    //檢查更新
    private class VersionChecker extends AsyncTask<Integer, Integer, String> {
        private String url;
        private String newVersion;

        protected void onPreExecute() {
            super.onPreExecute();
            // The URL is read in onPreExecute on the main thread before doInBackground starts.
            url = getResources().getString(R.string.URL_VERSION);
        }

        protected String doInBackground(Integer... position) {
            try {
                //取得WebService結果
                HashMap<String, String> sendMap = new HashMap<>();
                String jsonStr = serverResource.getWebServiceDataUsingGet(url, sendMap);

                JSONObject jObj;
                jObj = new JSONObject(jsonStr);
                if("false".equals(jObj.getString("result"))){
                }else{
                    newVersion = jObj.getString("items");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "更新完成";
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (newVersion != null) {
                checkVersion(newVersion);
            }
        }
    }

    //取得配置文件內容
    private class GetLayoutData extends AsyncTask<String, Integer, String> {
        private String url = getResources().getString(R.string.URL_LAYOUT_DATA);;
        private ArrayList<HashMap<String, String>> resultList;
        String resultString = "";  //回傳值
        String result = "";  //執行成功or失敗
        String returnCode = "";

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();

            //取出本機快取的配置資料
            resultList = readSharedPreferencesData("URL_LAYOUT_DATA");
        }

        @Override
        protected String doInBackground(String... position) {
            try {
                //取得WebService結果
                HashMap<String, String> sendMap = new HashMap<String, String>();
                resultString = serverResource.getWebServiceDataUsingGet(url, sendMap);

                //若網路有取得資料再轉換
                if(resultString.length() > 1){
                    // The cached list is discarded before parsing, so a parse failure after this
                    // point leaves only the items parsed so far.
                    resultList = new ArrayList<HashMap<String, String>>();
                    JSONObject jObj;
                    JSONArray jAry;
                    jObj = new JSONObject(resultString);
                    jAry = jObj.getJSONArray("items");

                    for (int i = 0; i < jAry.length(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        if (!jAry.isNull(i)) {
                            JSONObject jobj = jAry.getJSONObject(i);
                            Iterator<String> keys = jobj.keys();
                            while (keys.hasNext()) {
                                String key = (String) keys.next();
                                String value = jobj.getString(key).trim();
                                map.put(key, value);
                            }
                            resultList.add(map);
                        }
                    }
                }

                JSONObject jObj2 = new JSONObject(resultString);
                returnCode = jObj2.getString("result");
                result = "true";
            } catch (Exception e) {
                result = "false";
                Log.d(TAG, "GetLayoutData Exception:" + Log.getStackTraceString(e));
            }

            return "更新完成";
        }
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            //寫入SharedPreferences做為暫存資料
            if(resultString != null && !resultString.isEmpty()){
                SharedPreferences.Editor editor = sharedData.edit();
                editor.putString("URL_LAYOUT_DATA", resultString);
                editor.commit();
            }

            if(resultList != null && resultList.size() != 0) {
                setNewBtnLy(resultList);
            }
        }
    }

    //檢查token是否有效
    private class CheckToken extends AsyncTask<String, Integer, String> {
        private String url = getResources().getString(R.string.URL_OUTH_CHECKTOKEN);
        String resultString = "";  //回傳值
        String result = "";  //執行成功or失敗
        String returnCode = "";

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... position) {
            try {
                //取得WebService結果
                HashMap<String, String> sendMap = new HashMap<String, String>();
                resultString = serverResource.getWebServiceDataUsingPost(url, sendMap);

                JSONObject jObj2 = new JSONObject(resultString);
                returnCode = jObj2.getString("result");
                result = "true";
            } catch (Exception e) {
                result = "false";
                Log.d(TAG, "Exception:"+ e.toString());
            }

            return "更新完成";
        }
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if(returnCode.equals("true")){
                Log.d(TAG, "token有效");
                globalVariable.isLoginV2 = true;
            }else{
                Log.d(TAG, "token無效");
                globalVariable.isLoginV2 = false;
                globalVariable.token = "";
                SharedPreferences.Editor editor = sharedData.edit();
                editor.remove("token");
                editor.commit();
            }
        }
    }

    /**
     * Stores ConfigData.getInstance(context) in the activity's configData field when the
     * "systemConfig" action arrives.
     */
    public class ConfigReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("systemConfig".equals(intent.getAction())) {
                configData = ConfigData.getInstance(context);
            }
        }
    }

    /**
     * Sends the Firebase token, the device model and serial, and the saved user id when it is not
     * empty, as URL-encoded query parameters on a GET; the response is only checked, not acted on,
     * and errors are just logged.
     */
    private class UpdateMachineData extends AsyncTask<Integer, Integer, String> {
        private String regId;

        public UpdateMachineData(String t){
            this.regId = t;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... position) {
            String result = "";
            try {
                String url = getResources().getString(R.string.URL_UPDATEMACHINE);
                MyApplication myApp = (MyApplication) MainPageActivityV2.this.getApplication();
                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
                nameValuePair.add(new BasicNameValuePair("os", "android"));
                nameValuePair.add(new BasicNameValuePair("t", regId));
                nameValuePair.add(new BasicNameValuePair("device", android.os.Build.MODEL + ""));
                nameValuePair.add(new BasicNameValuePair("deviceid", android.os.Build.SERIAL));
                if (!"".equals(myApp.UserID))
                    nameValuePair.add(new BasicNameValuePair("u", myApp.UserID));

                Log.d(TAG, "UpdateMachineData start regId is " + regId);
                if (nameValuePair.size() != 0) {
                    // URLEncodedUtils joins the pairs as key=value with "&" and percent-encodes
                    // them in UTF-8, e.g. a model name with a space is sent as "+".
                    url = url + "?" + URLEncodedUtils.format(nameValuePair, "utf-8");
                }
                HashMap<String, String> map = new HashMap<String, String>();
                result = ServerResource.getInstance(getApplicationContext()).getWebServiceDataUsingGet(url, map);

                if (result.contains("\"result\":\"1\"")) {
                }
            } catch (Exception e) {
                Log.d(TAG, "UpdateMachineData error is " + Log.getStackTraceString(e));
            }
            return "更新完成";
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    //重新下載beacon資料並重建ConfigData
    private class RenewBeaconData extends AsyncTask<Integer, Integer, String> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... position) {
            readServerData("URL_BEACON_INFO");
            return "更新完成";
        }
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            ConfigData.deleteInstance();
            ConfigData configData = ConfigData.getInstance(MainPageActivityV2.this);
        }
    }

    /**
     * Bound to the main thread's looper because the activity is built there. Every message
     * dismisses progressDialog before the switch; the 3000 case then shows a connection-error
     * dialog whose two buttons only close it, and CLOSE_TIMER only logs.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            progressDialog.dismiss();
            switch (msg.what) {
                case 1013:
                    progressDialog.dismiss();
                    break;
                case CLOSE_TIMER:
                    Log.d(TAG, "CLOSE_TIMER");
                    break;
                case 3000:
                    new AlertDialog.Builder(MainPageActivityV2.this).setTitle("目前連線錯誤").setMessage("選擇重新連線或取消連線").setPositiveButton("重新連線",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
