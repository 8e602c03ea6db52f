/*
 * Fills a grid of images. Each cell's image view is sized from the display width and loaded by
 * Glide from the URL_IMAGE string resource joined with the path at the same position, showing the
 * unknown drawable until the image arrives. The count comes from the items list while the URL
 * comes from the paths list, so paths must be at least as long as items.
 */
package tw.edu.belmelin.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;

import java.util.List;

import tw.edu.belmelin.act.R;
import tw.edu.belmelin.tool.ImageTool;

public class PictureListAdapter extends BaseAdapter {

	private static final String TAG = "PictureListAdapter";
	private LayoutInflater mInflater;
	private List<String> Items;
	private List<String> Paths;
	private Bitmap loadingIcon;
	private Context context;
	private boolean IsPad;
	private Display Display;
	private int picWidth, picHeight;
	GridView mGridView = null ;
    private class ViewHolder {
        ImageView icon;
    }
    
    public PictureListAdapter(Context context, GridView mGridView,
    		List<String> items, List<String> paths, boolean ispad, Display display) {
       
    	mInflater = LayoutInflater.from(context);
        this.mGridView = mGridView ;
        Items = items;
        Paths = paths;
        loadingIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.unknown);
        IsPad = ispad;
        Display = display;
        // On a pad a fixed 480 × 360 px is used; otherwise 240 × 180 dip is converted to pixels by
        // ImageTool.dip2px.
        picWidth = (ispad) ? 480 : ImageTool.dip2px(context, 240.0F);
        picHeight = (ispad) ? 360 : ImageTool.dip2px(context, 180.0F);
        this.context = context;
    }

    @Override
    public int getCount() {
        return Items.size();
    }

    @Override
    public Object getItem(int position) {
        return Items.get(position);
    }

    @Override
    public long getItemId(int position) {
       return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	ViewHolder holder = null;
    	if (convertView == null) {
    		convertView = mInflater.inflate(R.layout.grid_view_item, null);
    		holder = new ViewHolder();
    		holder.icon = (ImageView) convertView.findViewById(R.id.ItemImage);
    		convertView.setTag(holder);
    	} else {
    		holder = (ViewHolder) convertView.getTag();
    	}


        ImageView icon = holder.icon ;
        // The cast requires ItemImage to sit in a RelativeLayout; another parent layout gives a
        // ClassCastException here.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)icon.getLayoutParams();
        // Width is a quarter of the display width and height is 5/4 of that, using integer
        // division: a 1080 px wide display gives 270 × 337.
        layoutParams.width = this.Display.getWidth() / 4;
        layoutParams.height = layoutParams.width * 5 / 4;
        icon.setLayoutParams(layoutParams);
        icon.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);

        // Glide ties the request to the view, so loading into a recycled cell replaces the request
        // left from its earlier row.
        Glide.with(context)
        	.load(context.getResources().getString(R.string.URL_IMAGE) + Paths.get(position).toString())
        	.placeholder(R.drawable.unknown)
        	.into(icon);
        return convertView;

        }
    }
