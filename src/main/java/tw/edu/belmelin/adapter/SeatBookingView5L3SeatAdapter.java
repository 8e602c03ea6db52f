/*
 * Binds list rows of up to four seat buttons from a row map whose keys "1" to "4" hold
 * "-"-separated strings. Each button shows the second part plus a fixed second line on a yellow
 * background. A missing key leaves a blank slot, and on non-pad layouts the third and fourth
 * buttons are collapsed. Clicking a button opens SeatBookingView5L4TimeActivity with the button's
 * whole string as the "seatInfo" extra, so the next screen receives the full entry rather than
 * just the label.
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
import tw.edu.belmelin.act.SeatBookingView5L4TimeActivity;

public class SeatBookingView5L3SeatAdapter extends SimpleAdapter {

    private static final String TAG = SeatBookingView5L3SeatAdapter.class.getSimpleName();
    private LayoutInflater inflater;
    private List<? extends Map<String, ?>> data;
    private int resource;
    private Context context;
    /**
     * Defaults to false; while false, getView collapses the third and fourth buttons.
     */
    private boolean isPad;

    /**
     * context serves both to inflate rows and to start the time activity from the click listeners.
     */
    public SeatBookingView5L3SeatAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Key "1" must be present with at least two "-"-separated parts, or the text line below
        // throws.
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
        // Every button is made visible again first, since a recycled view may still have slots
        // hidden for its previous row.
        holder.btn1.setVisibility(View.VISIBLE);
        holder.btn2.setVisibility(View.VISIBLE);
        holder.btn3.setVisibility(View.VISIBLE);
        holder.btn4.setVisibility(View.VISIBLE);

        // Example: "12-A05-1" displays "A05" followed by the fixed line; only the second part is
        // read here. The background is set on every bind for each present entry.
        holder.btn1.setText(map.get("1").split("-")[1] + "\n尚有時段可預約");
        holder.btn1.setBackgroundResource(R.drawable.seat_yellow_btn);
        if (map.containsKey("2")) {
            holder.btn2.setText(map.get("2").split("-")[1] + "\n尚有時段可預約");
            holder.btn2.setBackgroundResource(R.drawable.seat_yellow_btn);
        } else {
            // INVISIBLE keeps the empty slot's width, so the other buttons stay aligned.
            holder.btn2.setVisibility(View.INVISIBLE);
        }

        if (map.containsKey("3")) {
            holder.btn3.setText(map.get("3").split("-")[1] + "\n尚有時段可預約");
            holder.btn3.setBackgroundResource(R.drawable.seat_yellow_btn);
        } else {
            holder.btn3.setVisibility(View.INVISIBLE);
        }

        if (map.containsKey("4")) {
            holder.btn4.setText(map.get("4").split("-")[1] + "\n尚有時段可預約");
            holder.btn4.setBackgroundResource(R.drawable.seat_yellow_btn);
        } else {
            holder.btn4.setVisibility(View.INVISIBLE);
        }

        // hide 3rd/4th button unless on a pad
        if (!isPad) {
            // GONE collapses both slots whatever the data holds, overriding the visibility set
            // above.
            holder.btn3.setVisibility(View.GONE);
            holder.btn4.setVisibility(View.GONE);
        }

        // open the time selection for the clicked seat
        Intent intent = new Intent(context, SeatBookingView5L4TimeActivity.class);
        // One Intent is shared by this row's four listeners. Each click overwrites "seatInfo"
        // before starting the activity, so the extra always matches the button just pressed.
        // Listeners are replaced on every bind, so a recycled button never opens its previous
        // row's seat.
        holder.btn1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "btn1 click and info is " + map.get("1"));
                intent.putExtra("seatInfo", map.get("1"));
                context.startActivity(intent);
            }
        });
        holder.btn2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "btn2 click and info is " + map.get("2"));
                intent.putExtra("seatInfo", map.get("2"));
                context.startActivity(intent);

            }
        });
        holder.btn3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "btn3 click and info is " + map.get("3"));
                intent.putExtra("seatInfo", map.get("3"));
                context.startActivity(intent);
            }
        });
        holder.btn4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "btn4 click and info is " + map.get("4"));
                intent.putExtra("seatInfo", map.get("4"));
                context.startActivity(intent);
            }
        });
        return convertView;
    }

    /**
     * Keeps the four button lookups in the row view's tag for reuse on recycling.
     */
    private class ViewHolder {
        Button btn1, btn2, btn3, btn4;
    }
}
