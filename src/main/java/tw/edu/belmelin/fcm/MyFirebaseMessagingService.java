/*
 * Turns incoming Firebase data messages into system notifications that open a screen when tapped.
 * onMessageReceived logs the payload and passes the data map to onMessage. onMessage reads the
 * user's on/off preference and picks a target from the func value: a course evaluation screen, an
 * interactive reply list for logged-in staff, the main page, or the news screen by default. Each
 * send method builds an Intent from the payload, wraps it in an immutable PendingIntent with a
 * random request code, and posts it on one shared channel under a random id.
 */
package tw.edu.belmelin.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.UUID;

import tw.edu.belmelin.act.EvlClassActivity;
import tw.edu.belmelin.act.IRSTAReplyListActivity;
import tw.edu.belmelin.act.MainPageActivityV2;
import tw.edu.belmelin.act.MyApplication;
import tw.edu.belmelin.act.NewsActivity;
import tw.edu.belmelin.act.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
	private static final String TAG = "MyFirebaseMessagingService";
	/**
	 * Set in onMessage before any send method runs; sendIRSReplyNotification depends on that
	 * order.
	 */
	private MyApplication globalVariable;

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.d(TAG, "From: " + remoteMessage.getFrom());

		for (String s : remoteMessage.getData().keySet()){
			Log.e(TAG, "s is :"+s+" fcm data:"+remoteMessage.getData().get(s));
		}

		// Routing uses only the data map; a notification payload's body is just logged below.
		onMessage(remoteMessage.getData());


		if (remoteMessage.getNotification() != null) {
			Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
		}

	}


	protected void onMessage(Map<String,String> data) {
		Log.d(TAG, "Received message");

		globalVariable = (MyApplication) getApplication();
		SharedPreferences mPreferences = getApplicationContext()
				.getSharedPreferences("Data", MODE_PRIVATE);
		// Defaults to true, so notifications show unless the preference has been turned off; the
		// value is also copied onto the application object.
		globalVariable.isEnableGCM = mPreferences.getBoolean("isEnableGCM",
				true);

		// 用FuncID判斷要開啟的畫面
		if (globalVariable.isEnableGCM) {

			// The android value becomes the notification text in every branch.
			String message = data.get("android");
			String custFunc = data.get("func");

			// 課程評量
			if ("59".equals(custFunc)) {
				sendEvlNotification(data);
			}
			//及時互動系統
			else if("195".equals(custFunc)) {
				sendIRSReplyNotification(data);
			}
			else if ("999".equals(custFunc)) {
				send999Notification(message);
			} else {
				// Any other func, including a missing one, opens the news screen.
				sendNotification(message);
			}
		}

	}
	
	private void handleNow() {
		Log.d(TAG, "Short lived task is done.");
	}

	private void sendNotification(String message) {
		Intent intent = new Intent(this, NewsActivity.class);
		intent.putExtra("android", message);
		// SINGLE_TOP with CLEAR_TOP brings an existing news screen forward and closes screens
		// above it, rather than stacking a second copy. PendingIntents that differ only in extras
		// count as the same one, which is why each gets a distinct request code.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		//以亂數給requestCode避免通知彈出時內容被覆蓋
		PendingIntent pendingIntent = PendingIntent.getActivity(this,
				UUID.randomUUID().hashCode(), intent,
				PendingIntent.FLAG_IMMUTABLE);

		Uri defaultSoundUri = Settings.System.DEFAULT_NOTIFICATION_URI;
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
				this, "KMU")
				.setSmallIcon(R.drawable.app_push_logo)
				.setContentTitle(getResources().getString(R.string.app_name))
				.setContentText(message)
				.setAutoCancel(true)
				.setVibrate(new long[] { 500, 500 })
				.setSound(defaultSoundUri)
				.setContentIntent(pendingIntent);

		// The notify id below is (int)(random × 244 + 2), so it ranges from 2 to 245; e.g. 0.5
		// gives 124. A repeated draw replaces the earlier notification with that id.
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		//for android 8.0
		if (android.os.Build.VERSION.SDK_INT >= 26) {
			// Channels exist only from API 26 on; re-creating a channel with the same id does not
			// add a second one, so calling this for each notification still leaves one channel,
			// whose id must match the builder's.
			NotificationChannel notificationChannel=new NotificationChannel("KMU","KMU Notification",NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		//以亂數給notificationId避免通知彈出時內容被覆蓋
		notificationManager.notify((int) (Math.random() * (246-2) + 2),
				notificationBuilder.build());
	}

	private void send999Notification(String message) {
		Intent intent = new Intent(this, MainPageActivityV2.class);
		intent.putExtra("android", message);
		// Both values are passed as strings, not ints, so the receiving screen has to read them
		// with getStringExtra.
		intent.putExtra("functionIndex", "999");
		intent.putExtra("tabIndex", "0");
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		//以亂數給requestCode避免通知彈出時內容被覆蓋
		PendingIntent pendingIntent = PendingIntent.getActivity(this,
				UUID.randomUUID().hashCode(), intent,
				PendingIntent.FLAG_IMMUTABLE);

		Uri defaultSoundUri = Settings.System.DEFAULT_NOTIFICATION_URI;
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
				this, "KMU")
				.setSmallIcon(R.drawable.app_push_logo)
				.setContentTitle(getResources().getString(R.string.app_name))
				.setContentText(message)
				.setAutoCancel(true)
				.setVibrate(new long[] { 500, 500 })
				.setSound(defaultSoundUri)
				.setContentIntent(pendingIntent);

		// Same channel setup and random id scheme as sendNotification.
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		//for android 8.0
		if (android.os.Build.VERSION.SDK_INT >= 26) {
			NotificationChannel notificationChannel=new NotificationChannel("KMU","KMU Notification",NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		//以亂數給notificationId避免通知彈出時內容被覆蓋
		notificationManager.notify((int) (Math.random() * (246-2) + 2),
				notificationBuilder.build());
	}

	/**
	 * 課程評量
	 */
	private void sendEvlNotification(Map<String,String> d) {
		String message = d.get("android");
		Intent intent = new Intent(this, EvlClassActivity.class);
		// Each field is copied as a string straight from the payload; a missing key puts a null
		// extra.
		intent.putExtra("seqno",d.get("seqno"));
		intent.putExtra("year",d.get("year"));
		intent.putExtra("sem",d.get("sem"));
		intent.putExtra("teafno",d.get("teafno"));
		intent.putExtra("isGCMEvent", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		//以亂數給requestCode避免通知彈出時內容被覆蓋
		PendingIntent pendingIntent = PendingIntent.getActivity(this,
				UUID.randomUUID().hashCode(), intent,
				PendingIntent.FLAG_IMMUTABLE);

		Uri defaultSoundUri = Settings.System.DEFAULT_NOTIFICATION_URI;
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
				this, "KMU")
				.setSmallIcon(R.drawable.app_push_logo)
				.setContentTitle(getResources().getString(R.string.app_name))
				.setContentText(message)
				.setAutoCancel(true)
				.setVibrate(new long[] { 500, 500 })
				.setSound(defaultSoundUri)
				.setContentIntent(pendingIntent);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		//for android 8.0
		if (android.os.Build.VERSION.SDK_INT >= 26) {
			NotificationChannel notificationChannel=new NotificationChannel("KMU","KMU Notification",NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		//以亂數給notificationId避免通知彈出時內容被覆蓋
		notificationManager.notify((int) (Math.random() * (246-2) + 2),
				notificationBuilder.build());
	}

	/**
	 * 及時互動系統
	 */
	private void sendIRSReplyNotification(Map<String,String> d) {
		Log.d(TAG, "globalVariable is " + globalVariable);
		if(globalVariable!=null){
			Log.d(TAG, "sendIRSReplyNotification globalVariable.isLoginV2 is " + globalVariable.isLoginV2);
			Log.d(TAG, "sendIRSReplyNotification globalVariable.userType is " + globalVariable.userType);
		}

		//若未登入或非教職員則不發通知
		if(globalVariable==null||!globalVariable.isLoginV2||!globalVariable.userType.equals("教職員")){
			return;
		}

		String message = d.get("android");
		Intent intent = new Intent(this, IRSTAReplyListActivity.class);
		// The payload keys are lowercase classid and teafno while className keeps its case; the
		// extras rename them to classId and teacherNo.
		intent.putExtra("classId",d.get("classid"));
		intent.putExtra("teacherNo",d.get("teafno"));
		intent.putExtra("className",d.get("className"));
		// User identity comes from the application object, not from the payload.
		intent.putExtra("userID",globalVariable.UserID);
		intent.putExtra("userType",globalVariable.userType);
		intent.putExtra("userName",globalVariable.userName);
		intent.putExtra("isGCMEvent", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		//以亂數給requestCode避免通知彈出時內容被覆蓋
		PendingIntent pendingIntent = PendingIntent.getActivity(this,
				UUID.randomUUID().hashCode(), intent,
				PendingIntent.FLAG_IMMUTABLE);

		Uri defaultSoundUri = Settings.System.DEFAULT_NOTIFICATION_URI;
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
				this, "KMU")
				.setSmallIcon(R.drawable.app_push_logo)
				.setContentTitle(getResources().getString(R.string.app_name))
				.setContentText(message)
				.setAutoCancel(true)
				.setVibrate(new long[] { 500, 500 })
				.setSound(defaultSoundUri)
				.setContentIntent(pendingIntent);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		//for android 8.0
		if (android.os.Build.VERSION.SDK_INT >= 26) {
			NotificationChannel notificationChannel=new NotificationChannel("KMU","KMU Notification",NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		//以亂數給notificationId避免通知彈出時內容被覆蓋
		notificationManager.notify((int) (Math.random() * (246-2) + 2),
				notificationBuilder.build());
	}
}
