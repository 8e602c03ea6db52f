/*
 * Runs a login and logout screen for the main account. A button click checks the network, then
 * either posts the logout request through LogOut or starts ReadDataFromServer, which sends the
 * encrypted credentials from a background thread. The background thread hands results to the UI
 * thread through handler message 1015, and updateData applies them there. On success, the user's
 * details go into the shared MyApplication object and the "Data" preferences. After one second the
 * activity finishes, first reopening the page named in its launch extras if there is one. A
 * successful logout clears the token both in memory and in preferences.
 */
package tw.edu.belmelin.act;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import tw.edu.belmelin.tool.EncodeTool;

/**
 * The members isEnglish, progressDialog, mainHandler, serverResource, isNetworkAlive and
 * getStringById are not declared here, so they come from BasicActivity.
 */
public class AuthorizationActivity extends BasicActivity
{
    //  variable
    private static final String TAG = AuthorizationActivity.class.getSimpleName();
    /**
     * edit1 holds the account and edit2 holds the password, as their hints show.
     */
    private EditText edit1, edit2;
    private Button btn;
    private MyApplication globalVariable;
    private TextView title;
    /**
     * Holds the launch Intent's extras, which are null when the page was started without any;
     * updateData reads "class", "title" and "dataMap" from it to decide where to go after login.
     */
    private Bundle bundle;
    /**
     * userId and password are captured on the click and read on the background thread; resultCode
     * comes from the response's "result" field, and resultString keeps the whole response body for
     * updateData to parse.
     */
    private String url, userId, password, resultCode, resultString;

    private SharedPreferences sharedData;

