package tw.edu.belmelin.act;

import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import tw.edu.belmelin.adapter.ClassListViewAdapter;

/**
 * Shows one usage row handed over by ClassRoomResultActivity as extras: the venue and date in the
 * title and its 14 hourly slots (t1 to t14, et1 to et14) with their lock state.
 */
public class ClassRoomResultDetailActivity extends BasicActivity {
    private static final String TAG = ClassRoomResultDetailActivity.class.getSimpleName();

    private ListView lv;
    private Bundle bundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate Start");
        super.onCreate(savedInstanceState);
        lv = (ListView) findViewById(R.id.listView);
        bundle = getIntent().getExtras();

        setTitle(bundle.getString("name") + " " + bundle.getString("title3"));
        showRoomList();
        Log.d(TAG, "onCreate End");
    }

    private void showRoomList() {
        ArrayList<HashMap<String, String>> _roomDataList = new ArrayList<HashMap<String, String>>();
        // Slot n runs from (7 + n):10 to (8 + n):00, so t1 is 08:10~09:00 and t14 is 21:10~22:00.
        for (int n = 1; n <= 14; n++) {
            HashMap<String, String> _HashMap = new HashMap<String, String>();
            _HashMap.put("time", String.format("%02d:10~%02d:00", n + 7, n + 8));
            _HashMap.put("status", bundle.getString("t" + n));
            _HashMap.put("estatus", bundle.getString("et" + n));
            _roomDataList.add(_HashMap);
        }
        lv.setAdapter(new ClassListViewAdapter(this.getApplicationContext(), _roomDataList,
                R.layout.classroom_result_detail_list_item, new String[]{"time", "status"}, new int[]{
                R.id.title1, R.id.title2}, getResources(), getPackageName(), 100, 60, 5));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.classroom_result_page;
    }
}
