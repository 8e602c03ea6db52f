/*
 * Shows one schedule row per map entry: a class-period label, a course name from "chineseco" and
 * extra text from "extInfo". The constructor fills timeMap once with a multi-line label for each
 * period code, and getView translates each row's "time" code through that map before display. Row
 * views are inflated only when none is passed for reuse, with their three text views cached in a
 * ViewHolder stored as the tag. Rows alternate between two backgrounds by even or odd position.
 */
package tw.edu.belmelin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.edu.belmelin.act.R;

public class WacTAprogListViewAdapter extends SimpleAdapter {

	private final static String TAG = WacTAprogListViewAdapter.class.getSimpleName();
	private List<? extends Map<String, ?>> data;
	private LayoutInflater inflater;
	private Context context;
	private int resource;
	private boolean isClass;
    /**
     * Maps a period code such as "1" or "A" to its display label. setTimeMap fills it in the
     * constructor, and getView reads it.
     */
    private HashMap<String,String> timeMap = new HashMap<>();

    public boolean isClass() {
        return isClass;
    }

    public void setClass(boolean aClass) {
        isClass = aClass;
    }

    public WacTAprogListViewAdapter(Context context,
                                    List<? extends Map<String, ?>> data, int resource,
                                    String[] from, int[] to) {
		super(context, data, resource, from, to);
		this.data = data;
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.resource = resource;
        // This must run before any getView call; with an empty map every period cell would come
        // out blank.
        setTimeMap();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vHolder;

		// 判斷是否為null值
		if (convertView == null) {
			// 讓converView的layout型態為設定的resource(即ListViewlayout)
			convertView = inflater.inflate(resource, null);
			vHolder = new ViewHolder();

			vHolder.title1 = (TextView) convertView.findViewById(R.id.title1);
			vHolder.title2 = (TextView) convertView.findViewById(R.id.title2);
			vHolder.title3 = (TextView) convertView.findViewById(R.id.title3);

			// The holder on the tag lets recycled views skip the findViewById calls in the else
			// branch.
			convertView.setTag(vHolder);
		} else {
			vHolder = (ViewHolder) convertView.getTag();
		}

		LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.root);
		if (position % 2 == 0)
			layout.setBackgroundResource(R.drawable.wac_ta_grow_detail_item_bg1);
		else
			layout.setBackgroundResource(R.drawable.wac_ta_grow_detail_item_bg2);

		context.getResources().getString(R.string.app_locale);

		// The raw cast assumes each row is a HashMap of strings; another Map type throws
		// ClassCastException.
		HashMap<String, String> hashMap = (HashMap) data.get(position);

        TextView textView1 = vHolder.title1;
        TextView textView2 = vHolder.title2;
        TextView textView3 = vHolder.title3;

        //TODO: 目前只有中文
        textView1.setText(timeMap.get(hashMap.get("time")));
        textView2.setText(hashMap.get("chineseco"));
        textView3.setText(hashMap.get("extInfo"));

		return convertView;
	}

    /**
     * The thirteen keys run from 1 to 9 and then A to D. Each label holds the period name, start
     * time, a tilde and end time on separate lines. put overwrites, so calling this again leaves
     * the same contents.
     */
    public void setTimeMap(){
            timeMap.put("1","第1節\n08:10\n~\n09:00");
            timeMap.put("2","第2節\n09:10\n~\n10:00");
            timeMap.put("3","第3節\n10:10\n~\n11:00");
            timeMap.put("4","第4節\n11:10\n~\n12:00");
            timeMap.put("5","第5節\n13:10\n~\n14:00");
            timeMap.put("6","第6節\n14:10\n~\n15:00");
            timeMap.put("7","第7節\n15:10\n~\n16:00");
            timeMap.put("8","第8節\n16:10\n~\n17:00");
            timeMap.put("9","第9節\n17:10\n~\n18:00");
            timeMap.put("A","第A節\n18:10\n~\n19:00");
            timeMap.put("B","第B節\n19:10\n~\n20:00");
            timeMap.put("C","第C節\n20:10\n~\n21:00");
            timeMap.put("D","第D節\n21:10\n~\n22:00");
    }

    private class ViewHolder {
        TextView title1;
        TextView title2;
        TextView title3;
    }
}