    @Override
    protected int getLayoutId()
    {
        return R.layout.auth_page;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreate Start");

        super.onCreate(savedInstanceState);

        // extras of the calling page, used to return there after login
        bundle = getIntent().getExtras();

        setTitle(isEnglish ? "Account" : "帳號");
        // declare variable
        url = getResources().getString(R.string.URL_VERIFY);
        globalVariable = (MyApplication) getApplication();
        sharedData = getSharedPreferences("Data", Context.MODE_PRIVATE);

        // get Element
        title = (TextView) findViewById(R.id.title);
        edit1 = (EditText) findViewById(R.id.edit1);
        edit2 = (EditText) findViewById(R.id.edit2);

        edit1.setHint(isEnglish ? "Please enter Account" : "請輸入帳號");
        edit2.setHint(isEnglish ? "Please enter Password" : "請輸入密碼");

        // globalVariable.UserID must not be null here, because equals is called on it.
        edit1.setText((globalVariable.UserID.equals("")) ? "" : globalVariable.UserID);
        // The stored password is restored only while the global login flag is set.
        edit2.setText((globalVariable.isLoginV2) ? globalVariable.UserPassWord : "");
        edit2.setTransformationMethod(PasswordTransformationMethod.getInstance());
        Log.d(TAG, "globalVariable.isLoginV2 is " + globalVariable.isLoginV2);

        btn = (Button) findViewById(R.id.btn);

        // In the logged-in state the button logs out, both fields are locked, the password field
        // is removed from the layout and the title shows the stored name and user type.
        if (globalVariable.isLoginV2)
        {
            btn.setText(isEnglish ? "Logout" : "登出");
            edit1.setEnabled(false);
            edit2.setEnabled(false);
            edit2.setVisibility(View.GONE);
            title.setText("姓名:" + globalVariable.userName + " 身份別:" + globalVariable.userType);
            // The English text replaces the Chinese title that was just set.
            if (isEnglish)
            {
                title.setText("Name:" + globalVariable.userName + " Type:" + globalVariable.userType);
            }
        }
        else
        {
            title.setText("");
            btn.setText(isEnglish ? "Login" : "登入");
        }

        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Both login and logout need the network; when it is down, message 2000 goes to
                // the inherited mainHandler and nothing else happens.
                if (!isNetworkAlive())
                {
                    mainHandler.sendEmptyMessage(2000);
                    return;
                }

                if (globalVariable.isLoginV2)
                {
                    // 已登入, 執行登出
                    new LogOut().execute();
                }
                else
                {
                    // 還沒登入, 執行登入
                    if (edit1.getText().toString().length() == 0 || edit2.getText().toString().length() == 0)
                    {
                        Toast aToast = Toast.makeText(AuthorizationActivity.this, isEnglish ? "your userName or password " +
                                "can't empty" : "帳號或密碼不能空白", Toast.LENGTH_LONG);
                        aToast.setGravity(Gravity.CENTER, 0, 0);
                        aToast.show();
                    }
                    else
                    {

                        // The account is trimmed but the password is sent exactly as typed; the
                        // empty check above uses the untrimmed lengths.
                        userId = edit1.getText().toString().trim();
                        password = edit2.getText().toString();
                        // The progress dialog is dismissed by handler, which dismisses it on every
                        // message it receives.
                        progressDialog.show();

                        new ReadDataFromServer().execute(1000);
                        // The fields stay locked until updateData either unlocks them after a
                        // failure or finishes the activity after a success.
                        edit1.setEnabled(false);
                        edit2.setEnabled(false);
                    }
                }
            }
        });
        Log.d(TAG, "onCreate End");
    }


    /**
     * Called only from LogOut.onPostExecute when the server answered "true". It clears the login
     * flag and token in memory and removes only the "token" preference, so UserID and the other
     * saved fields remain and the account field keeps its text.
     */
    private void doLogOutAction()
    {
        globalVariable.isLoginV2 = false;
        globalVariable.token = "";
        title.setText("");
        btn.setText(isEnglish ? "Login" : "登入");

        Toast aToast = Toast.makeText(AuthorizationActivity.this, isEnglish ? "Logout Successful" : "已登出",
                Toast.LENGTH_LONG);
        aToast.setGravity(Gravity.CENTER, 0, 0);
        aToast.show();

        edit2.setText("");

        SharedPreferences.Editor editor = sharedData.edit();
        editor.remove("token");
        // commit writes synchronously, so the token is gone from storage before the fields are
        // unlocked.
        editor.commit();

        edit1.setEnabled(true);
        edit2.setEnabled(true);
        edit2.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on the background thread and returns the raw response body. It sets resultCode as a
     * side effect, and when the network is down it returns "" without touching resultCode.
     */
    private String readServerDataList()
    {
        if (!isNetworkAlive())
        {
            mainHandler.sendEmptyMessage(2000);
            return "";
        }

        String resultData = "", encryptTemp;
        try
        {
            HashMap<String, String> params = new HashMap<String, String>();
            Log.d(TAG, "globalVariable.regId is " + globalVariable.regId);
            // The push id is sent under "t" together with "os" only when it is non-null and
            // non-empty.
            if (globalVariable.regId != null && !globalVariable.regId.equals(""))
            {
                params.put("os", "android");
                params.put("t", globalVariable.regId);
            }

            params.put("device", Build.MODEL+"");
            params.put("deviceid",Build.SERIAL);
            // Account and password are each passed through EncodeTool.encrypt before being added
            // as "id" and "pw"; "lang" is "1" for English and "0" otherwise.
            encryptTemp = EncodeTool.encrypt(userId);
            params.put("id", encryptTemp);
            encryptTemp = EncodeTool.encrypt(password);
            params.put("pw", encryptTemp);
            params.put("lang", isEnglish ? "1" : "0");
            resultData = serverResource.getWebServiceDataUsingPost(url, params);
            // A body that is not JSON, or that has no "result", throws into the catch block, which
            // still returns whatever body was received.
            JSONObject json = new JSONObject(resultData);
            resultCode = json.getString("result");

            return resultData;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Message 3000 goes to this class's handler, which shows the retry dialog.
            handler.sendEmptyMessage(3000);
            return resultData;
        }
    }

    /**
     * Runs on the UI thread after message 1015. Any resultCode other than the exact string "true",
     * including null, takes the failure branch.
     */
    private void updateData()
    {
        if ("true".equals(resultCode))
        {
            // 登入成功把全域處理
            btn.setText(isEnglish ? "Logout" : "登出");
            globalVariable.isLoginV2 = true;
            globalVariable.UserID = userId;
            globalVariable.UserPassWord = password;

            try
            {
                // Each line parses resultString again. userType, userName and token use getString,
                // which throws when the key is missing, while actSeq uses optString, which gives
                // "" instead. For example, if userName is absent, userType is updated but
                // userName, token and actSeq keep their earlier values.
                globalVariable.userType = (new JSONObject(resultString)).getJSONObject("items").getString("userType");
                globalVariable.userName = (new JSONObject(resultString)).getJSONObject("items").getString("userName");
                globalVariable.token = (new JSONObject(resultString)).getJSONObject("items").getString("token");
                globalVariable.actSeq = (new JSONObject(resultString)).getJSONObject("items").optString("actSeq");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            SharedPreferences.Editor editor = sharedData.edit();
            // actSeq is saved only for this one user type; the remaining four fields are saved for
            // every successful login.
            if ("活動專區".equals(globalVariable.userType))
            {
                editor.putString("actSeq", globalVariable.actSeq);
            }

            editor.putString("userType", globalVariable.userType);
            editor.putString("userName", globalVariable.userName);
            editor.putString("token", globalVariable.token);
            editor.putString("userId", globalVariable.UserID);
            editor.commit();

            Toast aToast = Toast.makeText(AuthorizationActivity.this,
                    isEnglish ? "Login Successful" : "已登入", Toast.LENGTH_LONG);
            aToast.setGravity(Gravity.CENTER, 0, 0);
            aToast.show();

            title.setText("姓名:" + globalVariable.userName + " " + "身份別:" + globalVariable.userType);
            if (isEnglish)
            {
                title.setText("Name:" + globalVariable.userName + " " + "Type:" + globalVariable.userType);
            }

            if (bundle != null)
            {
                // After 1000 ms the page stored in the extras is reopened with its title and, when
                // present, its dataMap. This activity is then finished, so Back does not return to
                // the login screen.
                new Handler().postDelayed(new Runnable()
                {
                    public void run()
                    {
                        Class<?> startClass = (Class<?>) bundle.getSerializable("class");

                        // When the extras carry no "class", the activity simply finishes.
                        if (startClass != null)
                        {
                            // 開啟上一頁 class
                            Intent intent = new Intent(AuthorizationActivity.this, startClass);

                            // 攜帶 Title
                            intent.putExtra("title", bundle.getString("title"));
                            if (bundle.getSerializable("dataMap") != null)
                            {
                                intent.putExtra("dataMap", (Serializable) bundle.getSerializable("dataMap"));
                            }

                            // 開啟 Page
                            startActivity(intent);
                        }

                        finish();
                    }
                }, 1000);
            }
            else
            {
                new Handler().postDelayed(new Runnable()
                {
                    public void run()
                    {
                        finish();
                    }
                }, 1000);
            }
        }
        else
        {
            // 登入失敗, 重設畫面
            Toast aToast = Toast.makeText(AuthorizationActivity.this,
                    isEnglish ? "Login error" : "帳號或密碼有誤,無法登入", Toast.LENGTH_LONG);
            aToast.setGravity(Gravity.CENTER, 0, 0);
            aToast.show();
            // The fields are unlocked so the user can edit them and try again.
            edit1.setEnabled(true);
            edit2.setEnabled(true);
        }
    }

    /**
     * The Handler is built while the activity is constructed on the main thread, so handleMessage
     * runs on the UI thread and may touch views.
     */
    private Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            progressDialog.dismiss();

            switch (msg.what)
            {
                case 1015:
                    updateData();
                    break;

                case 3000:
                    progressDialog.dismiss();
                    // Retry runs the login request again with the userId and password captured
                    // earlier; Cancel only closes the dialog.
                    new AlertDialog.Builder(AuthorizationActivity.this).setTitle(
                            getStringById(R.string.net_error_title)).setMessage(
                            getStringById(R.string.net_error_message)).setPositiveButton(
                            getStringById(R.string.net_error_retry), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    progressDialog.show();
                                    new ReadDataFromServer().execute(1000);
                                }
                            }).setNegativeButton(getStringById(R.string.net_error_cancel),
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                }
                            }).show();
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * doInBackground assigns resultString before it posts 1015, so updateData sees the new body.
     */
    private class ReadDataFromServer extends AsyncTask<Integer, Integer, String>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... urls)
        {
            resultString = readServerDataList();
            handler.sendEmptyMessage(1015);

            return "更新完成";
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
        }
    }

    /**
     * Posts an empty parameter map to the logout URL. Its url and resultString fields shadow the
     * activity fields of the same names.
     */
    private class LogOut extends AsyncTask<String, Integer, String>
    {
        /**
         * Initialized when the task is constructed, on the thread that calls new LogOut().
         */
        private String url = getResources().getString(R.string.URL_OUTH_LOGOUT);
        private String result = "";
        private String resultString = "";
        private String returnCode = "";

        // 執行前
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog.show();

        }

        @Override
        protected String doInBackground(String... params)
        {
            try
            {
                HashMap<String, String> dataParams = new HashMap<String, String>();
                resultString = serverResource.getWebServiceDataUsingPost(url, dataParams);

                JSONObject json = new JSONObject(resultString);

                returnCode = json.getString("result");
                result = "true";
            }
            catch (Exception e)
            {
                result = "false";
                Log.d(TAG, "Exception:" + e.toString());
            }
            return "更新完成";
        }


        // 執行後
        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);

            progressDialog.dismiss();
            // returnCode stays "" when the request or the parse fails, so any failure shows the
            // "Logout Fail" toast.
            if (returnCode.equals("true"))
            {
                doLogOutAction();
            }
            else
            {
                Toast aToast = Toast
                        .makeText(AuthorizationActivity.this,
                                isEnglish ? "Logout Fail" : "登出失敗", Toast.LENGTH_LONG);
                aToast.setGravity(Gravity.CENTER, 0, 0);
                aToast.show();
            }
        }

    }
}
