/*
 * Fills a plain list whose rows show two text fields. The texts come from the "title11" and
 * "title12" entries of each row map. getView does the binding itself from these fixed keys rather
 * than through the superclass mapping, and it caches the two TextViews in a ViewHolder kept as the
 * row view's tag. The superclass still provides the count and item lookup over the same data list.
 */
package tw.edu.belmelin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.edu.belmelin.act.R;

public class Evl4TAClassListViewAdapter extends SimpleAdapter {

    private static final String TAG = Evl4TAClassListViewAdapter.class.getSimpleName();

    /**
     * The same list passed to the superclass. getView reads rows from it by position and casts
     * each row to HashMap.
     */
    private List<? extends Map<String, ?>> data;
    private LayoutInflater inflater;
    private Context context;
    private int resource;
    private boolean isClass;

    public Evl4TAClassListViewAdapter(Context context, List<? extends Map<String, ?>> data,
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

        // The tag is set only when the view is inflated here, so a recycled view always carries a
        // ViewHolder created by this adapter.
        if (convertView == null) {
            convertView = inflater.inflate(resource, null);
            viewHolder = new ViewHolder();
            viewHolder.title11 = (TextView) convertView.findViewById(R.id.title11);
            viewHolder.title12 = (TextView) convertView.findViewById(R.id.title12);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Both texts are set on every call because the view may be recycled from another row.
        viewHolder.title11.setText((String) map.get("title11"));
        viewHolder.title12.setText((String) map.get("title12"));

        return convertView;
    }

    private class ViewHolder {
        TextView title11, title12;
    }
}
