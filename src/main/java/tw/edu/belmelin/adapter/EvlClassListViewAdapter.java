/*
 * Fills a list of courses to be evaluated. Each row map drives a class icon, a course title and a
 * status that combines the text in title12 with the badge img2. The isClass flag, set through
 * setClass before the list draws, chooses between course-questionnaire status and
 * teaching-evaluation status. Because views are recycled, getView first resets visibility and
 * badge state and then applies each rule in order. The final netVtlt check decides whether title12
 * is shown at all.
 */
package tw.edu.belmelin.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.edu.belmelin.act.R;

public class EvlClassListViewAdapter extends SimpleAdapter {

    private static final String TAG = EvlClassListViewAdapter.class.getSimpleName();

    private List<? extends Map<String, ?>> data;
    private LayoutInflater inflater;
    private Context context;
    private int resource;
    /**
     * False until setClass is called. getView reads it on every bind, so changing it takes effect
     * on the next redraw.
     */
    private boolean isClass;

    public EvlClassListViewAdapter(Context context, List<? extends Map<String, ?>> data,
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

        // English is used only when the app_locale resource equals "en"; it selects the
        // "englishco" title key instead of "chineseCo".
        boolean isEn = context.getResources().getString(R.string.app_locale).equals("en");

        final HashMap<String, ?> map = (HashMap<String, ?>) data.get(position);
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = inflater.inflate(resource, null);
            viewHolder = new ViewHolder();
            viewHolder.img1 = (ImageView) convertView.findViewById(R.id.img1);
            viewHolder.img2 = (TextView) convertView.findViewById(R.id.img2);
            viewHolder.title11 = (TextView) convertView.findViewById(R.id.title11);
            viewHolder.title12= (TextView) convertView.findViewById(R.id.title12);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Defaults are restored before the rules below, because a recycled row may carry a hidden
        // icon or a leftover count from another course.
        viewHolder.img1.setVisibility(View.VISIBLE);
        viewHolder.img2.setVisibility(View.VISIBLE);
        viewHolder.img2.setBackgroundResource(R.drawable.pen2);
        viewHolder.img2.setText("");
        viewHolder.title12.setVisibility(View.VISIBLE);


        // An empty seqno hides the icon but keeps its space. A "Y" in pblYn uses icon_classb.
        // Otherwise the fourth character of seqno picks the icon, so seqno must be at least four
        // characters long or substring throws.
        if("".equals(map.get("seqno"))){
            viewHolder.img1.setVisibility(View.INVISIBLE);
        }
        else if("Y".equals(map.get("pblYn"))){
            viewHolder.img1.setBackgroundResource(R.drawable.icon_classb);
        }
        else{
            // For seqno "xyz3", substring(3,4) gives "3", which maps to icon_class3.
            String classNo = ((String)map.get("seqno")).substring(3,4);
            viewHolder.img1.setBackgroundResource(getClassBgByClassNo(classNo));
        }


        if("Y".equals(map.get("pblYn"))){
            // For "Y" rows the title is rmk, a space, then the course name.
            viewHolder.title11.setText(((String) map.get("rmk")) + " " +
                    ((String) map.get(isEn ? "englishco" : "chineseCo")));
        }
        else{
            viewHolder.title11.setText((String) map.get(isEn ? "englishco" : "chineseCo"));
        }


        if(isClass) {
            if("Y".equals(map.get("qfcFilled"))){
                viewHolder.title12.setText("課程問卷已經填寫完成");
                viewHolder.img2.setBackgroundResource(R.drawable.check_icon);
            }
            else{
                viewHolder.title12.setText("課程問卷還未填寫");
                viewHolder.img2.setBackgroundResource(R.drawable.pen2);
            }
        }
        else{
            // Both counts "0" means nothing has been filled yet. A non-zero cntN puts the number
            // inside a green circle and hides the text. cntN "0" with cntY non-zero falls to the
            // last branch and shows the check icon.
            if("0".equals(map.get("cntY")) && "0".equals(map.get("cntN"))){
                viewHolder.title12.setText("教學評量還未填寫");
                viewHolder.img2.setBackgroundResource(R.drawable.pen2);
            }
            else if(!"0".equals(map.get("cntN"))){
                viewHolder.title12.setText("教學評量尚有" + ((String) map.get("cntN"))+ "份還未填寫");
                viewHolder.title12.setVisibility(View.GONE);
                // For cntN "2" the badge shows "2" in white on cycle_green_btn, replacing the
                // empty text set earlier.
                viewHolder.img2.setText((String) map.get("cntN"));
                viewHolder.img2.setTextColor(Color.WHITE);
                viewHolder.img2.setBackgroundResource(R.drawable.cycle_green_btn);
            }
            else if("0".equals(map.get("cntN"))){
                viewHolder.title12.setText("教學評量已經填寫完成");
                viewHolder.img2.setBackgroundResource(R.drawable.check_icon);
            }
        }

        // This runs last and overrides the visibility set above. title12 ends up visible only for
        // "Y" rows, and then its text is replaced; img2 keeps whatever badge was chosen.
        if("Y".equals(map.get("netVtlt"))){
            viewHolder.title12.setText(isEn ? "It's the other questionnaire" : "本課程為其他評量");
            viewHolder.title12.setVisibility(View.VISIBLE);
        }
        else{
            viewHolder.title12.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Each input is one character, so contains works as equality here. "2" gives icon_class2, and
     * any character other than 1 to 4 keeps the icon_class1 default.
     */
    public int getClassBgByClassNo(String no){
        int imgRes = R.drawable.icon_class1;
        if(no.contains("1"))
            imgRes = R.drawable.icon_class1;
        else if(no.contains("2"))
            imgRes = R.drawable.icon_class2;
        else if(no.contains("3"))
            imgRes = R.drawable.icon_class3;
        else if(no.contains("4"))
            imgRes = R.drawable.icon_class4;

        return imgRes;
    }

    /**
     * Caches the four child views so recycled rows skip findViewById. img2 is a TextView so it can
     * show a count on top of its background.
     */
    private class ViewHolder {
        ImageView img1;
        TextView img2;
        TextView title11, title12;
    }
}
