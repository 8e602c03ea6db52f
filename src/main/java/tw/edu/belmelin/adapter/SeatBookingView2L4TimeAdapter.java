/*
 * Binds list rows of up to four check boxes, each driven by a "seq-label-flag" string stored under
 * keys "1" to "4" of the row's map. checkedSeqs remembers which seqs are ticked, so ticks survive
 * view recycling. getView first restores ticks through bindChecked while the listeners are
 * detached. It then resets visibility and enabled state, applies labels and flags, and hides
 * missing entries. Last, it attaches listeners that update checkedSeqs through recordChecked and
 * report each change to the activity's updateTimeSeq. setPad decides whether rows drawn afterwards
 * show the third and fourth boxes.
 */
package tw.edu.belmelin.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SimpleAdapter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tw.edu.belmelin.act.R;
import tw.edu.belmelin.act.SeatBookingView2L4TimeActivity;

public class SeatBookingView2L4TimeAdapter extends SimpleAdapter {

	private static final String TAG = SeatBookingView2L4TimeAdapter.class.getSimpleName();
	private LayoutInflater inflater;
	private List<? extends Map<String, ?>> data;
	private int resource;
	private SeatBookingView2L4TimeActivity context;
	/**
	 * When false, which is the default until setPad is called, getView collapses the third and
	 * fourth boxes with GONE.
	 */
	private boolean isPad;
	/**
	 * Holds the seq part (text before the first "-") of every ticked box. It outlives any single
	 * row view, so ticks come back when a recycled view is bound to another position. Two entries
	 * with the same seq show as ticked together.
	 */
	private Set<String> checkedSeqs = new HashSet<String>();

	public SeatBookingView2L4TimeAdapter(SeatBookingView2L4TimeActivity context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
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

	/**
	 * Detaches the listener before setting the state. On a recycled view the old listener still
	 * holds the previous row's map, and setChecked would otherwise fire it and record or report a
	 * change for the wrong row. A null value leaves the box unchecked. Example: "7-A-1" is ticked
	 * only if "7" is in checkedSeqs.
	 */
	private void bindChecked(CheckBox box, String value) {
		box.setOnCheckedChangeListener(null);
		box.setChecked(value != null && checkedSeqs.contains(value.split("-")[0]));
	}

	/**
	 * value must be non-null because it is split directly. Adding a seq already present, or
	 * removing one that is absent, leaves the set unchanged.
	 */
	private void recordChecked(String value, boolean isChecked) {
		String seq = value.split("-")[0];
		if (isChecked) {
			checkedSeqs.add(seq);
		} else {
			checkedSeqs.remove(seq);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Key "1" must exist and hold at least three "-"-separated parts, or the split indexing
		// below throws.
		HashMap<String, String> map = (HashMap<String, String>) data.get(position);
		if (convertView == null) {
			convertView = inflater.inflate(resource, null);
			holder = new ViewHolder();
			holder.btn1 = (CheckBox) convertView.findViewById(R.id.btn1);
			holder.btn2 = (CheckBox) convertView.findViewById(R.id.btn2);
			holder.btn3 = (CheckBox) convertView.findViewById(R.id.btn3);
			holder.btn4 = (CheckBox) convertView.findViewById(R.id.btn4);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Ticks are restored first, while no listeners are attached; the listeners are set again
		// only at the end of getView.
		bindChecked(holder.btn1, map.get("1"));
		bindChecked(holder.btn2, map.get("2"));
		bindChecked(holder.btn3, map.get("3"));
		bindChecked(holder.btn4, map.get("4"));
		// Visibility and enabled state are reset on every bind because a recycled view may carry a
		// hidden or disabled box from its previous row.
		holder.btn1.setVisibility(View.VISIBLE);
		holder.btn2.setVisibility(View.VISIBLE);
		holder.btn3.setVisibility(View.VISIBLE);
		holder.btn4.setVisibility(View.VISIBLE);

		// reset the enable status
		holder.btn1.setEnabled(true);
		holder.btn2.setEnabled(true);
		holder.btn3.setEnabled(true);
		holder.btn4.setEnabled(true);

		// Example: "5-B3-0" shows "B3" and disables the box because the third part is "0"; any
		// other flag leaves it enabled. A label that itself contains "-" would shift the parts.
		holder.btn1.setText(map.get("1").split("-")[1]);
		// if 0, the booth was disable
		if ("0".equals(map.get("1").split("-")[2])) {
			holder.btn1.setEnabled(false);
		}

		if (map.containsKey("2")) {
			holder.btn2.setText(map.get("2").split("-")[1]);
			if ("0".equals(map.get("2").split("-")[2])) {
				holder.btn2.setEnabled(false);
			}
		} else {
			// INVISIBLE keeps the slot's space, so the remaining boxes stay in their columns.
			holder.btn2.setVisibility(View.INVISIBLE);
		}

		if (map.containsKey("3")) {
			holder.btn3.setText(map.get("3").split("-")[1]);
			if ("0".equals(map.get("3").split("-")[2])) {
				holder.btn3.setEnabled(false);
			}
		} else {
			holder.btn3.setVisibility(View.INVISIBLE);
		}

		if (map.containsKey("4")) {
			holder.btn4.setText(map.get("4").split("-")[1]);
			if ("0".equals(map.get("4").split("-")[2])) {
				holder.btn4.setEnabled(false);
			}
		} else {
			holder.btn4.setVisibility(View.INVISIBLE);
		}

		// hide 3rd/4th checkbox unless on a pad
		if (!isPad) {
			// GONE removes the space entirely and overrides whatever visibility the data checks
			// set above.
			holder.btn3.setVisibility(View.GONE);
			holder.btn4.setVisibility(View.GONE);
		}
		// set select time series listener
		final ViewHolder holder1 = holder;

		// Each listener closes over this position's map. It records the tick locally, then passes
		// the seq and the new state to the activity. The callback runs after the state changes, so
		// isChecked and holder1.btn1.isChecked() agree.
		holder.btn1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// get time info
				recordChecked(map.get("1"), isChecked);
				context.updateTimeSeq(map.get("1").split("-")[0], holder1.btn1.isChecked());

				Log.d(TAG, "btn1 click and info is " + map.get("1") + " and btn1 checkStatus is " + holder1.btn1.isChecked());
			}
		});
		holder.btn2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// get time info
				recordChecked(map.get("2"), isChecked);
				context.updateTimeSeq(map.get("2").split("-")[0], holder1.btn2.isChecked());

				Log.d(TAG, "btn2 click and info is " + map.get("2") + " and btn2 checkStatus is " + holder1.btn2.isChecked());
			}
		});
		holder.btn3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// get time info
				recordChecked(map.get("3"), isChecked);
				context.updateTimeSeq(map.get("3").split("-")[0], holder1.btn3.isChecked());

				Log.d(TAG, "btn3 click and info is " + map.get("3") + " and btn3 checkStatus is " + holder1.btn3.isChecked());
			}
		});
		holder.btn4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// get time info
				recordChecked(map.get("4"), isChecked);
				context.updateTimeSeq(map.get("4").split("-")[0], holder1.btn4.isChecked());

				Log.d(TAG, "btn4 click and info is " + map.get("4") + " and btn4 checkStatus is " + holder1.btn4.isChecked());
			}
		});
		return convertView;
	}

	/**
	 * Caches the four box lookups in the row view's tag so recycled views skip findViewById.
	 */
	private class ViewHolder {
		CheckBox btn1, btn2, btn3, btn4;
	}
}
