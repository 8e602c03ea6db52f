/*
 * Shows a course tree as an indented flat list and expands or collapses nodes in place when they
 * are tapped. elements is the visible list the ListView draws, and elementsData holds every node.
 * Expanding copies a node's direct children from elementsData into elements right after it;
 * collapsing removes the deeper run that follows it. Tapping a node without children passes its
 * course fields to the owning MyKMUActivity through startIRSEvent. Both lists are the caller's own
 * ArrayLists, so the caller sees every change made here.
 */
package tw.edu.belmelin.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tw.edu.belmelin.act.MyKMUActivity;
import tw.edu.belmelin.act.R;
import tw.edu.belmelin.view.TreeElement;

/**
 * 檔名：CurrentClassTreeViewAdapter.java
 * <p>
 * 功能簡介：目前課表的列表
 * <p>
 */
public class CurrentClassTreeViewAdapter extends BaseAdapter {
    private static final String TAG = "CurrentClassTreeViewAdapter";

    /**
     * Every node, searched by parent id when a node is expanded; nothing is added to or removed
     * from it here.
     */
    private ArrayList<TreeElement> elementsData;
    /**
     * Visible nodes in display order; when a node's descendants are shown, they sit directly after
     * it with a greater level.
     */
    private ArrayList<TreeElement> elements;
    private LayoutInflater inflater;
    private int indentionBase;
    private MyKMUActivity context;

	/**
	 * 函式名：CurrentClassTreeViewAdapter
	 * <p>
	 * 功能：建置list結構。
	 * <p>
	 * 傳入參數：
	 * <ul>
	 * <li>context：所屬的MyKMUActivity
	 * <li>elements：目前顯示的元素
	 * <li>elementsData：全部的元素
	 * <li>inflater：載入item版面用的LayoutInflater
	 * </ul>
	 */
    public CurrentClassTreeViewAdapter(MyKMUActivity context, 
    	ArrayList<TreeElement> elements, ArrayList<TreeElement> elementsData,
			LayoutInflater inflater) {
    	
        this.context 	= context;
        this.elements	= elements;
        this.elementsData = elementsData;
        this.inflater = inflater;
        // getView multiplies this by level plus one, so a level 0 row gets 50 pixels of left
        // padding and a level 2 row gets 150.
        this.indentionBase 		= 50;
    }

	/**
	 * 函式名：getElements
	 * <p>
	 * 功能：回傳目前顯示的data。
	 * <p>
	 */
    public ArrayList<TreeElement>getElements() {
    	return elements;
    }

	/**
	 * 函式名：getElementsData
	 * <p>
	 * 功能：回傳all data。
	 * <p>
	 */
    public ArrayList<TreeElement> getElementsData() 
    {
    	return elementsData;
    }
    
	/**
	 * 函式名：getCount
	 * <p>
	 * 功能：回傳elements.size()，elements就是目前顯示的資料。
	 * <p>
	 */
    @Override
    public int getCount() 
    {
        return elements.size();
    }

	/**
	 * 函式名：getItem
	 * <p>
	 * 功能：回傳指定條目。
	 * <p>
	 * 傳入參數：
	 * <ul>
	 * <li>int position：指定條目。
	 * </ul>
	 */
    @Override
    public Object getItem(int position) 
    {
        return elements.get(position);
    }

	/**
	 * 函式名：getItemId
	 * <p>
	 * 功能：回傳指定條目的Id。
	 * <p>
	 * 傳入參數：
	 * <ul>
	 * <li>int position：指定條目。
	 * </ul>
	 */
    @Override
    public long getItemId(int position) {
        // The id is the row position, so it changes whenever nodes above are expanded or
        // collapsed.
        return position;
    }

	/**
	 * 函式名：getView
	 * <p>
	 * 功能：放各item資訊於ViewHolder中。
	 * <p>
	 */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        ViewHolder holder;

