/*
 * Fills each row of a record list with five text fields read from the row's string map. The
 * teacher-name key is the English one only when the app_locale string resource is "en". Rows
 * alternate between two backgrounds by position, and views are reused through a ViewHolder kept in
 * the view's tag.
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

/**
 * 回覆題目記錄 adapter
 * 
 */
public class TBLReplyRecordListViewAdapter extends SimpleAdapter {

	private static final String TAG = TBLReplyRecordListViewAdapter.class.getSimpleName();
	private LayoutInflater inflater;
	private List<? extends Map<String, ?>> data;
	private int resource;
	private Context context;
	private boolean isClass;

	public TBLReplyRecordListViewAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		this.data = data;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.resource = resource;
	}

	public boolean isClass() {
		return isClass;
	}

	public void setClass(boolean isClass) {
		this.isClass = isClass;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		boolean en_flg = false;
		ViewHolder holder;
		// 判斷是否轉換為特定語系名稱
		String transString = context.getResources().getString(R.string.app_locale);
		// Only the exact value "en" selects "teafEnam"; any other locale value uses "teafNam". The
		// check runs on every bind.
		if ("en".equals(transString)) {
			en_flg = true;
		}
		
		// A missing key yields null, which setText shows as empty text.
		HashMap<String, String> map = (HashMap<String, String>) data.get(position);
		if (convertView == null) {
			convertView = inflater.inflate(resource, null);
			holder = new ViewHolder();
			holder.title11 = (TextView) convertView.findViewById(R.id.title11);
			holder.title12 = (TextView) convertView.findViewById(R.id.title12);

			holder.title21 = (TextView) convertView.findViewById(R.id.title21);
			holder.title22 = (TextView) convertView.findViewById(R.id.title22);

			holder.title31 = (TextView) convertView.findViewById(R.id.title31);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The root is looked up on each bind rather than cached. Even positions (0, 2, …) get bg1
		// and odd ones bg2, set every time because a recycled view keeps the previous row's
		// background.
		LinearLayout ll = (LinearLayout) convertView.findViewById(R.id.root);
		if (position % 2 == 0) {
			ll.setBackgroundResource(R.drawable.wac_ta_grow_detail_item_bg1);
		} else {
			ll.setBackgroundResource(R.drawable.wac_ta_grow_detail_item_bg2);
		}
		holder.title11.setText(map.get(en_flg?"teafEnam":"teafNam"));// 老師
		holder.title12.setText(map.get("typeDesc"));// 題型描述
		holder.title21.setText(map.get("ansTime"));// 答題時間
		// A missing score shows as the literal "null" after the prefix, because string
		// concatenation turns null into that text.
		holder.title22.setText("得分"+map.get("scoreDesc"));// 得分
		holder.title31.setText(map.get("description"));// 題目

		return convertView;
	}

	/**
	 * Caches the five text views so a reused row view skips the lookups.
	 */
	private class ViewHolder {
		TextView title11; // 老师
		TextView title12; // 題型描述
		TextView title21; // 答題時間
		TextView title22; // 得分
		TextView title31; // 題目
	}
}
