/*
 * Shows one zone's seat map: a background drawable and a seat-position JSON asset, both named from
 * the location and zone strings in the launching intent, are loaded, and each seat from the passed
 * server list that matches that location and zone becomes a yellow button placed over the map.
 * onCreate must run initBackGround before showList, because it sets scale, and initSeatPointData
 * before showList, because showList looks positions up in seatXYMap. Tapping a seat button starts
 * the time-segment screen for that seat.
 */
package tw.edu.belmelin.act;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import tw.edu.belmelin.tool.ImageTool;

public class SeatBookingView5L3SeatV2Activity extends BasicActivity{
	
	private static final String 	TAG = SeatBookingView5L3SeatV2Activity.class.getSimpleName(); 
	private ImageView 		seatImageBg;
	private ArrayList<HashMap<String, String>> 
									serverDataList;
    /**
     * Seat name to the trimmed JSON text of its position object, which showList parses for its x
     * and y fields; filled once by initSeatPointData.
     */
    private HashMap<String , String>
                                    seatXYMap = new HashMap();
	/**
	 * Ratio of the displayed background width to the image's own pixel width; set in
	 * initBackGround and applied to every seat position and size.
	 */
	private double 					scale;
    private Bundle bundle;
	
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate Start");
		super.onCreate(savedInstanceState);
        bundle = this.getIntent().getExtras();
		seatImageBg = (ImageView) findViewById(R.id.seatbgView);
		setTitle(bundle.getString("zonename"));
        //初始化背景圖片
		initBackGround();
        //取得圖檔名稱
        getfileName(bundle.getString("locationname") ,bundle.getString("zonename"));
        //取得座位Point資訊
        initSeatPointData(this);
		//show 座位資料列表
		showList();
		Log.d(TAG, "onCreate end");
	}
	
	private void initBackGround(){
		Log.d(TAG, "initBackGround start ");
		final RelativeLayout root = (RelativeLayout) findViewById(R.id.root);
        // The drawable is found by the name getfileName builds, so the resource must be named by
        // that pattern; e.g. a library location with zone B gives lib_4f_b.
        final int resId = getResources().getIdentifier(getfileName(bundle.getString("locationname") ,bundle.getString("zonename")) , "drawable", getPackageName());
        Log.d(TAG, "resId is " +resId);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the bounds are decoded, so outWidth and outHeight are filled without loading the
		// bitmap itself.
		options.inJustDecodeBounds = true;
		options.inSampleSize = 1;
		InputStream is = getResources().openRawResource(resId);
		BitmapFactory.decodeStream(is, null, options);
		try {
			is.close();
		} catch (IOException e) {
			Log.d(TAG, "initBackGround close error is " + e.toString());
		}
		
		final int newWidth = ImageTool.dip2px(this,options.outWidth);
		final int newHeight = ImageTool.dip2px(this,options.outHeight);
		
		// Set synchronously, before the posted Runnable runs, so showList can use it as soon as
		// this method returns; e.g. if dip2px turns a width of 400 into 800, scale is 2.0.
		scale = newWidth/(double)options.outWidth;
		
		// The resize and background are applied in a Runnable queued on root, so they run on the
		// UI thread after onCreate has returned.
		root.post(new Runnable() {
			@Override
			public void run() {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) seatImageBg.getLayoutParams();
				layoutParams.width = newWidth;
				layoutParams.height = newHeight;
				seatImageBg.setLayoutParams(layoutParams);
				seatImageBg.setBackgroundResource(resId);
			}
		});
	}
	
	/**
	 * Places the buttons in seatBtnRy by left and top margins, so their coordinates count from
	 * that layout's top-left corner.
	 */
	private void showList() {
		RelativeLayout rl_btn = (RelativeLayout) findViewById(R.id.seatBtnRy);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		// The full list from the previous screen; only entries whose locationname and zonename
		// equal this screen's extras are kept.
		ArrayList<HashMap<String, String>> data = (ArrayList<HashMap<String, String>>) bundle.getSerializable("serverDataList");
		
		serverDataList = new ArrayList<HashMap<String, String>>();

		for(HashMap<String, String> hm :  data){
			if( bundle.getString("locationname").equals(hm.get("locationname")) && bundle.getString("zonename").equals(hm.get("zonename"))  ){
				serverDataList.add(hm);
			}
		}

        for(final HashMap<String , String> seatData : serverDataList){
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            Button btn = new Button(this);
            try {
                // A position object without x or y makes getString throw JSONException, which
                // skips only that seat's button.
                JSONObject jsonObject = new JSONObject(seatXYMap.get((String) seatData.get("seatname")));

                // Asset positions are scaled like the background; e.g. x = 120 at scale 2.0 gives
                // a left margin of 240.
                params.leftMargin   = (int)(Integer.valueOf(jsonObject.getString("x")) * scale);
                params.topMargin    = (int)(Integer.valueOf(jsonObject.getString("y")) * scale);
                // Every button is a square of 50 scaled units.
                params.width        = (int)(50 * scale);
                params.height       =(int)(50 * scale);
                btn.setLayoutParams(params);
                btn.setBackgroundColor(Color.parseColor("#FFE981"));
                btn.setText(seatData.get("seatname"));


                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                            Intent intent = new Intent( getApplicationContext(), SeatBookingView5L4TimeActivity.class );
                            // Packed as seatid-seatname-bookdate; the time screen splits on '-'
                            // and reads fields 0, 1 and 2, so none of the three may contain a
                            // hyphen.
                            intent.putExtra("seatInfo", seatData.get("seatid") + "-" + seatData.get("seatname") + "-" + bundle.getString("bookdate")) ;
                            startActivity(intent);
                    }
                });

                rl_btn.addView(btn);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

	}




    /**
     * Builds the drawable and asset base name: a prefix from the first matching place keyword,
     * then a zone letter a to e from the first matching zone keyword; an unmatched part adds
     * nothing, so two unknown names give an empty string.
     */
    private String getfileName(String locationName , String zoneName)
    {
        //圖片檔名抬頭
        String resourceName = "";

        String zoneString   = "";

        if( locationName.contains("校友會館") )
        {
            resourceName += "alumni_2f_";
        }
        else if( locationName.contains("宿舍新館") )
        {
            resourceName += "new_b1_";
        }
        else if( locationName.contains("圖書館") )
        {
            resourceName += "lib_4f_";
        }

        if( zoneName.contains("A區") )
        {
            zoneString   = "a";
        }
        else if(zoneName.contains("B區"))
        {
            zoneString   = "b";
        }
        else if(zoneName.contains("C區"))
        {
            zoneString   = "c";
        }
        else if(zoneName.contains("D區"))
        {
            zoneString   = "d";
        }
        else if(zoneName.contains("E區"))
        {
            zoneString   = "e";
        }

        resourceName += zoneString;
        return resourceName;
    }

    private void initSeatPointData(Context context)
    {
        // Reads the asset with the same base name as the background plus .json, e.g.
        // lib_4f_b.json.
        String json = getJsonFromFile( context , getfileName(bundle.getString("locationname") ,bundle.getString("zonename")) + ".json");

        try {
            // The asset is one object keyed by seat name; if the file could not be read the text
            // is empty, parsing fails, and the map stays empty.
            JSONObject jsonObject = new JSONObject(json);
            Iterator iterator = jsonObject.keys();

            while( iterator.hasNext() )
            {
                String key = (String)iterator.next();
                seatXYMap.put(key, jsonObject.getString(key).trim());
            }

        } catch (JSONException e) {
            Log.d(TAG , "initSeatPointData error is " + e.toString());
        }
    }

    private String getJsonFromFile(Context context ,  String filePath) {
        String json = "";

        try {
            AssetManager am = context.getAssets();
            InputStream is = am.open( filePath );
            // available() sizes the buffer and a single read fills it; the bytes are decoded with
            // the platform default charset.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read( buffer );
            is.close();
            json = new String( buffer );

        } catch( IOException e ) {
            // On failure the empty string is returned.
            Log.d(TAG , "Error:" + e.toString());
        }
        return json;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.seatbooking_view5_level2_v2;
    }

}
