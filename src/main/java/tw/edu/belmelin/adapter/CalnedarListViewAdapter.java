/*
 * Fills calendar list rows that each show one line: the event type name in square brackets,
 * followed by the title for the app's language. getView reads only the data list, the context and
 * the layout id; the other constructor arguments are just stored.
 */
package tw.edu.belmelin.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import tw.edu.belmelin.act.R;

public class CalnedarListViewAdapter extends SimpleAdapter {
	private static final String TAG = "CalnedarListViewAdapter";

	private List<? extends Map<String, ?>> data;
	private int[] to;
	private String[] from;
	private String packageName;
	private Resources res;
	private LayoutInflater inflater;
	private Context context;
	private int resource;
	private int limitSizeW;
	private int limitSizeH;
	private int limitType;
	private int noImageID = R.drawable.no_image;
	private Handler parentHandler;

	public CalnedarListViewAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to, Resources res, String packageName, int limitSizeW,
			int limitSizeH, int limitType, Handler parentHandler) {
		super(context, data, resource, from, to);
		this.data = data;
		this.to = to;
		this.from = from;
		this.res = res;
		this.context = context;
		this.packageName = packageName;
		this.limitSizeW = limitSizeW;
		this.limitSizeH = limitSizeH;
		this.limitType = limitType;
		this.inflater = LayoutInflater.from(context);
		this.resource = resource;
		this.parentHandler = parentHandler;
	}

	/**
	 * Uses one limitSize as both the width and height limit, then goes through the next
	 * constructor, which adds a null Handler.
	 */
	public CalnedarListViewAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to, Resources res, String packageName, int limitSize,
			int limitType) {
		this(context, data, resource, from, to, res, packageName, limitSize,
				limitSize, limitType);
	}

	public CalnedarListViewAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to, Resources res, String packageName, int limitSizeW,
			int limitSizeH, int limitType) {
		this(context, data, resource, from, to, res, packageName, limitSizeW,
				limitSizeH, limitType, null);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, ?> map = data.get(position); // position為listview的索引
		String status = (String) map.get("status");
		// The app_locale string resource decides the language, and only the exact value "en"
		// selects the English title.
		String locale = this.context.getResources().getString(R.string.app_locale);
		ViewHolder holder = null;
		String title = "";

		// 判斷convertView是否有資料 有資料：取出item顯示元件資料元件
		// convertView是空，取代原holder中的資料，並將資料元件塞入holder物件中
		if (convertView == null) {
			convertView = inflater.inflate(resource, null);
			holder = new ViewHolder();
			holder.title1 = (TextView) convertView.findViewById(R.id.title1);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// With locale "en" the "etitle" value is used, otherwise "title". The value is
		// concatenated rather than cast, so a missing key shows the text null.
		title = "" + (locale.equals("en") ? map.get("etitle") : map.get("title")) + "";

		// For atypeName "Exam" and title "Final" the row reads "[Exam]Final".
		holder.title1.setText("[" + map.get("atypeName") + "]" + title);
		holder.title1.setTextColor(Color.WHITE);

		return convertView;
	}

	private class ViewHolder {
		TextView title1;
	}
}
