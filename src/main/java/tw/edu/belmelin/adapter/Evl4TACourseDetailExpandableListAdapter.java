/*
 * Binds an expandable list in which each group is one teacher and its children hold that teacher's
 * statistics. Groups are HashMaps from listDataHeader. Children are looked up in listDataChild
 * under the group position written as a decimal string. getGroupView shows name, number and
 * average score with a valid/invalid dot and hides the right-hand icon. getChildView writes four
 * label-plus-value cells whose labels follow the app_locale resource.
 */
package tw.edu.belmelin.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import tw.edu.belmelin.act.R;

public class Evl4TACourseDetailExpandableListAdapter extends BaseExpandableListAdapter {
    private static final String TAG = Evl4TACourseDetailExpandableListAdapter.class.getSimpleName();
    private Context context;
    /**
     * Raw list. getGroupView casts each element to HashMap and reads the values as String.
     */
    private List listDataHeader;
    /**
     * Keyed by group position as a string. Each group index needs an entry, or getChild and
     * getChildrenCount throw NullPointerException on the missing list.
     */
    HashMap<String, List<HashMap<String,String>>> listDataChild;


    public Evl4TACourseDetailExpandableListAdapter(Context context,
                                            List listDataHeader,
                                            HashMap<String,List<HashMap<String,String>>> listDataChild) {

        this.context = context;
        this.listDataHeader = listDataHeader;
        this.listDataChild = listDataChild;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // For example, group 1 and child 0 read the first map stored under key "1".
        return this.listDataChild.get(groupPosition + "").get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final HashMap childData = (HashMap) getChild(groupPosition, childPosition);
        Log.d(TAG,"childData:" + childData.toString());

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.expandable_item, null);
        }
        // The background is reset to white on every bind, so recycled item views never keep
        // another row's color.
        convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));

        // Locale is taken from the app_locale string resource, not from the device settings; only
        // the exact value "en" selects English labels.
        boolean isEn = context.getResources().getString(R.string.app_locale).equals("en");

        TextView title1= (TextView) convertView.findViewById(R.id.title1);
        TextView title2= (TextView) convertView.findViewById(R.id.title2);
        TextView title3= (TextView) convertView.findViewById(R.id.title3);
        TextView title4= (TextView) convertView.findViewById(R.id.title4);

        // Each cell is a label, a newline, then the value. For example, cntStu "35" in English
        // shows "Students" above "35".
        title1.setText((isEn ? "Students" : "選課人數") + "\n" + (String) childData.get("cntStu"));
        title2.setText((isEn ? "Class hours" : "授課時數") + "\n" + (String) childData.get("cntHr"));
        title3.setText((isEn ? "Volume" : "填卷數") + "\n" + (String) childData.get("cntFill"));
        title4.setText((isEn ? "Fill Rate" : "填卷率") + "\n" + (String) childData.get("cntRate"));

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Fails for a group whose key is absent, because size is called on null.
        return this.listDataChild.get(groupPosition + "").size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        // The group element must be a HashMap holding "valid", "teafnam", "teafno" and "avgScore"
        // as Strings.
        final HashMap groupData = (HashMap) getGroup(groupPosition);
        Log.d(TAG,"groupData:" + groupData.toString());

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.expandable_head, null);
        }

        // Even groups get #D2DEEF and odd groups get #EAEFF7, so neighbouring teachers alternate.
        if (groupPosition % 2 == 0) {
            convertView.setBackgroundColor(Color.parseColor("#D2DEEF"));
        } else {
            convertView.setBackgroundColor(Color.parseColor("#EAEFF7"));
        }


        ImageView status = (ImageView)convertView.findViewById(R.id.img_status);
        // equals is called on the "valid" value, so the key must exist. Only "true" gives the
        // green dot.
        boolean isValid = ((String) groupData.get("valid")).equals("true") ? true : false;
        status.setImageResource(isValid ? R.drawable.cycle_green : R.drawable.cycle_gray);

        ImageView close = (ImageView)convertView.findViewById(R.id.img_list_close);
        // The head layout's right-hand icon is hidden, so headers here have no click action of
        // their own.
        close.setVisibility(View.GONE);

        TextView title1= (TextView) convertView.findViewById(R.id.title1);
        TextView title2= (TextView) convertView.findViewById(R.id.title2);
        TextView title3= (TextView) convertView.findViewById(R.id.title3);

        title1.setText((String) groupData.get("teafnam"));
        title2.setText((String) groupData.get("teafno"));
        title3.setText((String) groupData.get("avgScore"));

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they are declared unstable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
