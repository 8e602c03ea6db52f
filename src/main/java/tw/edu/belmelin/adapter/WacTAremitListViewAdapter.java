/*
 * Renders records of dates, amounts, content and accounts into list rows, one map per row. getView
 * inflates the row layout only when no reusable view is passed in, caches four text views in a
 * ViewHolder set as the view's tag, and stripes the row by even or odd position. The title11 and
 * title12 views show "payDate" and "amount", title21 shows "content" and title31 shows "account".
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

public class WacTAremitListViewAdapter extends SimpleAdapter {

    private final static String TAG = WacTAremitListViewAdapter.class.getSimpleName();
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

    public WacTAremitListViewAdapter(Context context,
                                     List<? extends Map<String, ?>> data, int resource,
                                     String[] from, int[] to) {
        super(context, data, resource, from, to);
        // getView reads rows by position from this same list, which SimpleAdapter also uses for
        // its row count, so the two stay in step.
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
            vHolder.title12 = (TextView) convertView.findViewById(R.id.title12);
            vHolder.title21 = (TextView) convertView.findViewById(R.id.title21);
            vHolder.title31 = (TextView) convertView.findViewById(R.id.title31);

            // With the holder on the tag, a view passed back for reuse skips the four lookups in
            // the else branch.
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

        // The raw cast requires each row to be a HashMap; any other Map implementation throws
        // ClassCastException.
        HashMap<String, ?> hashMap = (HashMap) data.get(position);

        TextView textView1 = vHolder.title11;
        TextView textView12 = vHolder.title12;
        TextView textView2 = vHolder.title21;
        TextView textView3 = vHolder.title31;

        //TODO: 目前只有中文
        textView1.setText((CharSequence) hashMap.get("payDate"));
        textView12.setText((CharSequence) hashMap.get("amount"));
        textView2.setText((CharSequence) hashMap.get("content"));
        textView3.setText((CharSequence) hashMap.get("account"));

        return convertView;
    }

    private class ViewHolder {
        TextView title11;
        TextView title12;
        TextView title21;
        TextView title31;
    }
}
