/*
 * Fills rows of a list from Object-valued maps, casting each field to text, and picks the
 * teacher-name key by whether the app_locale resource is "en". The score field is always hidden.
 * An extra status line (ly04, with fixed text in title41) appears only for rows whose "ansStatus"
 * is "9". Rows alternate two backgrounds by position and reuse views through a tag-held
 * ViewHolder.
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

public class TBLTpListViewAdapter extends SimpleAdapter {

	private static final String TAG = TBLTpListViewAdapter.class.getSimpleName();
	private LayoutInflater inflater;
	private List<? extends Map<String, ?>> data;
	private int resource;
	private Context context;
	private boolean isClass;

	public TBLTpListViewAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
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
		// This map uses lowercase keys ("teafenam"/"teafnam"), unlike the reply-record list.
		if ("en".equals(transString)) {
			en_flg = true;
		}
		
		// Each value must be a CharSequence or null; any other type throws ClassCastException at
		// the casts below.
		HashMap<String, Object> map = (HashMap<String, Object>) data.get(position);
		if (convertView == null) {
			convertView = inflater.inflate(resource, null);
			holder = new ViewHolder();
			holder.title11 = (TextView) convertView.findViewById(R.id.title11);
			holder.title12 = (TextView) convertView.findViewById(R.id.title12);

			holder.title21 = (TextView) convertView.findViewById(R.id.title21);
			holder.title22 = (TextView) convertView.findViewById(R.id.title22);

			holder.title31 = (TextView) convertView.findViewById(R.id.title31);

			holder.title41 = (TextView) convertView.findViewById(R.id.title41);
			
			holder.ly04 = (LinearLayout) convertView.findViewById(R.id.ly04);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Even positions get bg1 and odd ones bg2, reapplied on every bind so recycled views do
		// not keep an old background.
		LinearLayout ll = (LinearLayout) convertView.findViewById(R.id.root);
		if (position % 2 == 0) {
			ll.setBackgroundResource(R.drawable.wac_ta_grow_detail_item_bg1);
		} else {
			ll.setBackgroundResource(R.drawable.wac_ta_grow_detail_item_bg2);
		}
		holder.title11.setText((CharSequence)map.get(en_flg?"teafenam":"teafnam"));// 老師
		holder.title12.setText((CharSequence)map.get("qutype"));// 題型
		holder.title21.setText((CharSequence) map.get("ansTime"));// 答題時間
		// Hidden on every bind, so title22 never shows in this list.
		holder.title22.setVisibility(View.GONE);
		holder.title31.setText((CharSequence) map.get("description"));// 題目
		// 回覆狀況
		String ansStatus = (String) map.get("ansStatus");
		// title41 always gets the same text; whether it is seen depends only on ly04. A null or
		// any status other than "9" hides ly04, and the visibility is set on every bind so
		// recycled rows do not keep it.
		holder.title41.setText("中途離開被封鎖");
		holder.ly04.setVisibility("9".equals(ansStatus)?View.VISIBLE:View.GONE);
		
		return convertView;
	}

	/**
	 * Caches the text views and the status layout in the row view's tag.
	 */
	private class ViewHolder {
		TextView title11, title12, title21, title22, title31, title41;
		LinearLayout ly04;
	}
}
