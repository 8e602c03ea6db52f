/*
 * Binds each list row to a map holding course and teacher text plus a one-letter light code.
 * getView inflates the row layout only when no view is passed in for reuse, caches two text views
 * and an indicator view in a ViewHolder kept as the view's tag, and stripes rows by even and odd
 * position. It sets the text from "courInfo" and "teafnam", then resets the indicator's background
 * and replaces it according to the value under "lno".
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

public class WacTAmidAlertDetailListViewAdapter extends SimpleAdapter {

	private final static String TAG = WacTAmidAlertDetailListViewAdapter.class.getSimpleName();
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

	public WacTAmidAlertDetailListViewAdapter(Context context,
                                              List<? extends Map<String, ?>> data, int resource,
                                              String[] from, int[] to) {
		super(context, data, resource, from, to);
		// getView indexes this list directly by position, so it is the same list SimpleAdapter
		// uses for its row count.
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

			vHolder.title11 = (TextView) convertView.findViewById(R.id.title11);
			vHolder.title22 = (TextView) convertView.findViewById(R.id.title22);
			vHolder.view1 = convertView.findViewById(R.id.view1);

			// Storing the holder as the tag lets a recycled view skip the three findViewById
			// lookups in the else branch.
			convertView.setTag(vHolder);
		} else {
			vHolder = (ViewHolder) convertView.getTag();
		}

		LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.root);
		// Position 0 takes bg1, position 1 bg2 and position 2 bg1 again, so neighbouring rows
		// differ.
		if (position % 2 == 0)
			layout.setBackgroundResource(R.drawable.wac_ta_grow_detail_item_bg1);
		else
			layout.setBackgroundResource(R.drawable.wac_ta_grow_detail_item_bg2);

		context.getResources().getString(R.string.app_locale);

		HashMap<String, ?> hashMap = (HashMap) data.get(position);

		TextView textView1 = vHolder.title11;
		TextView textView2 = vHolder.title22;
		// Values are cast to CharSequence, so each must be a String or other CharSequence, or
		// absent; any other type throws ClassCastException. A missing key sets null, which
		// TextView shows as empty.
		textView1.setText((CharSequence) hashMap.get("courInfo"));
		textView2.setText((CharSequence) hashMap.get("teafnam"));

		// The reset comes first because a recycled view may still carry an earlier row's colour.
		// Without it, a row whose "lno" is absent or not G, R or Y would show the previous row's
		// light.
		vHolder.view1.setBackgroundResource(R.drawable.cycle_empty_btn);
		// At most one of the three checks matches, since "lno" holds one value: "G" gives green,
		// "R" red and "Y" yellow. Calling equals on the literal lets a null code fall through to
		// the empty drawable.
		if("G".equals(hashMap.get("lno"))){
			vHolder.view1.setBackgroundResource(R.drawable.alert_green);
		}
		if("R".equals(hashMap.get("lno"))){
			vHolder.view1.setBackgroundResource(R.drawable.alert_red);
		}
		if("Y".equals(hashMap.get("lno"))){
			vHolder.view1.setBackgroundResource(R.drawable.alert_yellow);
		}

		return convertView;
	}

	private class ViewHolder {
		TextView title11;
		TextView title22;
		View view1;
	}
}
