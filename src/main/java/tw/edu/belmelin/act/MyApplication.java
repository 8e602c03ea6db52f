/*
 * Holds process-wide login and session state as public fields on the Application object, which
 * activities reach by casting getApplication(), as MyScheduledClassActivity does to read UserID
 * and UserPassWord. At startup onCreate restores the user id, type, name, token and actSeq from
 * the "Data" shared preferences, so these survive a process restart while the other fields start
 * at their declared defaults. The two version helpers query the package manager for this app's own
 * package.
 */
package tw.edu.belmelin.act;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 建立一些全域變數，主要是紀錄登入的使用者資訊UserID、UserPassWord，和userType
 */
public class MyApplication extends MultiDexApplication {

    private static final String TAG = MyApplication.class.getSimpleName();

    public String UserID = "";
    public String actSeq = "";
    public boolean isLoginV2 = false;
    public String UserPassWord = "";
    public String userCtid = "";
    public String clsID = "";
    public String depName = "";
    public String userName = "";
    public String token = "";
    public String userEmail = "";
    public String depNo = "";
    public String clsName = "";
    public String type = "";
    public String regId = "";
    public String userType = "";
    public String sid = "";
    public String account = "";
    public String AccountPassWord = "";
    public boolean isSeatLogin = false;

    public HashMap<String, String> userInfo;
    public HashMap<String, String> systemInfo;

    public boolean isEnableGCM = true;
    public boolean updateStatus = true;
    public ArrayList<HashMap<String, String>> detailList;
    public String dataVersion = "1.0.0";

    /**
     * application 啟動
     */
    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate Start");
        super.onCreate();
        // Mode 0 is private mode. Missing keys fall back to an empty string, so on a first launch
        // every restored field is empty rather than null.
        SharedPreferences sharedPreferences = getSharedPreferences("Data", 0);
        UserID = sharedPreferences.getString("userId", "");
        userType = sharedPreferences.getString("userType", "");
        userName = sharedPreferences.getString("userName", "");
        token = sharedPreferences.getString("token", "");
        actSeq = sharedPreferences.getString("actSeq", "");
    }

    /**
     * Returns the integer versionCode as text, e.g. 12 becomes "12". If the package info cannot be
     * found, the exception is printed and an empty string is returned.
     */
    public String getVersionCode(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        String currentVersionCode = "";
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            currentVersionCode = packageInfo.versionCode + "";
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return currentVersionCode;
    }

    /**
     * Does the same lookup as getVersionCode but returns versionName directly, falling back to an
     * empty string when the package is not found.
     */
    public String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        String currentVersionName = "";
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            currentVersionName = packageInfo.versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return currentVersionName;
    }

}
