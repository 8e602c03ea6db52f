/*
 * Reacts to a new Firebase Instance ID token by storing it on the application object and reporting
 * it to the app server. onTokenRefresh saves the token and then starts an AsyncTask. That task
 * builds a GET query with the platform, the token, the device model and serial, plus the user id
 * when one is set, and sends it through ServerResource off the main thread.
 */
package tw.edu.belmelin.fcm;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

import tw.edu.belmelin.act.MyApplication;
import tw.edu.belmelin.act.R;
import tw.edu.belmelin.resource.ServerResource;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

	private static final String TAG = "MyFirebaseInstanceIDService";

	/**
	 * Called if InstanceID token is updated. Note that this is called when
	 * the InstanceID token is initially generated so this is where you would
	 * retrieve the token.
	 */
	@Override
	public void onTokenRefresh() {
		// Get updated InstanceID token.
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();

		MyApplication globalVariable = (MyApplication) getApplication();
		// Stored before the upload so other code can read the token even if the server call fails.
		globalVariable.regId = refreshedToken;
		Log.d(TAG, "globalVariable.regId: " + globalVariable.regId);

		// Send the Instance ID token to the app server.
		sendRegistrationToServer(refreshedToken);
	}

	private void sendRegistrationToServer(String refreshedToken) {
		UpdateMachineData task = new UpdateMachineData(refreshedToken);
		// The upload runs off the main thread; onTokenRefresh returns without waiting for it.
		task.execute(1000);
	}

	private class UpdateMachineData extends AsyncTask<Integer, Integer, String> {
		private String regId;

		public UpdateMachineData(String regId) {
			this.regId = regId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			try {

				MyApplication globalVariable = (MyApplication) getApplication();
				String url;
				List<NameValuePair> parameters = new ArrayList<NameValuePair>();
				parameters.add(new BasicNameValuePair("os","android"));
				parameters.add(new BasicNameValuePair("t",regId)); // fcm id
				parameters.add(new BasicNameValuePair("device",Build.MODEL + "")); // machine type
				parameters.add(new BasicNameValuePair("deviceid",Build.SERIAL));
				// The user id is sent only when it is not the empty string.
				if (!"".equals(globalVariable.UserID))
					parameters.add(new BasicNameValuePair("u",
							globalVariable.UserID));

				Log.d(TAG, "sendRegistrationToServer start regId is " + regId);
				url = getResources().getString(R.string.URL_UPDATEMACHINE);
				String jsonString = "";
				// Four parameters are always added above, so the UTF-8 form-encoded query string
				// is always appended.
				if (parameters.size() != 0) {
					url = url + "?"
							+ URLEncodedUtils.format(parameters, "utf-8");
				}
				// http get
				ServerResource resource=ServerResource.getInstance(getApplicationContext());
				jsonString=resource.getWebServiceDataUsingGet(url,new HashMap<String,String>());

				if (jsonString.contains("\"result\":\"1\"")) {
				}

				Log.d(TAG, "sendRegistrationToServer end and result is "
						+ jsonString);

			} catch (Exception e) {
				// Any exception is only logged, and the task still returns the same completion
				// string, so the result cannot tell success from failure.
				Log.d(TAG, "sendRegistrationToServer error is " + e.toString());
			}
			return "更新完成";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}
}
