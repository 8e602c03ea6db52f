/*
 * Lists questionnaires fetched from a server and opens the chosen one in WebActivity. onCreate
 * shows the progress dialog and starts getServerData, which reads the list off the UI thread into
 * serverDataList and then posts CLOSE_PROGRESSBAR to handler, which dismisses the dialog and calls
 * showList. Failures inside readServerDataList post 3000 first, so the handler shows a retry
 * dialog and then still builds the list from the empty result.
 */
package tw.edu.belmelin.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class QuestionnaireActivity extends BasicActivity {
	private ListView lv;
    private ArrayList<HashMap<String, String>> serverDataList;
    
    private static final String TAG = QuestionnaireActivity.class.getSimpleName();
    private final int CLOSE_PROGRESSBAR = 10;
    private MyApplication globalVariable;
    
    private String url ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate Start");
		
		super.onCreate(savedInstanceState);
		
		globalVariable = (MyApplication) getApplication();
		
		// setting title
		setTitle(getResources().getString(R.string.icon_title_questionary));
		
		//建立清單物件
		lv = (ListView)findViewById (R.id.listView);
		
		// The list endpoint comes from string resources and is read by readServerDataList on each
		// run of the task.
		url = getResources().getString(R.string.URL_QUESTIONNAIRE);//問卷清單的路徑
		
		progressDialog.show();
		new getServerData().execute(1000);
		Log.d(TAG, "onCreate End");
	}

	private void showList() {
		// Adds two display columns to each record in place: title1 prefixes the description, and
		// title2 labels the record as named when anonymous is "no" and as anonymous otherwise.
		for(int i=0;i<serverDataList.size();i++){
			HashMap<String, String> rec = serverDataList.get(i);
			serverDataList.get(i).put("title1", "說明:"+(String)rec.get("questionnaireDesc"));
			serverDataList.get(i).put("title2", "類別:"+(((String)rec.get("anonymous")).equals("no")?"記名問卷":"無記名問卷"));
		}
		
		SimpleAdapter adapter = new SimpleAdapter(
				getApplicationContext(), serverDataList,
				R.layout.questionnaire_page_list_item,//自定義選項
				new String[] {"questionnaireName", "title1","title2"},
				new int[] {R.id.title, R.id.unit, R.id.datetime});
		
		lv.setAdapter(adapter);
		
		lv.setOnItemClickListener(new ListView.OnItemClickListener(){
			public void onItemClick(AdapterView parent, View v, int position, long id){
				// The adapter's items are the serverDataList maps, so the clicked record's fields
				// are read straight from it.
				HashMap map = (HashMap) lv.getItemAtPosition(position);
				
				Intent intent = new Intent(QuestionnaireActivity.this, WebActivity.class);
				intent.putExtra("title", QuestionnaireActivity.this.getResources().getString(R.string.icon_title_video));
				intent.putExtra("fillWidth", "true");

				// Named questionnaires need a login: without isLoginV2 the intent is replaced by
				// one for AuthorizationActivity, dropping the extras; with it the answerer is the
				// UserID. Anonymous ones use regId as the answerer.
				if("no".equals(map.get("anonymous"))){
					if(!globalVariable.isLoginV2){
						intent = new Intent().setClass(getApplicationContext(), AuthorizationActivity.class);
					}
					else{
						try{
							String qid = (String)map.get("questionnaireID");
							String questionnaireUrl = 
									"http://ws.campus.example:8080/AppQ/readQuestion.action?qid="+qid+"&answerer="+globalVariable.UserID;
							intent.putExtra("title", (String)map.get("questionnaireName"));
							intent.putExtra("fillWidth", "true");
							
							intent.putExtra("url", questionnaireUrl);
						}
			        	catch(Exception ex){
			        		Log.d(TAG, "Exception：" + ex.toString());
				        }
					}
					startActivity(intent);
				}
				else
				{
					String qid = (String)map.get("questionnaireID");
					String questionnaireUrl = "http://ws.campus.example:8080/AppQ/readQuestion.action?qid="+qid+"&answerer="+globalVariable.regId;
					intent.putExtra("title", (String)map.get("questionnaireName"));
					intent.putExtra("fillWidth", "true");
					intent.putExtra("url", questionnaireUrl);
					Log.d(TAG, "questionnaire url is ："+questionnaireUrl );
					startActivity(intent);
				}
			}
		});
		
	}
    private ArrayList<HashMap<String,String>> readServerDataList(){
        // With no network the method posts 2000 to mainHandler and returns an empty list, so the
        // task still posts CLOSE_PROGRESSBAR and an empty list is shown.
        if(!isNetworkAlive()) {
        	mainHandler.sendEmptyMessage(2000);
        	return new ArrayList<HashMap<String,String>>();
        }
    	ArrayList<HashMap<String,String>> rtnObj = new ArrayList<HashMap<String,String>>();
        try {
        	HashMap<String,String> params = new HashMap<String,String>();
        	rtnObj = serverResource.readServerData(url, params);
        }
        catch(Exception ex) {
        	// On a server error the list is emptied and 3000 is posted; this runs before the
        	// task's own message, so the retry dialog opens before the empty list is drawn.
        	rtnObj = new ArrayList<HashMap<String,String>>();
            handler.sendEmptyMessage(3000);
        } 
        
        return rtnObj;
    }

	@Override
	protected int getLayoutId() {
		return R.layout.myscore_detail;
	}
	
	private class getServerData extends AsyncTask<Integer, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			serverDataList = readServerDataList();
	        // Posted even when reading failed, so showList always runs.
	        handler.sendEmptyMessage(CLOSE_PROGRESSBAR);
			return "更新完成";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Created on the main thread during construction, so handleMessage, and with it showList, runs
	 * on the UI thread.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// 關閉之前的進度對話框，並顯示下載結果

			progressDialog.dismiss();
			
			switch(msg.what){
			case CLOSE_PROGRESSBAR:
 				showList();
				break;
			case 3000:
				progressDialog.dismiss();
		        new AlertDialog.Builder(QuestionnaireActivity.this)
		        .setTitle("目前連線錯誤")
				.setMessage("選擇重新連線或取消連線")
				.setPositiveButton("重新連線", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						progressDialog.show();
						// A new task instance is needed for each retry because an AsyncTask can
						// execute only once.
						new getServerData().execute(1000);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();			
			}
			
			super.handleMessage(msg);
		}

	};
}
