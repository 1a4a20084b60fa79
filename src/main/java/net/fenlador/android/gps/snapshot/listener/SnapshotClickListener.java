/*
 * Sends both snap buttons to SnapshotActivity.takeSnapshot, passing true only for the quick
 * button. Clicks from any other view id do nothing.
 */
package net.fenlador.android.gps.snapshot.listener;

import android.view.View;

import net.fenlador.android.gps.snapshot.R;
import net.fenlador.android.gps.snapshot.SnapshotActivity;

/**
 * Takes a snapshot when the Snap or Quick Snap button is pressed.
 */
public class SnapshotClickListener implements View.OnClickListener {

	private SnapshotActivity activity = null;

	public SnapshotClickListener(SnapshotActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.snapButton:
			activity.takeSnapshot(false);
			break;
		case R.id.quickSnapButton:
			activity.takeSnapshot(true);
			break;
		}
	}
}
