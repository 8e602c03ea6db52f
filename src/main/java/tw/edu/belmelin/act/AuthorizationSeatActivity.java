/*
 * Runs a login screen for the seat booking service. It uses two web calls: a fixed device login
 * that returns a session id, then a user login sent with that id. ReadDataFromServer does the
 * calls in the background and posts 1015 to handler, and updateData then checks the first result's
 * rescode. On success, the user's fields are copied into MyApplication.userInfo, the account is
 * saved, and SeatBookingView1Activity opens after one second. Logout here only resets the local
 * flag and the form. Tapping the title opens WebActivity on a password setup page.
 */
package tw.edu.belmelin.act;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthorizationSeatActivity extends BasicActivity
{	
	// variable
    private static final String TAG = AuthorizationSeatActivity.class.getSimpleName();
	private EditText edit1, edit2;
	private Button btn;
	private MyApplication globalVariable;
	/**
	 * Assigned on the background thread and read by updateData on the UI thread after message
	 * 1015.
	 */
	private ArrayList<HashMap<String, String>> serverDataList;
    /**
     * url is loaded from resources in onCreate, but readServerDataList overwrites it on every
     * attempt.
     */
    private String url, account, password;
    private TextView title;
    private SharedPreferences sharedData;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	Log.d(TAG, "onCreate Start");

		super.onCreate(savedInstanceState);

        // English text is chosen only when currentLocale equals "en".
        setTitle(currentLocale.equals("en") ? "Account" : "帳號");

        // ****************************************************************************************
        // declare variable
        // ****************************************************************************************
        url = getResources().getString(R.string.URL_VERIFY);
        globalVariable = (MyApplication) getApplication();
        sharedData = getSharedPreferences("Data", Context.MODE_PRIVATE);

        // ****************************************************************************************
        // get Element
        // ****************************************************************************************
        title = (TextView) findViewById(R.id.title);
        edit1 = (EditText) findViewById(R.id.edit1);
        edit2 = (EditText) findViewById(R.id.edit2);

        edit1.setHint(currentLocale.equals("en") ? "Campus E-learning Account" : "請輸入帳號(學號或職號)");
        edit2.setHint(currentLocale.equals("en") ? "Campus E-learning Password" : "請輸入密碼(校園數位學習系統密碼)");

        // globalVariable.account must be non-null because equals is called on it.
        edit1.setText((globalVariable.account.equals("")) ? "" : globalVariable.account);
        edit2.setText((globalVariable.isSeatLogin) ? globalVariable.AccountPassWord : "");
        edit2.setTransformationMethod(PasswordTransformationMethod.getInstance());
        Log.d(TAG, "globalVariable.isLogin is " + globalVariable.isSeatLogin);
        btn = (Button) findViewById(R.id.btn);

        if (globalVariable.isSeatLogin)
        {
            btn.setText(currentLocale.equals("en") ? "Logout" : "登出");
            edit1.setEnabled(false);
            edit2.setEnabled(false);
        }
        else
        {
            btn.setText(currentLocale.equals("en") ? "Login" : "登入");
        }

        // ****************************************************************************************
        // button function
        // ****************************************************************************************
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!isNetworkAlive())
				{
					mainHandler.sendEmptyMessage(2000);
					return;
				}
				
				// Logout makes no server call: globalVariable.account, sid and userInfo keep their
				// values, and only the flag, title, button and password field are reset.
				if (globalVariable.isSeatLogin)
				{
					// 已登入, 執行登出
					globalVariable.isSeatLogin = false;
					btn.setText(currentLocale.equals("en") ? "Login" : "登入");
					
					title.setText("");
					
					Toast aToast = Toast.makeText(AuthorizationSeatActivity.this, currentLocale.equals("en") ? "Logout Successful" : "已登出", Toast.LENGTH_LONG);
					aToast.setGravity(Gravity.CENTER, 0, 0);
					aToast.show(); 
					
					edit2.setText("");
					edit1.setEnabled(true);
					edit2.setEnabled(true);
				}
                else
                {
                    // 還沒登入, 執行登入
                    if (edit1.getText().toString().length() == 0 || edit2.getText().toString().length() == 0)
                    {
                        Toast aToast = Toast.makeText(AuthorizationSeatActivity.this, currentLocale.equals("en") ? "Your userName or password can't empty" : "帳號或密碼不能空白", Toast
                                .LENGTH_LONG);
                        aToast.setGravity(Gravity.CENTER, 0, 0);
                        aToast.show();
                    }
                    else
                    {

                        // The account is sent as typed, without trimming.
                        account = edit1.getText().toString();
                        password = edit2.getText().toString();
                        progressDialog.show();

                        new ReadDataFromServer().execute(1000);
                        edit1.setEnabled(false);
                        edit2.setEnabled(false);
                    }
                }
            }
		});

        // Tapping the title opens WebActivity on a fixed page, passing "fillWidth" as the string
        // "true".
        title
            .setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(AuthorizationSeatActivity.this, WebActivity.class);
                    intent.putExtra("url", "https://accounts.example/cgi-bin/elearnpw.cgi");
                    intent.putExtra("title", (String) (currentLocale.equals("en") ? "Create Account & Password" : "設定校園數位學習系統密碼"));
                    intent.putExtra("fillWidth", (String) ("true"));
                    startActivity(intent);
                }
            });
		Log.d(TAG, "onCreate End");
    }

	/**
	 * Parses jsonStr as a JSON array and copies every key of its first object into a map with
	 * trimmed string values; for example [{"k":" v "}] gives {k=v}. Any exception, such as an
	 * empty array or input that is not JSON, is logged and the map built so far is returned, which
	 * may be empty.
	 */
	private HashMap<String, String> setuserInfo(String jsonStr)
	{
		HashMap<String, String> userInfo = new HashMap<String, String>();
		JSONArray jsonArray;
		JSONObject jsonObj;
		try
		{
			jsonArray = new JSONArray(jsonStr);
			jsonObj = jsonArray.getJSONObject(0);
			
			Iterator<?> iterator = jsonObj.keys();
			String key = null;
			String value = null;
			while(iterator.hasNext())
			{
				key = (String) iterator.next();
				value = jsonObj.getString(key);
				userInfo.put(key, value.trim());
			}
		}
		catch (Exception e)
		{
			Log.d(TAG,"setuserInfo erro is " + e.toString());
		}
		
		return userInfo;
	}
    
    /**
     * Runs on the background thread. It returns the list from the second call, or an empty list
     * when the network is down or any step fails; an empty list makes updateData report a login
     * error.
     */
    private ArrayList<HashMap<String, String>> readServerDataList()
	{
		if (!isNetworkAlive())
		{
			mainHandler.sendEmptyMessage(2000);
			return new ArrayList<HashMap<String,String>>();
		}

        String sid;
		JSONArray jsonArray;
		JSONObject jsonObj;
		ArrayList<HashMap<String, String>> tempServerData = new ArrayList<HashMap<String, String>>();
		
		try
		{
            Log.d(TAG, "account is " + account);

            // step 1
            HashMap<String, String> params = new HashMap<String, String>();
            url = "https://booking.example/booking/APPAPI/DeviceAuth.aspx?account=DEVICE_ACCOUNT_PLACEHOLDER&password=DEVICE_PASSWORD_PLACEHOLDER&restype=json";
            tempServerData = serverResource.readSeatWSData(url, params);
            // The first entry's "resdata" must be a JSON array string whose first object has
            // "sid"; an empty list makes get(0) throw, which ends in the catch block.
            jsonArray = new JSONArray(tempServerData.get(0).get("resdata"));
            jsonObj = jsonArray.getJSONObject(0);
            sid = jsonObj.getString("sid");
            // The session id is also kept in globalVariable.sid for other code to read.
            globalVariable.sid = sid;
            Log.d(TAG, "sid is " + sid);

            // step 2
            url = "https://booking.example/booking/APPAPI/UserAuth.aspx";
            params = new HashMap<String, String>();
            params.put("sid", sid);
            params.put("account", account);
            params.put("password", password);
            params.put("restype", "json");

            return serverResource.readSeatWSData(url, params);
        }
		catch (Exception e)
		{
			// Message 3000 makes handler show the retry dialog; the empty list returned here then
			// fails the size check in updateData.
			handler.sendEmptyMessage(3000);
			return new ArrayList<HashMap<String, String>>();
		}
	}
	
	private void updateData()
	{
		// Success needs a non-empty list whose first entry has rescode "1"; for example rescode
		// "0" takes the else branch.
		if (serverDataList.size() > 0 && "1".equals(serverDataList.get(0).get("rescode")))
		{
			btn.setText(currentLocale.equals("en") ? "Logout" : "登出");
			globalVariable.isSeatLogin = true;
			globalVariable.account = account;
			globalVariable.AccountPassWord = password;
            Log.d(TAG, "account is " + globalVariable.account);
            // The user fields come from the same first entry's "resdata".
            globalVariable.userInfo = setuserInfo(serverDataList.get(0).get("resdata"));
            Log.d(TAG, "globalVariable.userInfo is " + globalVariable.userInfo.toString());

            SharedPreferences.Editor editor = sharedData.edit();
			// Only the account is persisted; the password stays in memory in
			// globalVariable.AccountPassWord.
			editor.putString("account", globalVariable.account);
			editor.commit();
			
			Toast aToast = Toast.makeText(AuthorizationSeatActivity.this, currentLocale.equals("en") ? "Login Successful" : "已登入", Toast.LENGTH_LONG);
			aToast.setGravity(Gravity.CENTER, 0, 0);
			aToast.show(); 
			
			// After 1000 ms the booking view opens and this activity finishes, so Back skips the
			// login screen.
			new Handler().postDelayed(new Runnable()
			{
				public void run()
				{
					Intent intent = new Intent(AuthorizationSeatActivity.this, SeatBookingView1Activity.class);
					startActivity(intent);

					finish();
				}
			},1000);
		}
		else
		{
			// 登入失敗, 重設畫面
			Toast aToast = Toast.makeText(AuthorizationSeatActivity.this, currentLocale.equals("en") ? "Login error" : "帳號或密碼有誤,無法登入", Toast.LENGTH_LONG);
			aToast.setGravity(Gravity.CENTER, 0, 0);
			aToast.show();	
			edit1.setEnabled(true);
			edit2.setEnabled(true);
		}
	}

    @Override
	protected int getLayoutId()
	{
		return R.layout.auth_seat_page;
	}
    
    /**
     * Built during construction on the main thread, so updateData and the dialogs run on the UI
     * thread; every message first dismisses the progress dialog.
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
					// Retry repeats both web calls with the account and password captured at the
					// click.
					new AlertDialog.Builder(AuthorizationSeatActivity.this)
					.setTitle(currentLocale.equals("en") ? "Network Error" : "目前連線錯誤")
					.setMessage(currentLocale.equals("en") ? "Please Retry" : "選擇重新連線或取消連線")
					.setPositiveButton(currentLocale.equals("en") ? "Retry" : "重新連線", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							progressDialog.show();
							new ReadDataFromServer().execute(1000);
						}
					}).setNegativeButton(currentLocale.equals("en") ? "Cancel" : "取消", new DialogInterface.OnClickListener()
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
     * doInBackground stores serverDataList before posting 1015, so updateData reads the fresh
     * result.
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
            serverDataList = readServerDataList();
            handler.sendEmptyMessage(1015);
            return "更新完成";
        }
        
        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
        }
    }
}
