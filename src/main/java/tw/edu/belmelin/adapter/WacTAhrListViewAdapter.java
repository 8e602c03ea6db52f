/*
 * Renders each list row from a map of strings, filling three text fields and alternating two
 * background drawables by position. The constructor keeps the data list, the inflater and the
 * layout id. getView inflates that layout only when the list passes no view to reuse, and caches
 * the row's text views in a ViewHolder stored as the view's tag so later calls skip the lookups.
 * The first field joins "chineseco" and "extInfo" on two lines, the second shows "hr" followed by
 * a slash, and the third shows "hrWeight".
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

public class WacTAhrListViewAdapter extends SimpleAdapter {

	private final static String TAG = WacTAhrListViewAdapter.class.getSimpleName();
	private List<? extends Map<String, ?>> data;
	private LayoutInflater inflater;
	private Context context;
	private int resource;
	private boolean isClass;

    public boolean isClass() {
        return isClass;
    }

    public void setClass(boolean aClass) {
        isClass = aClass;
    }

    public WacTAhrListViewAdapter(Context context,
                                  List<? extends Map<String, ?>> data, int resource,
                                  String[] from, int[] to) {
		super(context, data, resource, from, to);
		// getView reads rows straight from this list by position, the same list object the caller
		// passed and that SimpleAdapter counts.
		this.data = data;
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.resource = resource;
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

			// The holder rides on the tag so a view handed back later recovers its text views in
			// the else branch without another findViewById.
			convertView.setTag(vHolder);
		} else {
			vHolder = (ViewHolder) convertView.getTag();
		}

		LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.root);
		// Even positions (0, 2, ...) get the first drawable and odd ones the second. The root is
		// looked up on every call because the holder does not cache it.
		if (position % 2 == 0)
			layout.setBackgroundResource(R.drawable.wac_ta_grow_detail_item_bg1);
		else
			layout.setBackgroundResource(R.drawable.wac_ta_grow_detail_item_bg2);

		context.getResources().getString(R.string.app_locale);

		// The raw cast assumes each row map is a HashMap with String values; any other Map type
		// throws ClassCastException here.
		HashMap<String, String> hashMap = (HashMap) data.get(position);

        TextView textView1 = vHolder.title1;
        TextView textView2 = vHolder.title2;
        TextView textView3 = vHolder.title3;

        //TODO: 目前只有中文
        textView1.setText(hashMap.get("chineseco")+"\n"+hashMap.get("extInfo"));
        textView2.setText(hashMap.get("hr")+"/");
        textView3.setText(hashMap.get("hrWeight"));

		return convertView;
	}

    private class ViewHolder {
        TextView title1;
        TextView title2;
        TextView title3;
    }
}