        //view為null的時候才給予新值，否則為複寫方式(賦予舊值)
        if (convertView == null) 
        {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.irs_current_class_treeview_item, null);
            holder.disclosureImg = (ImageView) convertView.findViewById(R.id.disclosureImg);
            holder.contentText = (TextView) convertView.findViewById(R.id.contentText);
            holder.contentText2 = (TextView) convertView.findViewById(R.id.contentText2);
            convertView.setTag(holder);
        }
        else 
        {
            holder = (ViewHolder) convertView.getTag();
        }

        //TreeElement內容項目初始化
        TreeElement element = elements.get(position);

        //橫的位移數，填補至位移base的倍數
        holder.disclosureImg.setPadding(indentionBase * (element.getLevel() + 1), holder.disclosureImg.getPaddingTop(),
                holder.disclosureImg.getPaddingRight(), holder.disclosureImg.getPaddingBottom());

        //帶入元素的資料(名稱)
        holder.contentText.setText(element.getContentText());
        //內容文字顏色
        holder.contentText.setTextColor(Color.BLACK);

        // The room notice appears only on top-level rows with a non-empty classroom. All other
        // rows hide and clear it, so a recycled row does not keep an earlier notice.
        if(element.getLevel() == 0 && !"".equals(element.getClassRoom()) )
        {
            holder.contentText2.setVisibility(View.VISIBLE);
            holder.contentText2.setText("("+element.getClassRoom()+"教室專屬課程，請開啟藍芽解鎖)");
            holder.contentText2.setTextColor(Color.parseColor("#CB731A"));
        }
        else 
        {
            holder.contentText2.setVisibility(View.GONE);
            holder.contentText2.setText("");
        }

        /*監聽事件(onClick)*/
        convertView.setOnClickListener(new View.OnClickListener() 
        {

            @Override
            public void onClick(View v) {
                // k is the insertion offset: the first child goes to position + 1, the next to
                // position + 2, and so on, keeping dataList order.
                int k = 1;
                // A new listener is attached on every getView call, so position is always this
                // row's current index, even after the view is recycled or the list changes.
                TreeElement clickElement = (TreeElement) CurrentClassTreeViewAdapter.this.getItem(position);
                ArrayList<TreeElement> els 		= CurrentClassTreeViewAdapter.this.getElements();
                ArrayList<TreeElement> dataList 	= CurrentClassTreeViewAdapter.this.getElementsData();
                ViewHolder viewHolder 			= (ViewHolder) v.getTag();

                // A leaf starts the IRS event and leaves both lists unchanged.
                if (!clickElement.isHasChildren()) 
                {
                    startClickEvent(
                            clickElement.getClassRoom(),
                            clickElement.getClassId(),
                            clickElement.getTeacherNo(),
                            clickElement.getClassName(),
                            clickElement.getSeqno());
                } 
                else 
                {
                    if (clickElement.isExpanded()) 
                    {
                        // 收合：移除其後所有較深層的元素
                        clickElement.setExpanded(false);
                        List<TreeElement> tes = new ArrayList<TreeElement>();
                        // Scans forward from the next row and stops at the first row that is not
                        // deeper. Children and all further descendants are removed, while siblings
                        // and later branches stay. Example: clicking a level 0 node at index 2,
                        // with levels 1, 2, 1, 0 at indexes 3 to 6, removes indexes 3 to 5.
                        for (int i = position + 1; i < els.size(); i++) 
                        {
                            if (clickElement.getLevel() < els.get(i).getLevel()) 
                                tes.add(els.get(i));
                            else 
                                break;
                        }
                        els.removeAll(tes);
                        // This makes the ListView call getCount and getView again, which rebinds
                        // every visible row's position and listener.
                        CurrentClassTreeViewAdapter.this.notifyDataSetChanged();
                    }
                    else 
                    {
                        // 展開：將子元素依序插入於點擊元素之後
                        clickElement.setExpanded(true);
                        // Only direct children are inserted, each marked collapsed, so a child
                        // expanded before its parent was collapsed shows closed and its own
                        // children stay hidden until it is tapped.
                        for (TreeElement item : dataList) {
                            if (item.getParendId() == clickElement.getId()) {
                                item.setExpanded(false);
                                els.add(position + k++, item);
                            }
                        }
                        CurrentClassTreeViewAdapter.this.notifyDataSetChanged();
                    }
                }
            }
        });
        return convertView;
    }

	/**
	 * 函式名：startClickEvent
	 * <p>
	 * 功能：交由Activity開始IRS事件。
	 * <p>
	 * 傳入參數：
	 * <ul>
	 * <li>classroom：教室
	 * <li>classId：課程id
	 * <li>teacherNo：教師編號
	 * <li>className：課程名稱
	 * <li>seqno：序號
	 * </ul>
	 */
    private void startClickEvent(String classroom, String classId, String teacherNo, String className, String seqno) 
    {
      // The five course fields are passed to the owning activity unchanged; this adapter keeps no
      // state about the event.
      context.startIRSEvent(classroom, classId, teacherNo, className, seqno);
    }
    
    //holder的設定方法
    static class ViewHolder 
    {
        ImageView disclosureImg;
        TextView contentText;
        TextView contentText2; 
    }
}
