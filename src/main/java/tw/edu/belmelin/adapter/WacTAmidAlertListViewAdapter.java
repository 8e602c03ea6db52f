/*
 * Builds list rows that each show an info line, a value from "ngp", a row of five labels and a row
 * of five matching values read from the row's map. getView reuses a passed-in row when there is
 * one, and otherwise inflates the layout and caches twelve text views in a ViewHolder set as its
 * tag. It then stripes the row by position and chooses English labels only when the app_locale
 * string resource equals "en", falling back to Traditional Chinese. Labels in the title2x views
 * and values in the title3x views pair by their last digit.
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

public class WacTAmidAlertListViewAdapter extends SimpleAdapter {

	private final static String TAG = WacTAmidAlertListViewAdapter.class.getSimpleName();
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

	public WacTAmidAlertListViewAdapter(Context context,
										List<? extends Map<String, ?>> data, int resource,
										String[] from, int[] to) {
		super(context, data, resource, from, to);
		// Rows are read from this list by position in getView, the same list SimpleAdapter counts.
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

			// The digits give row then column: title1x is the top line, title2x the labels and
			// title3x the values, with the same column digit pairing a label with its value.
			vHolder.title11 = (TextView) convertView.findViewById(R.id.title11);
			vHolder.title12 = (TextView) convertView.findViewById(R.id.title12);
			vHolder.title21 = (TextView) convertView.findViewById(R.id.title21);
			vHolder.title22 = (TextView) convertView.findViewById(R.id.title22);
			vHolder.title23 = (TextView) convertView.findViewById(R.id.title23);
			vHolder.title24 = (TextView) convertView.findViewById(R.id.title24);
			vHolder.title25 = (TextView) convertView.findViewById(R.id.title25);
			vHolder.title31 = (TextView) convertView.findViewById(R.id.title31);
			vHolder.title32 = (TextView) convertView.findViewById(R.id.title32);
			vHolder.title33 = (TextView) convertView.findViewById(R.id.title33);
			vHolder.title34 = (TextView) convertView.findViewById(R.id.title34);
			vHolder.title35 = (TextView) convertView.findViewById(R.id.title35);

			convertView.setTag(vHolder);
		} else {
			vHolder = (ViewHolder) convertView.getTag();
		}

		LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.root);
		// Even positions use bg1 and odd ones bg2, so a recycled view always gets the colour of
		// its new position.
		if (position % 2 == 0)
			layout.setBackgroundResource(R.drawable.wac_ta_grow_detail_item_bg1);
		else
			layout.setBackgroundResource(R.drawable.wac_ta_grow_detail_item_bg2);
		// The resource is read on every call. Any value other than exactly "en", such as "en-US"
		// or "zh", selects the Chinese labels.
		boolean isEnglish = context.getResources().getString(R.string.app_locale).equals("en");

		HashMap<String, ?> hashMap = (HashMap) data.get(position);

		TextView textView1 = vHolder.title11;
		TextView textView12 = vHolder.title12;
		// Both values are cast to CharSequence, so they must be stored as strings. A missing key
		// leaves the cell empty.
		textView1.setText((CharSequence) hashMap.get("stuInfo"));
		textView12.setText((CharSequence) hashMap.get("ngp"));

		TextView textView21 = vHolder.title21;
		TextView textView22 = vHolder.title22;
		TextView textView23 = vHolder.title23;
		TextView textView24 = vHolder.title24;
		TextView textView25 = vHolder.title25;
		// The column order matches the values below: Total with sucrd, May fail with rycrd, R with
		// cntRed, Y with cntYellow and G with cntGreen.
		textView21.setText(isEnglish?"Total":"總修學分");
		textView22.setText(isEnglish?"May fail":"可能被當");
		textView23.setText(isEnglish?"R":"紅燈");
		textView24.setText(isEnglish?"Y":"黃燈");
		textView25.setText(isEnglish?"G":"綠燈");

		TextView textView31 = vHolder.title31;
		TextView textView32 = vHolder.title32;
		TextView textView33 = vHolder.title33;
		TextView textView34 = vHolder.title34;
		TextView textView35 = vHolder.title35;
		// The counts must already be strings; an Integer stored here would throw
		// ClassCastException at the cast.
		textView31.setText((CharSequence) hashMap.get("sucrd"));
		textView32.setText((CharSequence) hashMap.get("rycrd"));
		textView33.setText((CharSequence) hashMap.get("cntRed"));
		textView34.setText((CharSequence) hashMap.get("cntYellow"));
		textView35.setText((CharSequence) hashMap.get("cntGreen"));

		return convertView;
	}

	private class ViewHolder {
		TextView title11;
		TextView title12;
		TextView title21;
		TextView title22;
		TextView title23;
		TextView title24;
		TextView title25;
		TextView title31;
		TextView title32;
		TextView title33;
		TextView title34;
		TextView title35;
	}
}
