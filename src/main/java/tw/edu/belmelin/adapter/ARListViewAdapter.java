/*
 * Builds list rows that show a title, a distance and a pointer icon turned to each item's angle.
 * getView fills a new or recycled row from the map at its position, reading the keys "title", "d"
 * and "angle". It then passes the row's current icon to drawableToBitmap, which draws it rotated
 * into a fresh bitmap, and that bitmap replaces the icon. listbg and isSensorExist are set from
 * outside and read on every getView call.
 */
package tw.edu.belmelin.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import tw.edu.belmelin.act.R;

public class ARListViewAdapter extends SimpleAdapter {
  private static final String TAG = "ARListViewAdapter";

  private List<? extends Map<String, ?>> data;
  private LayoutInflater inflater;
  private Context context;
  private int resource;
  /**
   * Only the first entry is read, as the background drawable id for newly inflated rows, so
   * setListbg must supply a valid id before the first row is built.
   */
  private int[] listbg = new int[] { -1, -1 };
  private int noImageID = R.drawable.no_image;
  private boolean isSensorExist = true;

  /*
   * 函式名：ARListViewAdapter 功能：為實作的SimpleAdapter預設建構函式。 傳入參數：
   * <uL>
   * <Li>Context context:context物件。
   * <Li>List
   * <? extends Map<String, ?>> data:規範ListView中item項目的程式碼。
   * <Li>int resource:ListView中item項目規範的xml檔參考id。
   * <Li>String[] from:記錄資料存取時的key資料。
   * <Li>int[] to:ListView item項目xml中，顯示資料元件的參考id。
   * </uL>
   */
  public ARListViewAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from,
      int[] to) {
    super(context, data, resource, from, to);
    this.data = data;
    this.context = context;
    this.inflater = LayoutInflater.from(context);
    this.resource = resource;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Each map must hold String values under "title", "d" and "angle"; other value types fail the
    // casts below.
    Map<String, ?> map = data.get(position); // position為listview的索引
    String title = (String) map.get("title");
    String distance = (String) map.get("d");
    ViewHolder holder = null;
    double angle = 0;

    // 判斷convertView是否有資料 有資料：取出item顯示元件資料元件
    // convertView是空，取代原holder中的資料，並將資料元件塞入holder物件中
    if (convertView == null) {
      convertView = inflater.inflate(resource, null); // 載入item版面
      holder = new ViewHolder(); // 用來裝我們的物件圖片及內容
      holder.title = (TextView) convertView.findViewById(R.id.title);
      holder.distance = (TextView) convertView.findViewById(R.id.distance);
      holder.imageView = (ImageView) convertView.findViewById(R.id.imageView); // 抓要顯示的圖片
      convertView.setTag(holder);
      // The background is applied only when a row is inflated; recycled rows keep the one they
      // already have.
      convertView.setBackgroundDrawable(context.getResources().getDrawable(this.listbg[0])); // item的背景
    } else {
      holder = (ViewHolder) convertView.getTag();
      holder.imageView.setImageDrawable(null); // 清除圖示資料
      // The previous bind left a rotated bitmap in this ImageView, so it is reset to the plain
      // point icon first; otherwise the new rotation would be stacked on the old one.
      holder.imageView.setImageResource(R.drawable.point);
    }

    // When false the icon is hidden, but the rotated bitmap is still built and set below.
    if (!isSensorExist) {
      holder.imageView.setVisibility(View.GONE);
    }

    // 將內容置入顯示元件
    holder.title.setText(title);
    holder.title.setTextColor(Color.WHITE);

    holder.distance.setText(distance); // 加入距離
    holder.distance.setTextColor(Color.WHITE);

    // The "angle" string is read as degrees; a null or non-numeric value makes Double.valueOf
    // throw and the row is not built.
    angle = Double.valueOf((String) map.get("angle")); // 取得角度
    // On a fresh row this rotates whatever drawable the inflated layout placed in the ImageView;
    // on a recycled row it rotates the point icon set above.
    Bitmap bitmap = drawableToBitmap(holder.imageView.getDrawable(), (float) angle);
    BitmapDrawable bd = new BitmapDrawable(bitmap);

    holder.imageView.setImageDrawable(bd);
    holder.imageView.invalidate();

    return convertView;
  }

  /**
   * 函式名：getNoImageID 功能：取得無圖片時的參考id。 傳入參數：無 傳回值：int
   * 
   * @return noImageID。
   */
  public int getNoImageID() {
    return noImageID;
  }

  /**
   * 函式名：setNoImageID 功能：設定無圖片時的參考id 傳入參數： int noImageID:無圖片id。 傳回值：無
   * 
   * @param noImageID 無圖片id。
   */
  public void setNoImageID(int noImageID) {
    this.noImageID = noImageID;
  }

  /**
   * 函式名：setListbg 功能：設定ListView背景圖片。 傳入參數： int[] listbg:ListView背景圖片id。 傳回值：無
   * 
   * @param listbg ListView背景圖片id。
   */
  public void setListbg(int[] listbg) {
    this.listbg = listbg;
  }

  public boolean isSensorExist() {
    return this.isSensorExist;
  }

  public void setSensorExit(boolean sensorExit) {
    this.isSensorExist = sensorExit;
  }

  /**
   * Builds a cleared bitmap the size of the pointer with the given drawable drawn into it, turned
   * counter-clockwise by angle degrees about the bitmap centre.
   */
  public Bitmap drawableToBitmap(Drawable drawable, float angle) {
    // The point resource is decoded only to get a mutable ARGB_8888 bitmap of the pointer's size.
    // Its pixels are then erased, so only the rotated drawable remains. Each call allocates a new
    // bitmap.
    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.point).copy(Bitmap.Config.ARGB_8888,
        true);
    bitmap.eraseColor(Color.TRANSPARENT);
    Canvas canvas = new Canvas(bitmap);

    // just rotate the "Pointer"
    canvas.rotate(360 - angle, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    // With angle 30 the canvas rotates by 330. The drawable is laid out at its intrinsic size from
    // the top-left corner, so it turns around its own centre only when that size matches the
    // bitmap's.
    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    drawable.draw(canvas);
    return bitmap;
  }

  // holder類別
  private class ViewHolder {
    TextView title;
    TextView distance;
    ImageView imageView;
  }
}
