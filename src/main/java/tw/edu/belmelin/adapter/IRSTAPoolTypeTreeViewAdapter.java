/*
 * Shows a flat, indented list that works as a collapsible tree. elements holds the rows now
 * visible and is edited in place, while elementsData holds every node and is only read, to find
 * children when a branch opens. Each row's click listener expands a branch, collapses it, or, for
 * a node without children, passes the node's class id and level to the activity's getPoolData.
 * Every change to the visible list is followed by notifyDataSetChanged so the list redraws.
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

import tw.edu.belmelin.act.IRS4TAActivity;
import tw.edu.belmelin.act.R;
import tw.edu.belmelin.view.TreeElement;

public class IRSTAPoolTypeTreeViewAdapter extends BaseAdapter{
    private static final String TAG = "IRSTAPoolTypeTreeViewAdapter";
    /**
     * Visible rows in display order; the adapter inserts into and removes from this same list
     * object, so the list passed in by the caller changes too.
     */
    private ArrayList<TreeElement> elements;
    /**
     * Full node set, scanned in its own order for nodes whose parent id matches an expanded node.
     */
    private ArrayList<TreeElement> elementsData;
    private LayoutInflater inflater;
    private IRS4TAActivity context;

    /**
     * Pixels of left padding per tree level; set to 50 in the constructor.
     */
    private int indentionBase;

    public IRSTAPoolTypeTreeViewAdapter(IRS4TAActivity context, ArrayList<TreeElement> elements, ArrayList<TreeElement> elementsData, LayoutInflater inflater) {
        this.context = context;
        this.elements = elements;
        this.elementsData = elementsData;
        this.inflater = inflater;
        this.indentionBase = 50;
    }

    public ArrayList<TreeElement> getElements() {
        return elements;
    }

    public ArrayList<TreeElement> getElementsData() {
        return elementsData;
    }

    @Override
    public int getCount() {
        return elements.size();
    }

    @Override
    public Object getItem(int position) {
        return elements.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so it shifts whenever rows are inserted or removed above.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.irs_current_class_treeview_item, null);
            holder = new ViewHolder();
            holder.disclosureImg = (ImageView) convertView.findViewById(R.id.disclosureImg);
            holder.contentText = (TextView) convertView.findViewById(R.id.contentText);
            holder.contentText2 = (TextView) convertView.findViewById(R.id.contentText2);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Left padding is indentionBase × (level + 1): level 0 gives 50 px and level 2 gives 150
        // px; the other three paddings are kept as they are.
        TreeElement data = elements.get(position);

        // 設定縮排
        holder.disclosureImg.setPadding(
                indentionBase * (data.getLevel() + 1),
                holder.disclosureImg.getPaddingTop(),
                holder.disclosureImg.getPaddingRight(),
                holder.disclosureImg.getPaddingBottom());

        holder.contentText.setText(data.getContentText());
        holder.contentText.setTextColor(Color.BLACK);
        // The second text line is hidden on every row.
        holder.contentText2.setVisibility(View.GONE);


        // 每個項目設定點選監聽器,展開或收合子項目,最底層則觸發點選事件
        convertView.setOnClickListener(new View.OnClickListener() {
            // A new listener is attached on every bind, replacing the one left on a recycled view,
            // so position always refers to the row now shown.
            @Override
            public void onClick(View v) {
                // 點選到的物件
                TreeElement demo = (TreeElement) getItem(position);

                // 宣告暫存用的集合
                ArrayList<TreeElement> treeNode = getElements();
                ArrayList<TreeElement> treeNode2 = getElementsData();

                // 點選到的Layout
                ViewHolder viewHolder = (ViewHolder) v.getTag();

                // 最底層
                if (demo.isHasChildren() == false) {
                    // A leaf only reports its class id and level to the activity; the tree rows
                    // stay unchanged.
                    IRSTAPoolTypeTreeViewAdapter.this.startClickEvent(demo.getClassId(), demo.getLevel());
                }
                // 有子項目(被Fold的樹枝)
                else if (demo.isExpanded() == true && demo.isHasChildren() == true) {
                    // 將該節點设置為非展开狀態
                    demo.setExpanded(false);

                    // 宣告暫存區
                    ArrayList<TreeElement> temp = new ArrayList<TreeElement>();

                    // 從現在開始,尋找下一樹枝所有的子項目,因為是Expanded -> Fold,所以要把全部子項目一起刪除
                    for (int i=position+1 ; i<treeNode.size() && demo.getLevel()<treeNode.get(i).getLevel() ; i++) {
                        // Descendants are the consecutive rows after the clicked one with a deeper
                        // level, and the scan stops at the first row that is not deeper. For
                        // example, a level-1 node at position 2 followed by levels 2, 3, 2, 1
                        // collects positions 3 to 5.
                        temp.add(treeNode.get(i));
                    }
                    // 刪除
                    treeNode.removeAll(temp);
                    // 重新繪製整個TreeViewAdapter
                    IRSTAPoolTypeTreeViewAdapter.this.notifyDataSetChanged();
                }
                // 有子項目(被Expand的樹枝)
                else if (demo.isExpanded() == false && demo.isHasChildren() == true) {
                    // Only direct children are inserted; grandchildren return only when each child
                    // is expanded in turn.
                    demo.setExpanded(true);

                    // x is the offset after the clicked row: the first matching child goes to
                    // position+1 and the next to position+2, keeping elementsData order.
                    int x=1;
                    for (TreeElement child : treeNode2) {
                        // Children are reset to collapsed so that a later click on one of them
                        // takes the expand branch and inserts its own children.
                        if ( child.getParendId() == demo.getId() ) {
                            // 先将缩展状态設定為false，以便展開時判斷是否有被Fold過
                            child.setExpanded(false);
                            treeNode.add(position+x, child);
                            x++;
                        }
                    }
                    IRSTAPoolTypeTreeViewAdapter.this.notifyDataSetChanged();
                }
            }
        });

        return convertView;

    }

    /**
     * Holds the three row views found at inflation; it is stored as the row's tag so recycled rows
     * skip findViewById.
     */
    static class ViewHolder {
        ImageView disclosureImg;
        TextView contentText;
        TextView contentText2;
    }

    /**
     * Passes the leaf's class id and level to the activity's getPoolData as queueId and targetSeq.
     */
    private void startClickEvent(String queueId, int targetSeq) {
        context.getPoolData(queueId, targetSeq);
    }
}
