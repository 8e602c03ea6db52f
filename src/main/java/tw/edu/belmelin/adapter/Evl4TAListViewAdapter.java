/*
 * Fills a list of three-column rows. Row 0 is shaded as a header and the rows after it alternate
 * two colors. getView binds the "title1" to "title3" entries of each row map into TextViews cached
 * in a ViewHolder on the view's tag. The superclass handles count and item lookup over the same
 * data list.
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

public class Evl4TAListViewAdapter extends SimpleAdapter {

    private static final String TAG = Evl4TAListViewAdapter.class.getSimpleName();

    /**
     * Same list given to the superclass; each row is cast to HashMap and read by fixed keys.
     */
    private List<? extends Map<String, ?>> data;
    private LayoutInflater inflater;
    private Context context;
    private int resource;
    private boolean isClass;

    public Evl4TAListViewAdapter(Context context, List<? extends Map<String, ?>> data,
                                 int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.data = data;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.resource = resource;
    }

    public boolean isClass() {
        return isClass;
    }

    public void setClass(boolean aClass) {
        isClass = aClass;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        String stLang = context.getResources().getString(R.string.app_locale);

        final HashMap<String, ?> map = (HashMap<String, ?>) data.get(position);
        ViewHolder viewHolder;

        // The ViewHolder is created and tagged only on inflation, so getTag on a recycled view
        // returns a holder with all three fields set.
        if (convertView == null) {
            convertView = inflater.inflate(resource, null);
            viewHolder = new ViewHolder();
            viewHolder.title1 = (TextView) convertView.findViewById(R.id.title1);
            viewHolder.title2= (TextView) convertView.findViewById(R.id.title2);
            viewHolder.title3 = (TextView) convertView.findViewById(R.id.title3);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Every position sets a color, so recycled rows never keep a stale one. Position 0 is
        // #5B9BD5, 1 is #D2DEEF, 2 is #EAEFF7 and 3 is #D2DEEF again.
        if(position%2 == 1 && position != 0) {
            convertView.setBackgroundColor(Color.parseColor("#D2DEEF"));
        }
        else if(position != 0) {
            convertView.setBackgroundColor(Color.parseColor("#EAEFF7"));
        }
        else if(position == 0){
            convertView.setBackgroundColor(Color.parseColor("#5B9BD5"));
        }

        // Values must be Strings because of the cast; a missing key gives null text.
        viewHolder.title1.setText((String) map.get("title1"));
        viewHolder.title2.setText((String) map.get("title2"));
        viewHolder.title3.setText((String) map.get("title3"));

        return convertView;
    }

    private class ViewHolder {
        TextView title1, title2, title3;
    }
}
