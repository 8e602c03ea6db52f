/*
 * Fills a list of video entries in which each row shows a title, a speaker and a thumbnail loaded
 * with Glide. Three constructors chain together: the first uses one size limit for both width and
 * height, the second passes no Handler, and the last stores every argument and reads the URL_IMAGE
 * string resource. getView inflates the row layout only when no view is passed for reuse and
 * caches its views in a ViewHolder kept as the tag. Each row map must carry an "imageLink" value
 * of the form videoId^imageUrl, and the second part is what Glide loads.
 */
package tw.edu.belmelin.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;
import java.util.Map;

import tw.edu.belmelin.act.R;

public class YoutubeListViewAdapter extends SimpleAdapter {
    private int limitSizeW;
    private int limitSizeH;
    private int limitType;
    private String[] from;

    private List<? extends Map<String, ?>> data;
    private Context context;
    private LayoutInflater inflater;
    private int resource;
    private int[] to;
    private Resources res;

    private String packageName;

    private String URL_IMAGE;

    private int noImageID = R.drawable.no_image;

    private final static String TAG = YoutubeListViewAdapter.class
            .getSimpleName();

    /**
     * This stays null when either shorter constructor is used.
     */
    private Handler parentHandler;

    public YoutubeListViewAdapter(Context context,
                                  List<? extends Map<String, ?>> data, int resource, String[] from,
                                  int[] to, Resources res, String packageName, int limitSize,
                                  int limitType) {
        // Width and height both take limitSize, so a limit of 120 becomes 120 by 120.
        this(context, data, resource, from, to, res, packageName, limitSize, limitSize, limitType);
    }

    public YoutubeListViewAdapter(Context context,
                                  List<? extends Map<String, ?>> data, int resource, String[] from,
                                  int[] to, Resources res, String packageName, int limitSizeW,
                                  int limitSizeH, int limitType) {
        // Delegates to the full constructor with a null Handler.
        this(context,data,resource,from,to,res,packageName,limitSizeW,limitSizeH,limitType,null);
    }

    public YoutubeListViewAdapter(Context context,
                                  List<? extends Map<String, ?>> data, int resource, String[] from,
                                  int[] to, Resources res, String packageName, int limitSizeW,
                                  int limitSizeH, int limitType ,Handler parentHandler) {
        super(context, data, resource, from, to);
        this.data = data;
        this.to = to;
        this.from = from;
        this.res = res;
        this.context = context;
        this.packageName = packageName;
        this.limitSizeW = limitSizeW;
        this.limitSizeH = limitSizeH;
        this.limitType = limitType;

        inflater = LayoutInflater.from(context);
        this.resource = resource;

        // res must be non-null, since this string is read at construction time.
        URL_IMAGE = res.getString(R.string.URL_IMAGE);

        this.parentHandler = parentHandler;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vHolder;
        // 判斷是否為null值
        if (convertView == null) {
            // 讓converView的layout型態為設定的resource(即ListViewlayout)
            convertView = inflater.inflate(resource, null);
            vHolder = new ViewHolder();

            vHolder.title = (TextView) convertView.findViewById(R.id.title);
            vHolder.speaker = (TextView) convertView.findViewById(R.id.speaker);
            vHolder.imageView = (ImageView) convertView
                    .findViewById(R.id.imageView);

            // The holder on the tag lets a recycled row reach its title, speaker and image views
            // without new lookups.
            convertView.setTag(vHolder);
        } else {
            vHolder = (ViewHolder) convertView.getTag();
        }

        // Rows are read directly from the caller's list by position, the same list SimpleAdapter
        // counts.
        Map<String, ?> hashMap = data.get(position);

        // Appending the empty string turns a missing value into the text "null" and a non-string
        // value into its toString form.
        vHolder.title.setText(hashMap.get("title") + "");
        vHolder.speaker.setText(hashMap.get("speaker") + "");
        // imageLink is "videoId^imageUrl"
        String[] imageUrlAndID = hashMap.get("imageLink").toString().split("\\^");
        String videoId = imageUrlAndID[0];
        String imageUrl = imageUrlAndID[1];

        // Loading into the cached ImageView lets Glide replace a recycled view's earlier request
        // for that view. The null placeholder leaves the view blank until the image arrives.
        Glide.with(context)
                .load(imageUrl)
                .placeholder(null)
                .into(vHolder.imageView);

        // 回傳view
        return convertView;
    }

    private class ViewHolder {
        TextView title;
        TextView speaker;
        ImageView imageView;
    }
}
