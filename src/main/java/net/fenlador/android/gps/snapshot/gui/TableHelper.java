package net.fenlador.android.gps.snapshot.gui;

import android.content.Context;
import android.text.Spanned;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TableRow;
import android.widget.TextView;

/**
 * Builds the rows of the saved snapshots table.
 */
public final class TableHelper {

	private static final int PADDING_PX = 12;

	private TableHelper() {
	}

	public static TableRow getTableRow(Context context) {
		return new TableRow(context);
	}

	/**
	 * @return the view that shows a row's text
	 */
	public static TextView getTableValue(Context context, Spanned value) {
		TextView textView = new TextView(context);
		textView.setText(value);
		return textView;
	}

	/**
	 * @return the cell that holds the value inside a row
	 */
	public static View getTableCell(Context context, View value) {
		FrameLayout cell = new FrameLayout(context);
		cell.setPadding(PADDING_PX, PADDING_PX, PADDING_PX, PADDING_PX);
		cell.addView(value);
		return cell;
	}
}
