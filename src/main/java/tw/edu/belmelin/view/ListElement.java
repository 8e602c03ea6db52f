package tw.edu.belmelin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * A row of a list that builds its own view.
 */
public interface ListElement {

	View getViewForListElement(LayoutInflater layoutInflater, Context context, View view);

	int getLayoutId();

	boolean isClickable();
}
