/*
 * Binds an expandable list of course groups and their per-item rows. Each group is a HashMap taken
 * from listDataHeader by position. Its children come from listDataChild under the group's position
 * written as a decimal string. getGroupView fills the course fields and a status dot, and makes
 * the right-hand icon open EvlTACourseDetailActivity carrying every group entry as an extra.
 * getChildView fills one key/value row with alternating shading and a highlighted first row.
 * Recycled views are re-filled on every call, so each visual property is set on every path.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import tw.edu.belmelin.act.EvlTACourseDetailActivity;
import tw.edu.belmelin.act.R;

public class EVvl4TACourseExpandableListAdapter extends BaseExpandableListAdapter {
    private static final String TAG = EVvl4TACourseExpandableListAdapter.class.getSimpleName();
    private Context context;
    /**
     * Raw list. getGroupView casts each element to HashMap and reads its values as String.
     */
    private List listDataHeader;
    /**
     * Keyed by group position as a string ("0", "1", ...). Every position from 0 to the group
     * count minus one needs an entry, otherwise getChild and getChildrenCount call a method on
     * null and throw NullPointerException.
     */
    HashMap<String, List<HashMap<String,String>>> listDataChild;


    public EVvl4TACourseExpandableListAdapter(Context context,
                                             List listDataHeader,
                                             HashMap<String,List<HashMap<String,String>>> listDataChild) {

        this.context = context;
        this.listDataHeader = listDataHeader;
        this.listDataChild = listDataChild;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Group position 2 becomes key "2"; the child is then taken by its index in that list.
        return this.listDataChild.get(groupPosition + "").get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are bare positions, which matches hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final HashMap childData = (HashMap) getChild(groupPosition, childPosition);
        Log.d(TAG,"childData:" + childData.toString());

        // A view is inflated only when there is none to recycle. A reused view may still hold
        // another row's state, so everything below is set again on each call.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.evl_ta_cour_expandable_item, null);
        }
        // The divider shows only above the first child. It is also hidden explicitly, because a
        // recycled first-row view would otherwise keep it visible.
        View line = convertView.findViewById(R.id.line1);
        if(childPosition == 0){
            line.setVisibility(View.VISIBLE);
        }
        else{
            line.setVisibility(View.GONE);
        }
        LinearLayout root = (LinearLayout) convertView.findViewById(R.id.root);
        // Even/odd shading comes first and row 0 is then overridden. Child 0 gets #FFCC99, child 1
        // gets #FFE8CB and child 2 gets #FFF4E7.
        if(childPosition % 2 == 0){
            root.setBackgroundColor(Color.parseColor("#FFF4E7"));
        }
        else{
            root.setBackgroundColor(Color.parseColor("#FFE8CB"));
        }
        if(childPosition == 0){
            root.setBackgroundColor(Color.parseColor("#FFCC99"));
        }

        TextView title1= (TextView) convertView.findViewById(R.id.title1);
        TextView title2= (TextView) convertView.findViewById(R.id.title2);
        TextView title3= (TextView) convertView.findViewById(R.id.title3);

        String field;
        // When the app_locale string resource equals "en" the English key column stKeyEng is
        // shown, otherwise stKey.
        field = context.getResources().getString(R.string.app_locale).equals("en")?
                "stKeyEng" : "stKey";
        title1.setText((String) childData.get(field));
        // The value columns use the same keys in every locale.
        title2.setText((String) childData.get("stValAll"));
        title3.setText((String) childData.get("stValValid"));

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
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

        // Group entries must be HashMaps with String values; the click handler below casts every
        // value to String.
        final HashMap groupData = (HashMap) getGroup(groupPosition);
        Log.d(TAG,"groupData:" + groupData.toString());

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.evl_ta_cour_expandable_head, null);
        }

        // Alternating group shading: group 0 is #D2DEEF and group 1 is #EAEFF7.
        if (groupPosition % 2 == 0) {
            convertView.setBackgroundColor(Color.parseColor("#D2DEEF"));
        } else {
            convertView.setBackgroundColor(Color.parseColor("#EAEFF7"));
        }


        ImageView status = (ImageView)convertView.findViewById(R.id.img_status);
        status.setVisibility(View.VISIBLE);
        // "valid" must be present, because equals is called on it. Only the exact string "true"
        // gives the green dot; any other value gives gray.
        boolean isValid = ((String) groupData.get("valid")).equals("true") ? true : false;
        status.setImageResource(isValid ? R.drawable.cycle_green : R.drawable.cycle_gray);

        final ImageView close = (ImageView)convertView.findViewById(R.id.img_list_close);
        // A new listener is attached on every bind and captures this call's groupData, so a
        // recycled header always opens the group it currently shows.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG,"HeaderRightIcon click:");
                Intent intent = new Intent(context, EvlTACourseDetailActivity.class);
                // Every key of the group map is forwarded as a String extra, so the detail screen
                // receives the whole group record.
                for (Object i : groupData.keySet()) {
                    intent.putExtra((String)i , (String) groupData.get(i));
                }
                // Starting an activity from a Context that is not an Activity requires
                // FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);


            }
        });

        TextView title1= (TextView) convertView.findViewById(R.id.title1);
        TextView title2= (TextView) convertView.findViewById(R.id.title2);
        TextView title3= (TextView) convertView.findViewById(R.id.title3);
        TextView title4= (TextView) convertView.findViewById(R.id.title4);


        title1.setText((String) groupData.get("chinsesCo"));
        title2.setText((String) groupData.get("seqno"));
        // The student-count label is fixed text around cntStu and is not switched by app_locale.
        title3.setText("選課:" + (String) groupData.get("cntStu") + "人");
        title4.setText((String) groupData.get("avgScore"));

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
