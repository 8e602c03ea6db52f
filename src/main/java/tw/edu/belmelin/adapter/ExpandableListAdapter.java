/*
 * Feeds an Android ExpandableListView from a list of group maps and a map of child-map lists,
 * where the child lists are keyed by the group position written as a decimal string. Group rows
 * show three group fields, a status icon and an alternating background. Child rows show four
 * labelled counts, in English or Chinese depending on a locale string resource. Tapping a group's
 * right icon starts EvlTAStatDetailActivity with every group field copied into the intent. Both
 * row views reuse the recycled convertView when one is passed in, and inflate their layout
 * otherwise.
 */
package tw.edu.belmelin.adapter;

import android.content.Context;
import android.content.Intent;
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

import tw.edu.belmelin.act.EvlTAStatDetailActivity;
import tw.edu.belmelin.act.R;

public class ExpandableListAdapter  extends BaseExpandableListAdapter {

    private static final String TAG = ExpandableListAdapter.class.getSimpleName();

    private Context context;

    /**
     * Each element is cast to a HashMap of String values when its row is drawn, and its index is
     * the group position.
     */
    private List listDataHeader;
    /**
     * Every group position needs an entry here, because the lookups call get and then size or get
     * on the result without a check.
     */
    HashMap<String, List<HashMap<String,String>>> listDataChild;

    public ExpandableListAdapter(Context context, List listDataHeader,
                                 HashMap<String, List<HashMap<String,String>>> listDataChild) {
        this.context = context;
        this.listDataHeader = listDataHeader;
        this.listDataChild = listDataChild;
    }



    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // The key is built by string concatenation, so group 3 reads the list stored under "3".
        return this.listDataChild.get(groupPosition+"").get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which is why hasStableIds reports false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final HashMap childData = (HashMap) getChild(groupPosition, childPosition);

        Log.d(TAG, "childData:" + childData.toString());

        // A recycled row already holds the child layout, so inflation happens only for new rows.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.expandable_item, null);
        }

        // The background is reset on every bind because a recycled view keeps whatever was set
        // before.
        convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));

        // The resource value decides the label language, and only the exact value "en" selects
        // English.
        boolean isEnglish = context.getResources().getString(R.string.app_locale).equals("en");

        TextView title1View = (TextView) convertView.findViewById(R.id.title1);
        TextView title2View = (TextView) convertView.findViewById(R.id.title2);
        TextView title3View = (TextView) convertView.findViewById(R.id.title3);
        TextView title4View = (TextView) convertView.findViewById(R.id.title4);

        // A missing map key concatenates as "null", so with cntStu "35" in English the cell reads
        // "Students\n35", and with no cntStu it reads "Students\nnull".
        title1View.setText((isEnglish ?  "Students\n" : "選課人數\n") + (String) childData.get("cntStu") );
        title2View.setText((isEnglish ?  "Class hours\n":  "授課時數\n") + (String) childData.get("cntHr") );
        title3View.setText((isEnglish ?  "Volume\n" : "填卷數\n") + (String) childData.get("cntFill") );
        title4View.setText((isEnglish ?  "Fill Rate\n" : "填卷率\n") + (String) childData.get("cntRate") );

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.listDataChild.get(groupPosition+"").size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return listDataHeader.get(groupPosition);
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
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {

        final HashMap groupData = (HashMap) getGroup(groupPosition);
        Log.d(TAG, "groupData:" + groupData.toString());

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.expandable_head, null);
        }

        // Even positions get the darker shade, so groups 0 and 2 use #D2DEEF and group 1 uses
        // #EAEFF7.
        int index = groupPosition;
        if( index % 2 == 0)
            convertView.setBackgroundColor(Color.parseColor("#D2DEEF"));
        else
            convertView.setBackgroundColor(Color.parseColor("#EAEFF7"));

        ImageView leftIcon = (ImageView) convertView.findViewById(R.id.img_status);
        // Only the exact string "true" shows the green icon, and any other value shows gray.
        leftIcon.setImageResource((((String) groupData.get("valid")).equals("true")) ? R.drawable.cycle_green : R.drawable.cycle_gray);

        ImageView rightIcon = (ImageView) convertView.findViewById(R.id.img_list_close);

        // Opens the detail page, passing every group field as an extra
        rightIcon.setOnClickListener(new View.OnClickListener() {
            // The listener is set again on every bind, so a recycled header always opens the group
            // it currently shows.
            @Override
            public void onClick(View v) {
                Log.d(TAG, "HeaderRightIcon click:");

                Intent intent = new Intent(context, EvlTAStatDetailActivity.class);
                for(String key : (Iterable<String>) groupData.keySet())
                {
                    String value = (String) groupData.get(key);
                    intent.putExtra(key, value);
                }

                // Android requires this flag when an activity is started from a Context that is
                // not itself an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //準備啟動新activity

                context.startActivity(intent);
            }
        });

        TextView title1View = (TextView) convertView.findViewById(R.id.title1);
        TextView title2View = (TextView) convertView.findViewById(R.id.title2);
        TextView title3View = (TextView) convertView.findViewById(R.id.title3);

        title1View.setText((String) groupData.get("chineseCo"));
        title2View.setText((String) groupData.get("seqno"));
        title3View.setText((String) groupData.get("avgScore"));

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Returning false tells the list that ids may change, so it does not rely on them to keep
        // expansion state across data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children report as selectable, so taps on child rows reach any child click listener set
        // on the list.
        return true;
    }
}
