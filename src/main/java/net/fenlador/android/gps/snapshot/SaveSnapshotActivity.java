/*
 * Lets the user choose a name for a snapshot and hands it back to the calling activity. onCreate
 * sets up the window and reads the id, position and any earlier name from the launching intent. It
 * then wires the save button and the suggestion list, and starts a ReverseGeocoder on the
 * position. Tapping a suggestion copies its text into the name field. Pressing save returns the
 * cleaned name, id and position under RESULT_OK and closes the screen. The suggestion list and its
 * lazily built adapter are shared state, reachable through public getters.
 */
package net.fenlador.android.gps.snapshot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.fenlador.android.gps.snapshot.geo.ReverseGeocoder;

/**
 * Asks for a snapshot name, offering reverse-geocoded suggestions, and returns the name, id and
 * position as the result.
 */
public class SaveSnapshotActivity extends Activity implements View.OnClickListener {

	/**
	 * Built on first call to getListAdapter over listItems, so both getters reach the same backing
	 * list.
	 */
	private ArrayAdapter<String> listAdapter = null;
	private ArrayList<String> listItems = new ArrayList<String>();
	private double latitude;
	private double longitude;
	private int snapshotId;
	private EditText nameEditText = null;

	public SaveSnapshotActivity() {
		// The -1 remains only when the intent carries no extras; if extras exist but lack the id,
		// Bundle.getInt yields 0.
		this.snapshotId = -1;
	}
	
	public ArrayAdapter<String> getListAdapter() {
		if( listAdapter == null ) {
			listAdapter = new ArrayAdapter<String>(this,
					R.layout.snapshot_list, listItems);
		}

		return listAdapter;
	}

	public ArrayList<String> getListItems() {
		return listItems;
	}

	private void initExtras() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			this.snapshotId = extras.getInt(SnapshotActivity.EXTRA_SNAPSHOT_ID);
			this.latitude = extras.getDouble(SnapshotActivity.EXTRA_LATITUDE);
			this.longitude = extras.getDouble(SnapshotActivity.EXTRA_LONGITUDE);

			String previousName = extras.getString(SnapshotActivity.EXTRA_SNAPSHOT_NAME);		
			// A null or whitespace-only earlier name is ignored, so the field keeps its layout
			// default.
			if (previousName != null && previousName.trim().length() > 0) {
				nameEditText.setText(previousName);
			}
		}
	}

	private void initSaveButton() {
		Button saveButton = findViewById(R.id.saveButton);
		saveButton.setText(getString(R.string.button_save));
		saveButton.setOnClickListener(this);
		saveButton.requestFocus();
	}

	
	private void initSuggestions() {
		// Coordinates are passed as strings, latitude first, then longitude.
		new ReverseGeocoder(this).execute(String.valueOf(latitude), String.valueOf(longitude));
	}

	private void initSuggestionsList() {
		ListView suggestionList = findViewById(R.id.suggestionList);
		suggestionList.setAdapter(getListAdapter());
		suggestionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// This cast only works while the snapshot_list row layout is a TextView.
				TextView textView = (TextView) view;
				setName(textView.getText().toString());
			}
		});
	}		
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.saveButton:
			saveAndFinish();
			break;
		}		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.activity_save_snapshot);
		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				R.drawable.ic_launcher);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setTitle(getString(R.string.dialog_snapshot_name));

		// Must be looked up before initExtras, which writes any earlier name into this field.
		nameEditText = findViewById(R.id.nameEditText);

		initExtras();
		initSaveButton();
		initSuggestionsList();
		initSuggestions();
	}
	
	private void saveAndFinish() {
		final Intent resultIntent = new Intent();
		resultIntent.putExtra(SnapshotActivity.EXTRA_SNAPSHOT_NAME, getCleanName());
		resultIntent.putExtra(SnapshotActivity.EXTRA_SNAPSHOT_ID, snapshotId);
		// The position goes back too, so a caller recreated meanwhile still saves the snapped place.
		resultIntent.putExtra(SnapshotActivity.EXTRA_LATITUDE, latitude);
		resultIntent.putExtra(SnapshotActivity.EXTRA_LONGITUDE, longitude);
		setResult(RESULT_OK, resultIntent);
		finish();		
	}

	private void setName(String name) {
		nameEditText.setText(name);
		// Moves the cursor past the chosen text so further typing appends to it.
		nameEditText.setSelection(name.length());
	}

	private String getCleanName() {
		// Commas are removed and the ends trimmed, so " Main St, Town " becomes "Main St Town".
		return nameEditText.getText().toString().replaceAll(",", "").trim();
	}
}
