/*
 * Shows one row per student answer: the name with the student number in parentheses, the answer
 * time, and a third line that depends on the question type. Type "99" shows a score, and every
 * other type shows the answer text. Only type "2" also shows a correct or wrong icon. Values are
 * read as strings from each row's map, and views are reused through a ViewHolder.
 */
package tw.edu.belmelin.adapter;

import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.edu.belmelin.act.R;

public class IRSTAStuReplyListViewAdapter extends SimpleAdapter {

	private static final String TAG = "IRSTAStuReplyListViewAdapter";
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
	    ImageView ans;
	}
	
	public IRSTAStuReplyListViewAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		this.data = data;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.resource = resource;
		this.isEnglish = context.getString(R.string.app_locale).equals("en"); 
		WindowManager wm = (WindowManager) context.getSystemService(
				Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		HashMap<String, String> map = (HashMap<String, String>) data.get(position);
	    if (convertView == null) {
	        convertView = inflater.inflate(resource, null);
	        holder = new ViewHolder();
	        holder.title1 = (TextView) convertView.findViewById(R.id.title1);
	        holder.title2= (TextView) convertView.findViewById(R.id.title2);
	        holder.title3 = (TextView) convertView.findViewById(R.id.title3);
	        holder.ans= (ImageView) convertView.findViewById(R.id.ans);
	        convertView.setTag(holder);
	    } else {
	        holder = (ViewHolder) convertView.getTag();
	    }
	    // 設置  holder  intro  title 內容
	    holder.title1.setText((String) map.get("stunam") + "(" + (String) map.get("stuno") + ")");
	    holder.title2.setText((String) map.get("ansTime"));
	    String qutype = (String) map.get("qutype");
	    // The label means score, and the row shows totalScore in place of an answer.
	    if ("99".equals(qutype)) {
	    	holder.title3.setText("分數:" + (String) map.get("totalScore"));
	    }
	    else {
	    	holder.title3.setText("Ans:" + (String) map.get("ansDesc"));
	    }

	    // The icon is ans_ok when "correct" is exactly "true" and ans_cross otherwise, including
	    // when the value is missing. Visibility is set in both branches because a recycled view
	    // may still hold the icon from a type "2" row.
	    if ("2".equals(qutype)) {
	    	holder.ans.setVisibility(View.VISIBLE);
	    	holder.ans.setBackgroundResource("true".equals(((String) map.get("correct"))) ? R.drawable.ans_ok : R.drawable.ans_cross);
	    }
	    else {
	    	holder.ans.setVisibility(View.GONE);
	    }

		return convertView;
	}

}
