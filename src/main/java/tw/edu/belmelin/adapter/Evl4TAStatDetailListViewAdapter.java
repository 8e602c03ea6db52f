/*
 * Binds each row map to a row view with three TextViews, reusing recycled row views through a
 * ViewHolder kept as the view's tag, so findViewById runs only when a row view is first inflated.
 */
package tw.edu.belmelin.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.edu.belmelin.act.R;

/**
 * List adapter for the filled questionnaires of one course: the row number, the row's average
 * score (avgScore) and its joined open answers (title3), in alternating colours.
 */
public class Evl4TAStatDetailListViewAdapter extends SimpleAdapter {

    /**
     * The same list handed to SimpleAdapter; getView reads rows from it by position.
     */
    private List<? extends Map<String, ?>> data;
    private LayoutInflater inflater;
    private int resource;

    public Evl4TAStatDetailListViewAdapter(Context context, List<? extends Map<String, ?>> data,
                                           int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.data = data;
        this.inflater = LayoutInflater.from(context);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Each row must be a HashMap, or this cast throws ClassCastException.
        final HashMap<String, ?> map = (HashMap<String, ?>) data.get(position);
        ViewHolder viewHolder;

        // A null convertView means no recycled row is available, so a new one is inflated and its
        // holder is stored as its tag.
        if (convertView == null) {
            convertView = inflater.inflate(resource, null);
            viewHolder = new ViewHolder();
            viewHolder.title1 = (TextView) convertView.findViewById(R.id.title1);
            viewHolder.title2 = (TextView) convertView.findViewById(R.id.title2);
            viewHolder.title3 = (TextView) convertView.findViewById(R.id.title3);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Set on every call, because a recycled row still carries the colour of its earlier
        // position; odd positions get #D2DEEF, even ones #EAEFF7.
        convertView.setBackgroundColor(Color.parseColor(position % 2 == 1 ? "#D2DEEF" : "#EAEFF7"));

        // 1-based row number: position 0 shows "1".
        viewHolder.title1.setText("" + (position + 1));
        // Values must be Strings or null; any other type makes the cast throw.
        viewHolder.title2.setText((String) map.get("avgScore"));
        viewHolder.title3.setText((String) map.get("title3"));

        return convertView;
    }

    private class ViewHolder {
        TextView title1, title2, title3;
    }
}
