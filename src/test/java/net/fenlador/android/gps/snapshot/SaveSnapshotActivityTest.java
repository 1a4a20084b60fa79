/*
 * Robolectric test of the naming screen opened for a rename. It serves two fixed addresses through
 * GeocodingServiceShadow, runs background tasks on the calling thread, and checks that the
 * suggestions appear, that a tapped suggestion fills the name, and that save returns the name with
 * the same snapshot id.
 */
package net.fenlador.android.gps.snapshot;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Locale;

import net.fenlador.android.gps.snapshot.stubs.GeocodingServiceShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SaveSnapshotActivityTest {

    /**
     * Sets the given strings as address lines from index 0 up, which ReverseGeocoder then joins
     * with ", ".
     */
    private static Address address(String... lines) {
        Address address = new Address(Locale.US);
        for (int i = 0; i < lines.length; i++) {
            address.setAddressLine(i, lines[i]);
        }
        return address;
    }

    @Test
    public void aTappedSuggestionIsReturnedWithoutCommasUnderTheSameId() {
        // doInBackground runs at once on the calling thread, but onPostExecute is still posted to
        // the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        GeocodingServiceShadow.setAddresses(Arrays.asList(address("1 Main St", "Springfield"), address("Central Park")));
        Intent rename = new Intent(RuntimeEnvironment.getApplication(), SaveSnapshotActivity.class)
                .putExtra("snapshotId", 7).putExtra("latitude", 1.0).putExtra("longitude", 2.0)
                .putExtra("snapshotName", "Old name");
        SaveSnapshotActivity activity = Robolectric.buildActivity(SaveSnapshotActivity.class, rename).setup().get();
        // Lets the posted onPostExecute add the suggestions to the list before the checks.
        shadowOf(getMainLooper()).idle();
        EditText name = activity.findViewById(R.id.nameEditText);
        assertEquals("Old name", name.getText().toString());

        ListView suggestions = activity.findViewById(R.id.suggestionList);
        // The first address joins its two lines: "1 Main St" and "Springfield" give "1 Main St,
        // Springfield".
        assertEquals(Arrays.asList("1 Main St, Springfield", "Central Park"), activity.getListItems());
        assertEquals(2, suggestions.getAdapter().getCount());
        // Lays out the list's rows, so performItemClick has a child view to click.
        shadowOf(suggestions).populateItems();
        shadowOf(suggestions).performItemClick(0);
        assertEquals("1 Main St, Springfield", name.getText().toString());

        activity.findViewById(R.id.saveButton).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The name comes back without its comma, so "1 Main St, Springfield" returns as "1 Main St
        // Springfield".
        assertEquals("1 Main St Springfield", result.getStringExtra("snapshotName"));
        // The id is the 7 the rename intent carried.
        assertEquals(7, result.getIntExtra("snapshotId", -1));
    }
}
