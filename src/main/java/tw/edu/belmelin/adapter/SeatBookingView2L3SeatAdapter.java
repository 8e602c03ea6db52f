/*
 * Lays out seats as rows of up to four buttons, one for each map key "1" to "4". Each value is a
 * dash-separated string whose second part is the seat label and whose third part is its booking
 * state. The state sets the button's caption, background, and whether it can be pressed. Pressing
 * a button opens SeatBookingView2L4TimeActivity with the full seat string as the "seatInfo" extra.
 * setPad must be called before binding, because when isPad is false only the first two buttons per
 * row are shown.
 */
package tw.edu.belmelin.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SimpleAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.edu.belmelin.act.R;
import tw.edu.belmelin.act.SeatBookingView2L4TimeActivity;

public class SeatBookingView2L3SeatAdapter extends SimpleAdapter {

	private static final String TAG = SeatBookingView2L3SeatAdapter.class.getSimpleName();
	private Context context;
	private List<? extends Map<String, ?>> data;
	private LayoutInflater inflater; 
	private int resource;
	/**
	 * Defaults to false, so unless setPad(true) is called, buttons 3 and 4 are hidden on every
	 * row.
	 */
	private boolean isPad;

    private class ViewHolder {
        Button btn1;
        Button btn2;
        Button btn3;
        Button btn4;
    }
    
	public SeatBookingView2L3SeatAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		this.data = data;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.resource = resource;

	}

	public boolean isPad() {
		return isPad;
	}

	public void setPad(boolean isPad) {
		this.isPad = isPad;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		HashMap<String, String> map = (HashMap<String, String>) data.get(position);
	    if (convertView == null) {
	        convertView = inflater.inflate(resource, null);
	        holder = new ViewHolder();
	        holder.btn1 = (Button) convertView.findViewById(R.id.btn1);
	        holder.btn2 = (Button) convertView.findViewById(R.id.btn2);
	        holder.btn3 = (Button) convertView.findViewById(R.id.btn3);
	        holder.btn4 = (Button) convertView.findViewById(R.id.btn4);
	        convertView.setTag(holder);
	    } else {
	        holder = (ViewHolder) convertView.getTag();
	    }

	    // All four buttons are made visible first, because a recycled row may still have buttons
	    // hidden from a shorter previous row.
	    holder.btn1.setVisibility(View.VISIBLE);
	    holder.btn2.setVisibility(View.VISIBLE);
	    holder.btn3.setVisibility(View.VISIBLE);
	    holder.btn4.setVisibility(View.VISIBLE);

	    // 設置  holder  intro  title 內容
	    holder.btn1.setText(map.get("1").split("-")[1] + "\n" + getStateString(map.get("1").split("-")[2]));
	    holder.btn1.setBackgroundResource(getStateColor(map.get("1").split("-")[2]));
	    holder.btn1.setEnabled(getState(map.get("1").split("-")[2]));
	    if (map.containsKey("2")) {
	    	holder.btn2.setText(map.get("2").split("-")[1] + "\n" + getStateString(map.get("2").split("-")[2]));
	    	holder.btn2.setBackgroundResource(getStateColor(map.get("2").split("-")[2]));
	    	holder.btn2.setEnabled(getState(map.get("2").split("-")[2]));
	    }
	    else {
	    	// INVISIBLE keeps the empty slot's space so the remaining buttons stay in their
	    	// columns.
	    	holder.btn2.setVisibility(View.INVISIBLE);	    	
	    }
	    if (map.containsKey("3")) {
	    	holder.btn3.setText(map.get("3").split("-")[1] + "\n" + getStateString(map.get("3").split("-")[2]));
	    	holder.btn3.setBackgroundResource(getStateColor(map.get("3").split("-")[2]));
	    	holder.btn3.setEnabled(getState(map.get("3").split("-")[2]));
	    }
	    else {
	    	holder.btn3.setVisibility(View.INVISIBLE);	    	
	    }
	    if (map.containsKey("4")) {
	    	holder.btn4.setText(map.get("4").split("-")[1] + "\n" + getStateString(map.get("4").split("-")[2]));
	    	holder.btn4.setBackgroundResource(getStateColor(map.get("4").split("-")[2]));
	    	holder.btn4.setEnabled(getState(map.get("4").split("-")[2]));
	    }
	    else {
	    	holder.btn4.setVisibility(View.INVISIBLE);	    	
	    }
	    
	    // GONE removes buttons 3 and 4 from the layout even when keys "3" and "4" exist.
	    if (!isPad) {
		    holder.btn3.setVisibility(View.GONE);
		    holder.btn4.setVisibility(View.GONE);
	    }

		// One Intent serves all four buttons; each click overwrites "seatInfo" before starting the
		// activity.
		final Intent intent = new Intent(context, SeatBookingView2L4TimeActivity.class);

	    holder.btn1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The seat string is read from the map at click time and sent unchanged as the
				// extra.
				Log.d (TAG, "btn1 click and info is " + map.get("1"));
				intent.putExtra("seatInfo", map.get("1"));
				context.startActivity(intent);
			}
		});
	    holder.btn2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d (TAG, "btn2 click and info is " + map.get("2"));
				intent.putExtra("seatInfo", map.get("2"));
				context.startActivity(intent);
			}
		});
	    holder.btn3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d (TAG, "btn3 click and info is " + map.get("3"));
				intent.putExtra("seatInfo", map.get("3"));
				context.startActivity(intent);
			}
		});
	    holder.btn4.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d (TAG, "btn4 click and info is " + map.get("4"));
				intent.putExtra("seatInfo", map.get("4"));
				context.startActivity(intent);
			}
		});

		return convertView;
	}
	
	/**
	 * The checks are substring tests in a fixed order, and the first match wins: a state
	 * containing both "Have" and "InUse" gets the "Have" caption. The captions read: some slots
	 * still bookable, bookable all day, fully booked all day, and in use with slots still
	 * bookable. Any other state gives an empty caption.
	 */
	public String getStateString(String state) {
		String retVal = "";
		if (state.contains("Have")) {
			retVal = "尚有時段可預約";
		}
		else if (state.contains("None")) {
			retVal = "全天可預約";
		}
		else if (state.contains("Full")) {
			retVal = "全天已預約";
		}
		else if (state.contains("InUse")) {
			retVal = "使用中，尚有時段可預約";
		}
		return retVal;
	}
	
	/**
	 * Returns yellow for Have, InUse, and any unmatched state, green for None, and red for Full,
	 * using the same first-match order as getStateString.
	 */
	public int getStateColor(String state) {
		int retVal = R.drawable.seat_yellow_btn;
		if (state.contains("Have")) {
			retVal = R.drawable.seat_yellow_btn;
		}
		else if (state.contains("None")) {
			retVal = R.drawable.seat_green_btn;
		}
		else if (state.contains("Full")) {
			retVal = R.drawable.seat_red_btn;
		}
		else if (state.contains("InUse")) {
			retVal = R.drawable.seat_yellow_btn;
		}
		return retVal;
	}

	/**
	 * Only a state containing "Full" disables the button; every other state, including unknown
	 * ones, leaves it pressable.
	 */
	public boolean getState(String state) {
		boolean retVal = true;
		if (state.contains("Full")) {
			retVal = false;
		}
		return retVal;
	}
}
