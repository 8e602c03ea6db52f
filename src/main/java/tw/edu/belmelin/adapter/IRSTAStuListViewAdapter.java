/*
 * Lists sequence entries, each with a description and two buttons: one shows or hides the entry's
 * student list, and the other sends the entry's seqno and description to the activity's setSeqNo.
 * The student list arrives as a JSON array string and is shown one name per line. The toggle state
 * for each position is kept in title3States so that recycled rows show the state last chosen.
 * Toggling the last row also asks the activity to scroll to the end.
 */
package tw.edu.belmelin.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import tw.edu.belmelin.act.IRS4TAActivity;
import tw.edu.belmelin.act.R;

public class IRSTAStuListViewAdapter extends SimpleAdapter {

	private static final String TAG = "IRSTAStuListViewAdapter";
	private IRS4TAActivity context;
	private List<? extends Map<String, ?>> data;
	private LayoutInflater inflater; 
	private int resource;
	private LinearLayout alertView;
	protected Display display;
	private boolean isEnglish = false;
	/**
	 * Maps a row position to the visibility last chosen for that row's student list. Rows never
	 * toggled have no entry and fall back to the layout default.
	 */
	private Map<Integer, Integer> title3States = new HashMap<Integer, Integer>();

	private class ViewHolder {
	    Button btn1;
	    Button btn2;
	    TextView title1;
	    TextView title3;
	    /**
	     * Visibility of title3 as inflated from the layout, captured once per row view before any
	     * toggle changes it.
	     */
	    int title3Default;
	}

	public IRSTAStuListViewAdapter(IRS4TAActivity context,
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
	        holder.btn1 = (Button) convertView.findViewById(R.id.btn1);
	        holder.btn2 = (Button) convertView.findViewById(R.id.btn2);
	        holder.title1 = (TextView) convertView.findViewById(R.id.title1);
	        holder.title3 = (TextView) convertView.findViewById(R.id.title3);
	        holder.title3Default = holder.title3.getVisibility();
	        convertView.setTag(holder);
	    } else {
	        holder = (ViewHolder) convertView.getTag();
	    }
	    // 設置  holder  intro  title 內容
		if ("all".equals((String) map.get("seqno"))) {
			holder.btn1.setVisibility(View.INVISIBLE); 
	    }
	    else {
			holder.btn1.setVisibility(View.VISIBLE);	    	
	    }
	    holder.title1.setText((String) map.get("seqDesc"));
	    holder.title3.setText((String) map.get("stuList"));
        JSONArray jsonArray;
	    List<String> stuList = new ArrayList<String>();
        try {
			// Each array element becomes one line; for example, ["A","B"] shows as "A\nB". If the
			// string is not a valid JSON array, the stack trace is printed and the text becomes
			// empty.
			jsonArray = new JSONArray((String) map.get("stuList"));
			for (int i=0; i<jsonArray.length(); i++) {
				stuList.add(jsonArray.getString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();  
		}
	    String stuString = TextUtils.join("\n", stuList);
	    holder.title3.setText(stuString);
	    Integer title3State = title3States.get(position);
	    // Restores the remembered state for this position, because the view may be recycled from a
	    // row that was toggled differently.
	    holder.title3.setVisibility(title3State != null ? title3State : holder.title3Default);
		final ViewHolder holder2 = holder;
		holder.btn1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Flips between GONE and VISIBLE. An INVISIBLE value counts as shown, so the first
				// click sets it to GONE.
				int vis = (holder2.title3.getVisibility() == View.GONE) ? View.VISIBLE : View.GONE;
				holder2.title3.setVisibility(vis);
				title3States.put(position, vis);
				// For the last row, the activity's scrollToEnd is called after every toggle,
				// whether the list was shown or hidden.
				if (position == data.size()-1) {
					IRSTAStuListViewAdapter.this.context.scrollToEnd();
				}
			}
		});
		holder.btn2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				IRSTAStuListViewAdapter.this.context.setSeqNo((String) map.get("seqno"), (String) map.get("seqDesc"));
			}
		});
	    return convertView;
	}

}
