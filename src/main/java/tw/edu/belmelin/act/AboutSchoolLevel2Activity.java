/*
 * Shows the sub-items that AboutSchoolActivity stored in globalVariable.detailList and opens each
 * one's description as an HTML page in WebActivity. onCreate takes the title from the intent
 * extras by locale, then showList reads the shared list, so the parent must set detailList before
 * starting this screen.
 */
package tw.edu.belmelin.act;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class AboutSchoolLevel2Activity extends BasicActivity {
    private static final String TAG = "AboutSchoolLevel2Activity";

    private ArrayList<HashMap<String,String>> serverDataList;
    private ListView lv;
    private SimpleAdapter adapter;
    private Bundle bundle;

    @Override
    protected int getLayoutId() {
        return R.layout.about_school_page;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate Start");
        super.onCreate(savedInstanceState);
        lv = (ListView) findViewById(R.id.listView);
        bundle = getIntent().getExtras();
        // The parent puts the same title under both "name" and "ename", so either locale shows it.
        setTitle( currentLocale.equals("en")?bundle.getString("ename"):bundle.getString("name"));
        showList();
        Log.d(TAG, "onCreate End");
    }

    private void showList(){
        // Reads the list the parent stored; a null or empty list leaves the ListView without an
        // adapter. Rows show "ename" in the English locale and "name" in any other.
        serverDataList = globalVariable.detailList;
        if(serverDataList!=null&&serverDataList.size()!=0){
            adapter = new SimpleAdapter(
                    getApplicationContext(),
                    serverDataList,
                    R.layout.about_school_list_item,
                    new String[] { currentLocale.equals("en")?"ename":"name" },
                    new int[] { R.id.title });
            lv.setAdapter(adapter);
            lv.setOnItemClickListener( new AdapterView.OnItemClickListener(){
                public void onItemClick(AdapterView<?> parent, View view,int position, long id){
                    @SuppressWarnings("unchecked")
                    HashMap<String,String> map = (HashMap<String,String>) lv.getItemAtPosition(position);
                    Intent intent = new Intent(AboutSchoolLevel2Activity.this, WebActivity.class);
                    // Same unescaping as the parent: "&amp;" is replaced last, and every backslash
                    // is dropped. "description" and "name" are used regardless of locale.
                    String description = map.get("description").replaceAll("&lt;","<").replaceAll("&gt;",">").replaceAll("&amp;","&").replaceAll("\\\\","");
                    String html = "<html><body>" + description + "</body></html>";
                    intent.putExtra("loadData", html);
                    intent.putExtra("title", map.get("name"));
                    startActivity(intent);
                }
            });
        }
    }
}
