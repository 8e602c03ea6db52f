/*
 * Fills a list of teachers, one TextView per row. The name key follows the app_locale resource.
 * Each row map's "canEvl" value decides whether the name gets a leading full-width asterisk and
 * black text, or plain gray text. The TextView is cached in a ViewHolder on the row's tag, and
 * both text and color are set on every bind so recycled rows keep no stale style.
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

public class EvlQuestionTeacherListViewAdapter extends SimpleAdapter {

    private static final String TAG = EvlQuestionTeacherListViewAdapter.class.getSimpleName();

    /**
     * Same list given to the superclass; rows are cast to HashMap and read by fixed String keys.
     */
    private List<? extends Map<String, ?>> data;
    private LayoutInflater inflater;
    private Context context;
    private int resource;
    private boolean isClass;

    public EvlQuestionTeacherListViewAdapter(Context context, List<? extends Map<String, ?>> data,
                                             int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.data = data;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Only an app_locale of exactly "en" switches to the "teafenam" name key; any other value
        // uses "teacherName".
        boolean isEn = context.getResources().getString(R.string.app_locale).equals("en");

        final HashMap<String, ?> map = (HashMap<String, ?>) data.get(position);
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = inflater.inflate(resource, null);
            viewHolder = new ViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(R.id.title);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // "canEvl" must be present, because equals is called on it. Only the exact string "true"
        // counts as evaluable.
        String canEvl = ((String) map.get("canEvl"));
        boolean canEvaluate = canEvl.equals("true") ? true : false;
        // For an evaluable teacher with name "Lin" the row shows "＊Lin"; otherwise it shows "Lin"
        // unchanged.
        String str = canEvaluate ? "＊" + ((String) map.get(isEn ? "teafenam" : "teacherName")) :
                ((String) map.get(isEn ? "teafenam" : "teacherName"));
        viewHolder.title.setText(str);

        // Color is set in both branches, because a recycled row may have been gray or black
        // before.
        if(canEvl.equals("true")){
            viewHolder.title.setTextColor(Color.BLACK);
        }
        else{
            viewHolder.title.setTextColor(Color.GRAY);
        }


        return convertView;
    }


    private class ViewHolder {
        TextView title;
    }
}
