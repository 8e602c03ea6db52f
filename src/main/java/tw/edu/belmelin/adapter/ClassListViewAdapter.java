/*
 * Fills rows for a list of time slots and their borrow status. Each row shows the "time" value and
 * a lock or unlock icon chosen from "status". Its status text comes from "estatus" when the
 * app_locale resource is "en" and from "status" otherwise. The shorter constructors fill in one
 * shared size limit or a null Handler before reaching the full constructor.
 */
package tw.edu.belmelin.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import tw.edu.belmelin.act.R;

public class ClassListViewAdapter extends SimpleAdapter {
	private static final String TAG = "ClassListViewAdapter";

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

	public ClassListViewAdapter(Context context,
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
	 * limitSize is used as both the width and height limit.
	 */
	public ClassListViewAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to, Resources res, String packageName, int limitSize,
			int limitType) {
		this(context, data, resource, from, to, res, packageName, limitSize,
				limitSize, limitType);
	}

	public ClassListViewAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to, Resources res, String packageName, int limitSizeW,
			int limitSizeH, int limitType) {
		this(context, data, resource, from, to, res, packageName, limitSizeW,
				limitSizeH, limitType, null);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, ?> map = data.get(position); // position為listview的索引
		// Both values must be Strings or null; the casts fail for other types.
		String status = (String) map.get("status");
		String eStatus = (String) map.get("estatus");
		ViewHolder holder = null;
		String title = "";

		// 判斷convertView是否有資料 有資料：取出item顯示元件資料元件
		// convertView是空，取代原holder中的資料，並將資料元件塞入holder物件中
		if (convertView == null) {
			convertView = inflater.inflate(resource, null);
			holder = new ViewHolder();
			holder.title1 = (TextView) convertView.findViewById(R.id.title1);
			holder.title2 = (TextView) convertView.findViewById(R.id.title2);
			holder.imageView = (ImageView) convertView.findViewById(R.id.image);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Concatenation turns a missing "time" into the text null instead of throwing.
		title = "" + map.get("time") + "";

		holder.title1.setText(title);
		holder.title1.setTextColor(Color.WHITE);
		holder.title2.setTextColor(Color.WHITE);

		// Only these two exact status strings give the unlock icon; any other value, null
		// included, gives lock. The icon always follows "status", even when the English "estatus"
		// text is shown.
		if ("可借".equals(status) || "可預借".equals(status)) {
			holder.imageView.setImageResource(R.drawable.unlock);
		} else {
			// An image is set on both branches, so a recycled row never keeps the previous row's
			// icon.
			holder.imageView.setImageResource(R.drawable.lock);
		}

		String locale = this.context.getResources().getString(R.string.app_locale);
		// The locale is read again on each bind, so a change to the app_locale resource is
		// reflected in every row drawn after it.
		holder.title2.setText(locale.equals("en")?eStatus:status);
		return convertView;
	}

	private class ViewHolder {
		TextView title1;
		TextView title2;
		ImageView imageView;
	}
}
