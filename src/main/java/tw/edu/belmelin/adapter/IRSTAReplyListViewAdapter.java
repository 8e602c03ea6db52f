/*
 * Binds each question record to a three-line row showing the ask time, the asker's description,
 * and the question text prefixed with "Q:", all read as strings from the row's map. The ask time
 * is blue when the record's "replied" value is the string "true" and black otherwise. Rows are
 * reused through a ViewHolder kept in the view's tag.
 */
package tw.edu.belmelin.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.edu.belmelin.act.R;

public class IRSTAReplyListViewAdapter extends SimpleAdapter {

	private static final String TAG = "IRSTAReplyListViewAdapter";
	private Context context;
	private List<? extends Map<String, ?>> data;
	private LayoutInflater inflater; 
	private int resource;
	private LinearLayout alertView;
	protected Display display;
	private boolean isEnglish = false;

	private class ViewHolder {
	    TextView title1;
	    TextView title2;
	    TextView title3;
	}
	
	public IRSTAReplyListViewAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		this.data = data;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.resource = resource;
		// True only when the app_locale string resource is exactly "en".
		this.isEnglish = context.getString(R.string.app_locale).equals("en"); 
		WindowManager wm = (WindowManager) context.getSystemService(
				Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Each row map is cast to HashMap<String, String>, so a map of another class fails here
		// with a ClassCastException.
		HashMap<String, String> map = (HashMap<String, String>) data.get(position);
	    if (convertView == null) {
	        convertView = inflater.inflate(resource, null);
	        holder = new ViewHolder();
	        holder.title1 = (TextView) convertView.findViewById(R.id.title1);
	        holder.title2= (TextView) convertView.findViewById(R.id.title2);
	        holder.title3 = (TextView) convertView.findViewById(R.id.title3);
	        convertView.setTag(holder);
	    } else {
	        holder = (ViewHolder) convertView.getTag();
	    }
	    // 設置  holder  intro  title 內容
	    holder.title1.setText((String) map.get("askTime"));
	    holder.title2.setText((String) map.get("userDesc"));
	    holder.title3.setText("Q:" + (String) map.get("askDesc"));
		// Both colours are set explicitly because a recycled row may still carry blue from a
		// replied record. A missing "replied" value counts as not replied.
		if ("true".equals((String) map.get("replied"))) {
			holder.title1.setTextColor(Color.BLUE);
		}
		else {
			holder.title1.setTextColor(Color.BLACK);
		}
	    return convertView;
	}
}
