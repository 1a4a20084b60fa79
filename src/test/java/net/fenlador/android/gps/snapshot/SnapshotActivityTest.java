/*
 * Robolectric tests of the main screen that drive it the way a user would, through injected fixes,
 * button clicks, row menus and the options menu. Background tasks run on the calling thread, fixes
 * go through the shadow location manager, and nearby names come from GeocodingServiceShadow. Most
 * helpers act and then idle the main looper, so posted callbacks, toasts and dialogs exist before
 * the assertions. Snapshots persist across relaunches, which lets launchWith fill the table before
 * the screen reads it.
 */
package net.fenlador.android.gps.snapshot;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.text.method.LinkMovementMethod;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.fenlador.android.gps.snapshot.stubs.GeocodingServiceShadow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SnapshotActivityTest {

    /**
     * Expected map link for a snapshot at 1.0, 2.0 named "My Home", with the name's space written
     * as "+". The list-share test builds the "Work" link by swapping the name.
     */
    private static final String HOME_URL = "https://maps.google.com/maps?q=1.0,+2.0+(My+Home)&iwloc=A";

    /**
     * Permissions are granted on this application, and the location and package managers are taken
     * from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<SnapshotActivity> controller;
    private SnapshotActivity activity;

    /**
     * Results from AsyncTask are still posted to the main looper, so the helpers idle it before
     * reading fields or lists.
     */
    @Before
    public void runBackgroundTasksInPlace() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void launch(boolean permitted) {
        // Without the grant, the screen launches as if fine location had been refused.
        if (permitted) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // setup takes the activity through create, start and resume, so anything it registers
        // there is live on return.
        controller = Robolectric.buildActivity(SnapshotActivity.class).setup();
        activity = controller.get();
    }

    private void relaunch() {
        // The old screen is fully destroyed first, so whatever the new one shows must come from
        // what was stored.
        controller.pause().stop().destroy();
        launch(true);
    }

    private ShadowLocationManager locations() {
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    private void fix(double latitude, double longitude) {
        // Builds a GPS fix stamped with the current wall-clock and elapsed-realtime times.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations().simulateLocation(location);
        // The app asks for at most one fix every 10 s.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    private void providerEnabled(String provider, boolean enabled) {
        // Idling lets the app's provider-enabled or provider-disabled callback run before the
        // caller asserts.
        locations().setProviderEnabled(provider, enabled);
        shadowOf(getMainLooper()).idle();
    }

    /** The app listens to GPS only, so GPS goes last to tell it. */
    private void loseEveryProvider() {
        providerEnabled(LocationManager.PASSIVE_PROVIDER, false);
        providerEnabled(LocationManager.NETWORK_PROVIDER, false);
        providerEnabled(LocationManager.GPS_PROVIDER, false);
    }

    /** Launches once the store holds these snapshots. */
    private void launchWith(String... names) {
        launch(true);
        for (String name : names) {
            // Each snapshot is at 1, 2 with the current time, so date order, with ties broken by
            // id, matches the order the names are passed.
            activity.getDatabase().addSnapshot(new Snapshot(1, 2, name));
        }
        relaunch();
    }

    private TableLayout table() {
        return (TableLayout) activity.findViewById(R.id.snapshotTableLayout);
    }

    private String rowText(int row) {
        // Each row's first child is a padded FrameLayout cell, and that cell's first child is the
        // TextView, as TableHelper builds them.
        ViewGroup cell = (ViewGroup) ((ViewGroup) table().getChildAt(row)).getChildAt(0);
        return ((TextView) cell.getChildAt(0)).getText().toString();
    }

    /** The first line of each row: the snapshot's name. */
    private List<String> rows() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < table().getChildCount(); i++) {
            names.add(rowText(i).split("\n")[0]);
        }
        return names;
    }

    private void rowMenu(int row, int titleId) {
        table().getChildAt(row).performClick();
        shadowOf(getMainLooper()).idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Items are matched by their text rather than their position. When no item matches,
        // nothing is clicked.
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (menu.getListView().getAdapter().getItem(i).toString().equals(activity.getString(titleId))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        // Lets the chosen action, such as a started intent or a toast, be recorded before the
        // caller checks.
        shadowOf(getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private void menu(int id) {
        // Selects the options menu item with this id as if the user had picked it.
        shadowOf(activity).clickMenuItem(id);
        shadowOf(getMainLooper()).idle();
    }

    private void assertToast(int id) {
        // Reads only the latest toast, so this passes only if the expected text was the most
        // recent toast.
        assertEquals(activity.getString(id), ShadowToast.getTextOfLatestToast());
    }

    private Intent nextStarted() {
        // Each call takes the returned intent off the started list, so repeated calls yield
        // successive launches, or null once none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    private Intent chosen() {
        Intent chooser = nextStarted();
        // Fails unless the started intent is a chooser, then returns the intent the chooser wraps.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private void answerDialog(int button) {
        // Acts on the most recent dialog only, so the dialog to answer must be the last one shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * On a first launch with permission, the screen shows the GPS provider, waiting labels, both
     * snap buttons, an empty table and a welcome dialog.
     */
    @Test
    public void mainScreenShowsItsFieldsAndWelcomesOnTheFirstLaunchOnly() {
        launch(true);
        assertEquals("GPS", activity.getProviderField().getText().toString());
        assertEquals(activity.getString(R.string.label_waiting), activity.getCoordinatesField().getText().toString());
        assertEquals(activity.getString(R.string.label_waiting), activity.getNearbyField().getText().toString());
        assertNotNull(activity.findViewById(R.id.LastFixValueTextView));
        assertEquals("Snap", ((TextView) activity.findViewById(R.id.snapButton)).getText().toString());
        assertEquals("Quick Snap", ((TextView) activity.findViewById(R.id.quickSnapButton)).getText().toString());
        assertEquals(0, table().getChildCount());
        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(welcome.isShowing());
        assertEquals(activity.getString(R.string.dialog_welcome_title), shadowOf(welcome).getTitle().toString());

        // Clears the recorded dialogs, so a null after the relaunch means the second launch showed
        // none.
        ShadowAlertDialog.reset();
        relaunch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Without the grant, the screen should toast a text containing "permission" and request fine
     * location as its only permission.
     */
    @Test
    public void withoutPermissionTheAppExplainsAndAsksForIt() {
        launch(false);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("permission"));
        assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void aFixShowsCoordinatesTimeAndTheNearbyPlace() {
        Location cached = new Location(LocationManager.GPS_PROVIDER);
        // The cached fix is one hour old (3,600,000 ms), so its own time, not the launch time,
        // must appear.
        cached.setTime(System.currentTimeMillis() - 3600000);
        locations().setLastKnownLocation(LocationManager.GPS_PROVIDER, cached);
        launch(true);
        // A cached fix keeps its own time.
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(cached.getTime())),
                ((TextView) activity.findViewById(R.id.LastFixValueTextView)).getText().toString());
        // The GPS status listener is let go while the screen is paused.
        assertEquals(1, locations().getGpsStatusListeners().size());
        controller.pause();
        assertEquals(0, locations().getGpsStatusListeners().size());
        controller.resume();
        assertEquals(1, locations().getGpsStatusListeners().size());

        // A two-line address is expected in the nearby field joined by ", ".
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "1 Main St");
        address.setAddressLine(1, "Springfield");
        GeocodingServiceShadow.setAddresses(Collections.singletonList(address));
        fix(1.5, 2.5);
        // Coordinates use Java's double text form, so 1.5, 2.5 reads "1.5, 2.5" and the fix 3, 4
        // reads "3.0, 4.0".
        assertEquals("1.5, 2.5", activity.getCoordinatesField().getText().toString());
        assertEquals("1 Main St, Springfield", activity.getNearbyField().getText().toString());
        assertFalse(((TextView) activity.findViewById(R.id.LastFixValueTextView)).getText().toString().isEmpty());

        // An empty geocoding answer replaces the old address with the nothing-nearby label.
        GeocodingServiceShadow.setAddresses(Collections.<Address>emptyList());
        fix(3, 4);
        assertEquals("3.0, 4.0", activity.getCoordinatesField().getText().toString());
        assertEquals(activity.getString(R.string.label_nothing_nearby), activity.getNearbyField().getText().toString());
    }

    /**
     * Losing every provider gives a toast and the unavailable text in the provider field. Enabling
     * GPS again puts "GPS" back.
     */
    @Test
    public void losingAndRegainingTheProviderIsShown() {
        launch(true);
        loseEveryProvider();
        assertToast(R.string.label_provider_unavailable);
        assertEquals(activity.getString(R.string.error_provider_unavailable),
                activity.getProviderField().getText().toString());
        providerEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals("GPS", activity.getProviderField().getText().toString());
    }

    /**
     * Before any fix, both buttons refuse with the no-fix toast. After a fix, losing GPS makes
     * quick snap refuse with the disabled toast. None of these presses stores anything.
     */
    @Test
    public void snapGuardsAskForAFixAndAProvider() {
        launch(true);
        click(R.id.snapButton);
        assertToast(R.string.error_no_gps_fix);
        click(R.id.quickSnapButton);
        assertToast(R.string.error_no_gps_fix);

        fix(1, 2);
        loseEveryProvider();
        click(R.id.quickSnapButton);
        assertToast(R.string.error_gps_disabled);
        assertEquals(0, activity.getDatabase().getSnapshotCount());
    }

    /**
     * Quick snap stores the current fix at once, with no naming screen. The first one is named
     * "Snap 1".
     */
    @Test
    public void quickSnapStoresTheFixUnderAGeneratedName() {
        launch(true);
        fix(1, 2);
        click(R.id.quickSnapButton);
        assertEquals(Arrays.asList("Snap 1"), rows());
        assertTrue(rowText(0).contains("1.0, 2.0"));
    }

    /**
     * The stored position is the fix held when Snap was pressed, even when newer fixes or a
     * recreated main screen arrive before the name comes back.
     */
    @Test
    public void snapStoresThePositionWhereItWasPressedUnderTheChosenName() {
        launch(true);
        fix(1, 2);
        click(R.id.quickSnapButton);
        fix(3, 4);
        click(R.id.snapButton);
        Intent naming = nextStarted();
        assertEquals(SaveSnapshotActivity.class.getName(), naming.getComponent().getClassName());
        assertEquals(3.0, naming.getDoubleExtra("latitude", 0), 0);
        // This fix arrives while naming is open, yet the "Home" row must still read 3.0, 4.0.
        fix(5, 6);
        shadowOf(activity).receiveResult(naming, Activity.RESULT_OK, new Intent().putExtra("snapshotName", "Home"));
        // The default order is by name, so "Home" comes before "Snap 1".
        assertEquals(Arrays.asList("Home", "Snap 1"), rows());
        assertTrue(rowText(0).contains("3.0, 4.0"));

        click(R.id.snapButton);
        // A name that is only a space gets a generated one, here "Snap 3" with two rows already
        // stored. Its position is 5.0, 6.0, the fix when Snap was pressed.
        shadowOf(activity).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().putExtra("snapshotName", " "));
        assertEquals(Arrays.asList("Home", "Snap 1", "Snap 3"), rows());
        assertTrue(rowText(2).contains("5.0, 6.0"));

        // The main screen is recreated while the naming screen is open.
        click(R.id.snapButton);
        naming = nextStarted();
        // The 7, 8 fix and the recreate both come after the press, so the saved "Park" row must
        // still hold 5.0, 6.0.
        fix(7, 8);
        controller.recreate();
        activity = controller.get();
        // A real naming screen is built from the captured intent, so the result handed back is the
        // one it produces on save.
        SaveSnapshotActivity namer = Robolectric.buildActivity(SaveSnapshotActivity.class, naming).setup().get();
        ((TextView) namer.findViewById(R.id.nameEditText)).setText("Park");
        namer.findViewById(R.id.saveButton).performClick();
        shadowOf(activity).receiveResult(naming, Activity.RESULT_OK, shadowOf(namer).getResultIntent());
        assertTrue(rowText(rows().indexOf("Park")).contains("5.0, 6.0"));
    }

    /**
     * Rename passes the current name and the row id to the naming screen. An empty returned name
     * is refused with a toast and changes nothing, while "Office" updates both the table and the
     * store.
     */
    @Test
    public void renameUpdatesTheRowAndRefusesABlankName() {
        launchWith("My Home");
        rowMenu(0, R.string.menu_rename);
        Intent naming = nextStarted();
        assertEquals("My Home", naming.getStringExtra("snapshotName"));
        int id = naming.getIntExtra("snapshotId", -1);

        shadowOf(activity).receiveResult(naming, Activity.RESULT_OK,
                new Intent().putExtra("snapshotId", id).putExtra("snapshotName", ""));
        assertToast(R.string.error_forgot_name);
        assertEquals(Arrays.asList("My Home"), rows());

        shadowOf(activity).receiveResult(naming, Activity.RESULT_OK,
                new Intent().putExtra("snapshotId", id).putExtra("snapshotName", "Office"));
        assertEquals(Arrays.asList("Office"), rows());
        assertEquals("Office", activity.getDatabase().getSnapshot(id).getName());
    }

    /**
     * Row 0 is "A" in name order. Deleting it toasts and leaves only "B" in both the table and the
     * store.
     */
    @Test
    public void deleteRemovesOnlyThatRow() {
        launchWith("A", "B");
        rowMenu(0, R.string.menu_delete);
        assertToast(R.string.dialog_snapshot_deleted);
        assertEquals(Arrays.asList("B"), rows());
        assertEquals(1, activity.getDatabase().getSnapshotCount());
    }

    /**
     * The chooser wraps a send intent whose subject is the name and whose text is a newline
     * followed by the map link.
     */
    @Test
    public void shareOneSendsItsMapLink() {
        launchWith("My Home");
        rowMenu(0, R.string.menu_share);
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("My Home", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("\n" + HOME_URL, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * The view intent's data is exactly the map link, with no chooser.
     */
    @Test
    public void viewOnMapOpensTheMapLink() {
        launchWith("My Home");
        rowMenu(0, R.string.menu_view_map);
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(HOME_URL, view.getDataString());
    }

    /**
     * With an empty store, sharing the list only toasts. Otherwise each snapshot becomes its name,
     * a newline and its link, with a blank line between entries, in name order.
     */
    @Test
    public void shareListSendsEverySnapshotOrSaysThereIsNone() {
        launch(true);
        menu(R.id.shareListMenu);
        assertToast(R.string.error_nothing_to_share);

        launchWith("My Home", "Work");
        menu(R.id.shareListMenu);
        String text = chosen().getStringExtra(Intent.EXTRA_TEXT);
        assertEquals("My Home\n" + HOME_URL + "\n\nWork\n" + HOME_URL.replace("My+Home", "Work"), text);
    }

    /**
     * Names are stored as b, A, c. Name order ignores case and gives A, b, c, while date order
     * keeps b, A, c. The chosen order still applies after a relaunch.
     */
    @Test
    public void sortOrderReordersTheTableAndIsKept() {
        launchWith("b", "A", "c");
        assertEquals(Arrays.asList("A", "b", "c"), rows());
        menu(R.id.sortByDate);
        assertEquals(Arrays.asList("b", "A", "c"), rows());
        relaunch();
        assertEquals(Arrays.asList("b", "A", "c"), rows());
        menu(R.id.sortByName);
        relaunch();
        assertEquals(Arrays.asList("A", "b", "c"), rows());
    }

    /**
     * The negative button keeps both rows. Only the positive button empties the table and the
     * store.
     */
    @Test
    public void clearAllEmptiesTheTableOnlyOnceConfirmed() {
        launchWith("A", "B");
        menu(R.id.clearMenu);
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, activity.getDatabase().getSnapshotCount());
        menu(R.id.clearMenu);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, table().getChildCount());
        assertEquals(0, activity.getDatabase().getSnapshotCount());
    }

    /**
     * Transfer toasts when nothing is stored. When no app handles the transfer action, a dialog
     * offers the upgrade page. Once one does, the intent is sent straight to it.
     */
    @Test
    public void transferSendsOneLineASnapshotOrOffersTheUpgrade() {
        launch(true);
        menu(R.id.transferMenu);
        assertToast(R.string.error_nothing_to_share);

        Snapshot home = new Snapshot(1, 2, "My Home");
        activity.getDatabase().addSnapshot(home);
        menu(R.id.transferMenu);
        assertEquals(activity.getString(R.string.error_transfer_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.url_upgrade), nextStarted().getDataString());

        // Registers an activity for this action with type text/plain, so the package manager
        // resolves the transfer intent.
        Intent transfer = new Intent("net.fenlador.locationsnapshot.SnapshotActivity").setType("text/plain");
        ResolveInfo premium = new ResolveInfo();
        premium.activityInfo = new ActivityInfo();
        premium.activityInfo.packageName = "premium";
        premium.activityInfo.name = "premium.Receiver";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(transfer, premium);
        menu(R.id.transferMenu);
        Intent sent = nextStarted();
        assertEquals(transfer.getAction(), sent.getAction());
        // One line per snapshot: name, latitude, longitude and the timestamp in epoch
        // milliseconds, separated by commas and ending in a newline.
        assertEquals("My Home,1.0,2.0," + home.getTimestamp().getTime() + "\n", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Rate, upgrade and share-app each lead to a store link for this package. Once unresolved
     * launches fail, upgrade and rate show the market error toast instead.
     */
    @Test
    public void storeMenusOpenTheStoreOrSayThereIsNone() {
        launch(true);
        menu(R.id.rateMenu);
        assertEquals("market://details?id=" + activity.getPackageName(), nextStarted().getDataString());
        menu(R.id.upgradeMenu);
        assertEquals(activity.getString(R.string.url_upgrade), nextStarted().getDataString());
        menu(R.id.shareAppMenu);
        assertTrue(chosen().getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=" + activity.getPackageName()));

        // From here on, starting an activity that nothing resolves throws instead of being
        // recorded.
        shadowOf(app).checkActivities(true);
        menu(R.id.upgradeMenu);
        assertToast(R.string.error_market);
        // Cleared, so the rate check cannot pass on the toast left by upgrade.
        ShadowToast.reset();
        menu(R.id.rateMenu);
        assertToast(R.string.error_market);
    }

    /**
     * Each dialog's message must hold at least one URL and must use LinkMovementMethod so its
     * links respond to taps.
     */
    @Test
    public void aboutAndPrivacyShowLinkedText() {
        launch(true);
        for (int item : new int[] { R.id.aboutMenu, R.id.privacyMenu }) {
            menu(item);
            TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
            assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
            assertTrue(message.getUrls().length > 0);
        }
    }
}
