/*
 * Shows a fixed menu of teacher functions built from funAry and opens a screen chosen by the
 * tapped row's position. Row 0 opens WacTeaFun1Activity. Rows 1–3 share WacTeaYearActivity and are
 * told apart by the idx extra. Row 4 opens WacTeaFun5Activity, and row 5 opens a web page in
 * WebActivity.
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

public class WacTeaMainActivity extends BasicActivity {

    /**
     * 教師各項功能
     */
    private static final String TAG = WacTeaMainActivity.class.getSimpleName();

    private Bundle bundle;
    private ListView lv;
    private SimpleAdapter adapter;
    private ArrayList<HashMap<String, String>> serverDataList;
    /**
     * Row order is the contract with the position checks in showList. Moving or inserting an entry
     * changes which screen each row opens.
     */
    private String[] funAry = new String[]{"教師成長個人記錄", "導生期中預警狀態", "教師上課時間表", "授課時數查詢",
            "個人匯款資料查詢", "其他功能..."};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate Start");
        super.onCreate(savedInstanceState);
        bundle = this.getIntent().getExtras();
        // display is not declared here and is inherited from BasicActivity.
        display = this.getWindowManager().getDefaultDisplay();
        setTitle("校務系統查詢");
        lv = this.findViewById(R.id.listView);
        showList();
        Log.d(TAG, "onCreate End");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.about_school_page;
    }

    /**
     * 顯示處理資料，顯示在listView
     */
    private void showList() {
        serverDataList = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> item = new HashMap<String, String>();
        for (int i = 0; i < funAry.length; i++) {
            // Each row gets its own map. The map created before the loop is replaced on the first
            // pass.
            item = new HashMap<String, String>();
            item.put("name", funAry[i]);
            serverDataList.add(item);
        }
        adapter = new SimpleAdapter(getApplicationContext(),
                serverDataList, R.layout.about_school_list_item,
                new String[]{"name"}, new int[]{R.id.title});
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                if (pos == 0) {//教師成長個人記錄
                    Intent welfareIntent = new Intent(WacTeaMainActivity.this, WacTeaFun1Activity.class);
                    startActivity(welfareIntent);
                } else if (pos == 1 || pos == 2 || pos == 3) {
                    //導生期中預警狀態,教師上課時間表, 授課時數查詢
                    Intent welfareIntent = new Intent(WacTeaMainActivity.this, WacTeaYearActivity.class);
                    welfareIntent.putExtra("title", funAry[pos]);
                    // idx carries the position (1, 2 or 3) so WacTeaYearActivity can tell which of
                    // the three functions was chosen.
                    welfareIntent.putExtra("idx", pos);
                    startActivity(welfareIntent);

                } else if (pos == 4) {//個人匯款資料查詢
                    Intent welfareIntent = new Intent(WacTeaMainActivity.this, WacTeaFun5Activity.class);
                    // WacTeaFun5Activity reads title as its screen title.
                    welfareIntent.putExtra("title", funAry[pos]);
                    welfareIntent.putExtra("idx", pos);
                    startActivity(welfareIntent);

                } else if (pos == 5) {//其他功能...
                    Intent intent = new Intent(WacTeaMainActivity.this, WebActivity.class);
                    intent.putExtra("url", "https://wac.school.example/loginnew.php?PNO=indexteav2.php&usertype=per&source=schoolapp");
                    intent.putExtra("title", funAry[pos]);//顯示標題
                    // Passed as the string "true", not as a boolean extra.
                    intent.putExtra("fillWidth", "true");//是否顯示手機畫面的寬度
                    startActivity(intent);
                }
            }
        });
    }
}
