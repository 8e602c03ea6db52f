/*
 * Supplies a list row that shows one category heading and cannot be clicked. Each call to
 * getViewForListElement inflates the news_list_category layout and writes the stored text into its
 * category TextView.
 */
package tw.edu.belmelin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import tw.edu.belmelin.act.R;

public class CategoryListElement implements ListElement {
	private String text;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public View getViewForListElement(LayoutInflater layoutInflater,
			Context context, View view) {
		LinearLayout linearLayout;
		// A new row is inflated on every call; the view passed in is not reused.
		linearLayout = (LinearLayout) layoutInflater
				.inflate(getLayoutId(), null);
		TextView category = (TextView) linearLayout
				.findViewById(R.id.category);
		category.setText(text);
		return linearLayout;
	}

	@Override
	public int getLayoutId() {
		return R.layout.news_list_category;
	}

	@Override
	public boolean isClickable() {
		return false;
	}
}
