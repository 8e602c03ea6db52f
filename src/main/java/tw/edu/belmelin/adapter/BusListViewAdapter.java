/*
 * Fills shuttle bus list rows from maps holding "name" and "time". A "time" of "0" shows red
 * status text with the arriving-bus image and its animation. Values "1" to "3" show animated green
 * status text with the approaching-bus image. Any other value, null included, shows white
 * arrival-time text with both images hidden. Recycled rows are reset first so no image or
 * animation carries over from the row they showed before.
 */
package tw.edu.belmelin.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import tw.edu.belmelin.act.R;

/**
 * 檔名：BusListViewAdapter.java
 * <p>
 * 功能簡介：接駁車的列表清單，將資料與清單框一起結合填入資料
 * <p>
 */
public class BusListViewAdapter extends SimpleAdapter {
  private static final String TAG = "BusListViewAdapter";

  private List<? extends Map<String, ?>> data;
  private LayoutInflater inflater;
  private Context context;
  private int resource;

	/**
	 * 函式名：BusListViewAdapter <br>
	 * 功能：為實作的SimpleAdapter預設建構函式。 <br>
	 * 傳入參數：
	 * <ul>
	 * <li>Context context：一個 Context物件
	 * <li>List<? extends Map<String, ?>> data：清單資料
	 * <li>int resource:ListView中item項目規範的xml檔參考id。
	 * <li>String[] from:記錄資料存取時的key資料。
	 * <li>int[] to:ListView item項目xml中，顯示資料元件的參考id。
	 * </ul>
	 */
  public BusListViewAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from,
                            int[] to) {
    super(context, data, resource, from, to);
    this.data = data;
    this.context = context;
    this.inflater = LayoutInflater.from(context);
    this.resource = resource;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    Map<String, ?> map = data.get(position); // position為listview的索引
	// The value must be a String or null; the cast fails for other types.
	String time 		= (String) map.get("time");
    ViewHolder holder 	= null;
    Animation anim 		= null;

    // 判斷convertView是否有資料 有資料：取出item顯示元件資料元件
    // convertView是空，取代原holder中的資料，並將資料元件塞入holder物件中
    if (convertView == null) {
      convertView 	    = inflater.inflate(resource, null);

      holder 		    = new ViewHolder();
      holder.title 	    = (TextView) convertView.findViewById(R.id.title);
      holder.content 	= (TextView) convertView.findViewById(R.id.content);
      holder.imageView01= (ImageView) convertView.findViewById(R.id.imageView01);
      holder.imageView02= (ImageView) convertView.findViewById(R.id.imageView02);
      convertView.setTag(holder);
    } else {
      holder 			= (ViewHolder) convertView.getTag();
      // Both images are hidden and every animation is cleared here, because the checks below only
      // ever turn an image on. Without this reset, a recycled row would keep the previous row's
      // bus image.
      holder.imageView01.setVisibility(View.GONE);
      holder.imageView02.setVisibility(View.GONE);
      holder.imageView01.invalidate();
      holder.imageView02.invalidate();
      holder.imageView01.setAnimation(null);
      holder.imageView02.setAnimation(null);
      holder.content.setAnimation(null);
    }

	// 清單資料 名稱置入顯示元件
	holder.title.setText(map.get("name") + "");
	// A missing "name" is concatenated as the text null.
	holder.title.setTextColor(Color.WHITE);

    // 清單資料 車子要幾點幾分到 /"到站時間:"
    holder.content.setText("到站時間:" + (time == null ? "" : time));

    // 清單資料 "0"-> 進站中 ; "1"、"2"、"3" -> 即將到站
    if("0".equals(time))
    {
      // For "0" the arrival text set just above is replaced. Times are matched as exact strings,
      // so "00" or " 0" fall through to the default branch.
      holder.content.setTextColor(Color.RED);
      holder.content.setText("進站中");
    }else if("1".equals(time) || "2".equals(time) || "3".equals(time))
    {
      holder.content.setText("即將到站");
      // A new Animation is loaded for each bound row, and setAnimation attaches it to the
      // TextView.
      anim = AnimationUtils.loadAnimation(context, R.anim.bus_anim2);
      holder.content.setTextColor(Color.argb(0xff, 0x00, 0x64, 0x00));
      holder.content.setAnimation(anim);
    }else {
      // The colour is set back to white because a recycled row may still carry the red or green
      // set by an earlier bind.
      holder.content.setTextColor(Color.WHITE);
    }

    // 清單資料 顯示接駁車動畫圖案(進站中的車)
    if("0".equals(time)) {
      // This test is separate from the text branch above, so both must list the same time values
      // or the image and the text would disagree.
      anim = AnimationUtils.loadAnimation(context, R.anim.bus_anim1);
      holder.imageView01.setVisibility(View.VISIBLE);
      holder.imageView01.setAnimation(anim);
    }

    // 清單資料 顯示接駁車動畫圖案(即將到站的車 )，
    if("1".equals(time) || "2".equals(time) || "3".equals(time)) {
      // Shown only for "1", "2" and "3", matching the "即將到站" text branch.
      holder.imageView02.setVisibility(View.VISIBLE);
      anim = AnimationUtils.loadAnimation(context, R.anim.bus_anim3);
      holder.imageView02.setAnimation(anim);
    }
    // Invalidating after the visibility and animation changes makes both images redraw in their
    // new state.
    holder.imageView01.invalidate();
	holder.imageView02.invalidate();

    return convertView;
  }

	/**
	 * 類別名：ViewHolder
	 * 功能：儲存item中的顯示元件。
	 */
  private class ViewHolder {
    TextView title;
    TextView content;
    ImageView imageView01;
    ImageView imageView02;
  }
}
