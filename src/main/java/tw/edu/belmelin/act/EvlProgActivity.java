/*
 * Shows a course's progress list, which the caller passes as the serializable "progDataList"
 * extra, with the screen titled from chineseCo. The norYn extra picks the layout: "N" shows date,
 * section and subject columns in linearLayout1, and any other value shows week and subject columns
 * in linearLayout2. showList and initTitle branch on norYn in the same way, so the headers match
 * the rows.
 */
package tw.edu.belmelin.act;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class EvlProgActivity extends BasicActivity {
	private final String TAG = EvlProgActivity.class.getSimpleName();        //設定LOG TAG
	private ArrayList< HashMap< String, String > > serverDataList;           //課程進度資料
	private ListView lv;
	private SimpleAdapter adapter;
	private String      norYn;
	private Bundle      bundle;
	private LinearLayout linearLayout1;
	private LinearLayout linearLayout2;
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		Log.d( TAG, "onCreate Start" );
		super.onCreate( savedInstanceState );
		// 取得元件物件
		lv = ( ListView ) findViewById( R.id.listView );
		// Requires extras that contain a norYn value; both the bundle and norYn are dereferenced
		// without a null check.
		bundle = this.getIntent().getExtras();
		norYn  = bundle.getString( "norYn" );
		Log.d( TAG, "norYn is " + norYn);
		linearLayout1 = ( LinearLayout ) findViewById( R.id.linearLayout1 );
		linearLayout2 = ( LinearLayout ) findViewById( R.id.linearLayout2 );
		setTitle( bundle.getString("chineseCo"));

		serverDataList = (ArrayList<HashMap<String, String>>) bundle.getSerializable("progDataList");
		// The order of showList and initTitle does not matter. An empty or missing list leaves the
		// ListView without an adapter, but the headers are still set.
		showList();
		initTitle();
		Log.d( TAG, "onCreate End" );
	}

	private void initTitle(){
		// The header labels are set in code, and the unused header row is hidden with GONE so it
		// takes no space.
		if(norYn.equals("N")){
			TextView title1 = (TextView)findViewById( R.id.title1 );
			TextView title2 = (TextView)findViewById( R.id.title2 );
			TextView title3 = (TextView)findViewById( R.id.title3 );
			title1.setText("上課日期");
			title2.setText("節次");
			title3.setText("課程主題");
			linearLayout1.setVisibility(View.VISIBLE);
			linearLayout2.setVisibility(View.GONE);
		}
		else{
			TextView title1 = (TextView)findViewById( R.id.title21);
			TextView title2 = (TextView)findViewById( R.id.title22);
			title1.setText("週數");
			title2.setText("課程主題");
			linearLayout1.setVisibility(View.GONE);
			linearLayout2.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 將 JSON 陣列字串解析為 ArrayList< HashMap< String, String > >
	 * @return          ArrayList< HashMap< String, String > >
	 */
	private ArrayList< HashMap< String, String > > parseProgList( String result ) {
		ArrayList< HashMap< String, String > > list = new ArrayList< HashMap< String, String > >();
		try {
			JSONArray jsonArray = new JSONArray( result );
			for ( int i=0; i<jsonArray.length(); i++ ) {
				HashMap< String, String > map = new HashMap< String, String >();
				if (!jsonArray.isNull(i)) {
					JSONObject subJsonObject = jsonArray.getJSONObject( i );
					Iterator<String> iterator = subJsonObject.keys();
					while( iterator.hasNext() ){
						String key = iterator.next();
						map.put( key, subJsonObject.getString( key ).trim() );
					}
					list.add( map );
				}
			}
		} catch ( Exception e ){
			Log.d( TAG, "parseProgList Error:" + e.toString() );
		}
		return list;
	}
	/**
	 * 更新ListView的內容
	 */
	private void showList() {
		if( serverDataList==null || serverDataList.size()==0 ) {
			return;
		}
		// The column keys must line up with the header chosen in initTitle; the subject column
		// reads esubject when isEnglish is set.
		if(norYn.equals("N")){
			adapter = new SimpleAdapter( getApplicationContext(), serverDataList, R.layout.evl_prog_list_item_v1,
					new String[] {"claDate","secNo",isEnglish? "esubject":"subject" },
					new int[] {R.id.title1,R.id.title2,R.id.title3 } );
		}
		else{
			adapter = new SimpleAdapter( getApplicationContext(), serverDataList, R.layout.evl_prog_list_item_v2,
					new String[] {"week",isEnglish? "esubject":"subject" },
					new int[] {R.id.title1,R.id.title2} );
		}
		lv.setAdapter( adapter );
	}

	@Override
	protected int getLayoutId() {
		return R.layout.evl_prog_page;
	}

}
