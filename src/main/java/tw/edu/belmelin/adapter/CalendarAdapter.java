package tw.edu.belmelin.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import tw.edu.belmelin.act.R;

/**
 * Month grid for a GridView of seven columns. The grid shows whole weeks: the days of the month
 * that the given calendar points at, with the end of the previous month and the start of the next.
 * The screen keeps the same calendar and moves it a month back or on, then calls refreshDays.
 * dayString holds the date of each cell as yyyy-MM-dd. Dates given to setItems (the bookable days)
 * are marked, and the cell passed to setSelected is highlighted.
 */
public class CalendarAdapter extends BaseAdapter {
	public static List<String> dayString = new ArrayList<String>();

	private LayoutInflater inflater;
	private GregorianCalendar month;
	private ArrayList<String> items = new ArrayList<String>();
	private String selectedDate = "";
	private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	public CalendarAdapter(Context context, GregorianCalendar month) {
		this.inflater = LayoutInflater.from(context);
		this.month = month;
		// The first of the month, so that moving the calendar by a month never skips one.
		this.month.set(Calendar.DAY_OF_MONTH, 1);
		refreshDays();
	}

	public void setItems(ArrayList<String> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	/** Highlights the tapped cell; the view carries its date as tag (see getView). */
	public void setSelected(View view) {
		selectedDate = (String) view.getTag();
		notifyDataSetChanged();
	}

	public void refreshDays() {
		dayString.clear();
		GregorianCalendar day = (GregorianCalendar) month.clone();
		day.set(Calendar.DAY_OF_MONTH, 1);
		// back to the first day of the week that holds the 1st
		int lead = (day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + 7) % 7;
		day.add(Calendar.DAY_OF_MONTH, -lead);
		int cells = (lead + month.getActualMaximum(Calendar.DAY_OF_MONTH) + 6) / 7 * 7;
		for (int i = 0; i < cells; i++) {
			dayString.add(df.format(day.getTime()));
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	@Override
	public int getCount() {
		return dayString.size();
	}

	@Override
	public Object getItem(int position) {
		return dayString.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.calendar_item, null);
		}
		String date = dayString.get(position);
		convertView.setTag(date);
		TextView dayView = (TextView) convertView.findViewById(R.id.date);
		dayView.setText(String.valueOf(Integer.parseInt(date.substring(8))));

		// days of the previous and next month are grey
		boolean inMonth = date.startsWith(df.format(month.getTime()).substring(0, 8));
		dayView.setTextColor(inMonth ? Color.BLACK : Color.GRAY);

		if (date.equals(selectedDate)) {
			convertView.setBackgroundColor(Color.parseColor("#FFCC66"));
		} else if (items.contains(date)) {
			convertView.setBackgroundColor(Color.parseColor("#C8E6C9"));
		} else {
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}
		return convertView;
	}
}
