/*
 * Shows the device's current location, saves it as a named snapshot in a local database, and lists
 * the saved snapshots in a table whose rows open a context menu to delete, rename, share or view
 * them on a map. takeSnapshot reads the coordinates held in the activity and either stores a
 * snapshot with a generated name right away or sends the user to SaveSnapshotActivity. The result
 * comes back through onActivityResult, keyed by request code, where currentSnapshot is named and
 * stored. Every change to the database is followed by initSavedSnapshots, which rebuilds the whole
 * table. The sort order is read from default shared preferences in onCreate and written back in
 * onDestroy.
 */
package net.fenlador.android.gps.snapshot;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import net.fenlador.android.gps.snapshot.db.DatabaseHandler;
import net.fenlador.android.gps.snapshot.gui.TableHelper;
import net.fenlador.android.gps.snapshot.listener.SnapshotClickListener;
import net.fenlador.android.gps.snapshot.listener.SnapshotLocationListener;

/**
 * Main activity for location-snapshot.
 */
public class SnapshotActivity extends AppCompatActivity {

    /**
     * Intent extra keys. They are written into intents sent to SaveSnapshotActivity and read back
     * from its result intents, so both screens must use the same strings.
     */
    public static final String EXTRA_LATITUDE = "latitude";
    public static final String EXTRA_LONGITUDE = "longitude";
    public static final String EXTRA_SNAPSHOT_ID = "snapshotId";
    public static final String EXTRA_SNAPSHOT_NAME = "snapshotName";
    /**
     * Preference key for whether the welcome dialog has already been shown.
     */
    private static final String PREFERENCE_SHOW_WELCOME = "showWelcome";
    private static final String PREFERENCE_SORT_BY_NAME = "sortBy";
    /**
     * Request codes that onActivityResult uses to tell a new snapshot's naming result from a
     * rename result.
     */
    private static final int REQUEST_ID_NAME_SNAPSHOT = 100;
    private static final int REQUEST_ID_RENAME_SNAPSHOT = 200;
    /**
     * takeSnapshot compares this field's text with the waiting label to decide whether a fix has
     * arrived yet.
     */
    private TextView coordinatesField;
    /**
     * Set by snapIt and kept across the round trip to the naming screen. It can be null when the
     * result arrives, and onActivityResult handles that case.
     */
    private Snapshot currentSnapshot;
    private DatabaseHandler database;
    private TextView lastFixField;
    /**
     * Coordinates that snapIt copies into new snapshots and takeSnapshot passes as extras. They
     * stay 0.0 until setLatitude and setLongitude are called.
     */
    private double latitude, longitude;
    private TextView nearbyField;
    private TextView providerField;
    /**
     * Created lazily by getClickListener; both snap buttons share the one instance.
     */
    private SnapshotClickListener clickListener = null;
    private Date lastFixTimestamp = null;
    private SnapshotLocationListener locationListener = null;
    private SharedPreferences preferences = null;
    /**
     * Defaults to true, and onCreate then overwrites it with the stored preference.
     */
    private boolean sortByName = true;

    public boolean isSortByName() {
        return sortByName;
    }

    /**
     * This will only be applied after all the snapshots are reloaded.
     * 
     * @param sortByName
     *            snapshot sort order.
     */
    public void setSortByName(boolean sortByName) {
        this.sortByName = sortByName;
    }

    /**
     * Long toast used for every confirmation and error message in this activity.
     */
    public void alert(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Asks for confirmation before deleting. Only the yes button deletes; the no button has a null
     * listener, so it just dismisses the dialog.
     */
    public void clearSnapshots() {

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.dialog_confirm_clear_title))
                .setMessage(getString(R.string.dialog_confirm_clear_message))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                getDatabase().deleteAllSnapshots();
                                // Reloads the table so that the deleted rows disappear.
                                initSavedSnapshots();
                                alert(getString(R.string.dialog_cleared));
                            }
                        }).setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * itemId is the snapshot id, which the context menu carries as its item id. The toast is
     * queued before the delete, and the table is then rebuilt from the database.
     */
    private void deleteSnapshot(int itemId) {
        alert(getString(R.string.dialog_snapshot_deleted));
        getDatabase().deleteSnapshot(itemId);
        initSavedSnapshots();
    }

    /**
     * Displays a welcome screen if the current preference is not set.
     */
    private void displayWelcome() {

        // A missing key reads as false, so the dialog appears on first launch and then the flag is
        // stored as true.
        boolean welcomeScreenShown = getPreferences().getBoolean(PREFERENCE_SHOW_WELCOME, false);
        if (!welcomeScreenShown) {

            SpannableString s = new SpannableString(getString(R.string.dialog_about_text));
            // Linkify only adds link spans. They become tappable once the message view gets a
            // LinkMovementMethod, and that view is looked up after show() so the dialog's views
            // exist.
            Linkify.addLinks(s, Linkify.ALL);
            AlertDialog d = new AlertDialog.Builder(this).setPositiveButton(android.R.string.ok, null).setIcon(R.drawable.ic_launcher).setMessage(s).setTitle(getString(R.string.dialog_welcome_title)).create();
            d.show();

            // Make links clickable.
            ((TextView)d.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

            // Set the flag so we don't show it again. It can still be seen from the main menu in the future.
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putBoolean(PREFERENCE_SHOW_WELCOME, true);
            // apply() writes the preference asynchronously, so the UI thread is not blocked.
            editor.apply();
        }
    }

    /**
     * The name is the stored count plus one. With 3 snapshots stored, the result is the prefix
     * followed by "4". Names are not checked for uniqueness, so after a delete lowers the count, a
     * name already in use can be generated again.
     */
    private String generateSnapshotName() {
        int numberOfSnaps = getDatabase().getSnapshotCount();
        numberOfSnaps++;
        return getString(R.string.label_snap_prefix) + numberOfSnaps;
    }

    /**
     * Lazily builds the listener on first use so that both buttons share it.
     */
    private SnapshotClickListener getClickListener() {
        if (clickListener == null) {
            clickListener = new SnapshotClickListener(this);
        }
        return clickListener;
    }

    public TextView getCoordinatesField() {
        return coordinatesField;
    }

    public TextView getNearbyField() {
        return nearbyField;
    }

    public Snapshot getCurrentSnapshot() {
        return currentSnapshot;
    }

    public void setCurrentSnapshot(Snapshot currentSnapshot) {
        this.currentSnapshot = currentSnapshot;
    }

    /**
     * Every database access in this class goes through this method, which creates the handler on
     * first use.
     */
    public DatabaseHandler getDatabase() {
        if (database == null) {
            database = new DatabaseHandler(this);
        }
        return database;
    }

    /**
     * Returns the Google Maps URL for this Snapshot.
     */
    private String getGoogleUrl(Snapshot snapshot) {
        // The name is URL-encoded because it goes inside the query. For example, "Home base"
        // becomes "Home+base", giving the base URL followed by "51.5,+-0.1+(Home+base)&iwloc=A".
        // UTF-8 is always supported in Java, so the catch that falls back to the raw name should
        // not normally run.
        String name;
        try {
            name = URLEncoder.encode(snapshot.getName(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            name = snapshot.getName();
        }
        return getString(R.string.url_google_maps) + snapshot.getLatitude() + ",+" + snapshot.getLongitude() + "+("
            + name + ")&iwloc=A";
    }

    /**
     * Stores the fix time and also shows it formatted in the last-fix label, so onCreate must have
     * bound lastFixField before this is called.
     */
    public void setLastFixTimestamp(Date d) {
        this.lastFixTimestamp = d;
        lastFixField.setText(getFormattedDate(d));
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public SnapshotLocationListener getLocationListener() {
        if (locationListener == null) {
            locationListener = new SnapshotLocationListener(this);
        }
        return locationListener;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Lazily fetches the app's default shared preferences, which hold both the welcome flag and
     * the sort order.
     */
    public SharedPreferences getPreferences() {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
        }
        return preferences;
    }

    public TextView getProviderField() {
        return providerField;
    }

    /**
     * Gives the quick-snap button the same listener instance as the snap button.
     */
    private void initQuickSnapButton() {
        Button b = (Button)findViewById(R.id.quickSnapButton);
        b.setOnClickListener(getClickListener());
    }

    /**
     * Rebuilds the table from scratch using the current sort order. It is called after every
     * insert, update, delete and sort change.
     */
    private void initSavedSnapshots() {
        TableLayout table = (TableLayout)findViewById(R.id.snapshotTableLayout);
        // Clearing first keeps repeated calls from appending duplicate rows.
        table.removeAllViews();
        table.setStretchAllColumns(true);
        table.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Do nothing.
            }
        });

        for (Snapshot snapshot : getDatabase().getAllSnapshots(isSortByName())) {
            String date = getFormattedDate(snapshot.getTimestamp());
            String coordinates = snapshot.getLatitude() + ", " + snapshot.getLongitude();
            // Only the name is HTML-escaped because it is user text placed inside markup; for
            // example, "A&B" becomes "A&amp;B". The coordinates and the date are inserted as they
            // are.
            Spanned rowValue = Html.fromHtml("<b>" + TextUtils.htmlEncode(snapshot.getName()) + "</b>" + "<br /><small>" + coordinates
                    + "</small><br /><small>" + date + "</small>");
            TableRow row = TableHelper.getTableRow(this);
            row.addView(TableHelper.getTableCell(this, TableHelper.getTableValue(this, rowValue)));
            // The row's view id is the snapshot id. onCreateContextMenu reads it back through
            // v.getId() to find the snapshot.
            row.setId(snapshot.getId());
            // Registering the row for a context menu allows a long press, and the click listener
            // below also opens the same menu on a plain tap.
            registerForContextMenu(row);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.showContextMenu();
                }
            });
            table.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
                    TableLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Initializes the Snap button.
     */
    private void initSnapButton() {
        Button b = (Button)findViewById(R.id.snapButton);
        b.setOnClickListener(getClickListener());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Result codes other than RESULT_OK, such as the user backing out, leave the database
        // unchanged.
        switch (requestCode) {

        case REQUEST_ID_NAME_SNAPSHOT:
            if (resultCode == RESULT_OK) {
                try {
                    // A missing or whitespace-only name is replaced by a generated one, so a new
                    // snapshot is always saved with a name.
                    String name = data.getExtras().getString(EXTRA_SNAPSHOT_NAME);
                    if (name == null || name.trim().length() == 0) {
                        name = generateSnapshotName();
                    }

                    // The current snapshot may be gone if the activity was recreated in the meantime;
                    // it is rebuilt at the position the naming screen returns.
                    if (getCurrentSnapshot() == null) {

                        Log.d(getClass().getName(), "Lost the current snapshot. Rebuilding it...");
                        // Rebuilds the snapshot from the coordinates that takeSnapshot put into
                        // the launch intent. getDouble returns 0.0 for a missing key.
                        setCurrentSnapshot(new Snapshot(data.getExtras().getDouble(EXTRA_LATITUDE),
                                data.getExtras().getDouble(EXTRA_LONGITUDE)));
                    }

                    getCurrentSnapshot().setName(name);
                    // Stores the snapshot and then reloads the table. Both log lines read back
                    // from the same objects.
                    getDatabase().addSnapshot(getCurrentSnapshot());
                    initSavedSnapshots();

                    Log.i(getClass().getName(), "Added Snapshot " + getCurrentSnapshot());
                    Log.i(getClass().getName(), "Snapshot Count = " + getDatabase().getSnapshotCount());
                } catch (NumberFormatException e) {
                    alert(getString(R.string.error_no_gps_fix));
                }
            }
            break;

        case REQUEST_ID_RENAME_SNAPSHOT:
            if (resultCode == RESULT_OK) {
                // getInt returns 0 if the id extra is missing. Unlike a new snapshot, a rename
                // with a blank name is rejected with an alert and the stored snapshot is left
                // unchanged.
                int snapshotId = data.getExtras().getInt(EXTRA_SNAPSHOT_ID);
                String name = data.getExtras().getString(EXTRA_SNAPSHOT_NAME);
                Snapshot snapshot = getDatabase().getSnapshot(snapshotId);
                if (name == null || name.trim().length() <= 0) {

                    alert(getString(R.string.error_forgot_name));
                } else {

                    snapshot.setName(name);
                    getDatabase().updateSnapshot(snapshot);
                    initSavedSnapshots();
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * Same dialog as the welcome screen, but with the about title and the message text set to 15sp
     * once the dialog is shown.
     */
    private void onClickAboutMenu() {
        SpannableString s = new SpannableString(getString(R.string.dialog_about_text));
        Linkify.addLinks(s, Linkify.ALL);
        AlertDialog d = new AlertDialog.Builder(this).setPositiveButton(android.R.string.ok, null).setIcon(R.drawable.ic_launcher).setMessage(s).setTitle(getString(R.string.dialog_about_title)).create();
        d.show();

        // Make links clickable.
        TextView message = d.findViewById(android.R.id.message);
        message.setMovementMethod(LinkMovementMethod.getInstance());
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    }

    /**
     * Privacy dialog built the same way as the about dialog, with links made tappable after
     * show().
     */
    private void onClickPrivacyMenu() {

        SpannableString s = new SpannableString(getString(R.string.dialog_privacy_policy_message));
        Linkify.addLinks(s, Linkify.ALL);
        AlertDialog d = new AlertDialog.Builder(this).setPositiveButton(android.R.string.ok, null).setIcon(R.drawable.ic_launcher).setMessage(s).setTitle(getString(R.string.menu_privacy)).create();
        d.show();

        // Make links clickable.
        TextView message = d.findViewById(android.R.id.message);
        message.setMovementMethod(LinkMovementMethod.getInstance());
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    }

    /**
     * ActivityNotFoundException means no installed app can open the upgrade URL. The user then
     * gets a toast and the error is logged.
     */
    private void onClickUpgradeMenu() {

        Uri uri = Uri.parse(getString(R.string.url_upgrade));
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {

            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {

            alert(getString(R.string.error_market));
            Log.e(getClass().getName(), "onClickUpgradeMenu()", e);
        }
    }

    private void onClickRateAppMenu() {
        // The store details URL is completed by appending this app's package name.
        Uri uri = Uri.parse(getString(R.string.url_google_play_market_details) + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {

            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {

            alert(getString(R.string.error_market));
            Log.e(getClass().getName(), "onClickRateMenu()", e);
        }
    }

    /**
     * Sends the id, coordinates and current name to the naming screen. The id comes back in the
     * result, so onActivityResult knows which row to update.
     */
    private void onClickRename(Snapshot snapshot) {
        Intent intent = new Intent(this, SaveSnapshotActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(EXTRA_SNAPSHOT_ID, snapshot.getId());
        intent.putExtra(EXTRA_LATITUDE, snapshot.getLatitude());
        intent.putExtra(EXTRA_LONGITUDE, snapshot.getLongitude());
        intent.putExtra(EXTRA_SNAPSHOT_NAME, snapshot.getName());
        startActivityForResult(intent, REQUEST_ID_RENAME_SNAPSHOT);
    }

    /**
     * The snapshot name becomes the subject. The body is built without the name, so it is a
     * newline followed by the map URL.
     */
    private void onClickShare(Snapshot snapshot) {
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = getSnapshotBodyForSharing(snapshot, false);
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, snapshot.getName());
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.menu_share)));
    }

    /**
     * With displayName true the result is, for example, "Home\n<map url>"; with false it is
     * "\n<map url>". The newline is always added.
     */
    private String getSnapshotBodyForSharing(Snapshot snapshot, boolean displayName) {
        StringBuilder shareBody = new StringBuilder();
        if (displayName) {
            shareBody.append(snapshot.getName());
        }
        shareBody.append("\n");
        shareBody.append(getGoogleUrl(snapshot));
        return shareBody.toString();
    }

    /**
     * Formats the date as a short date and short time in the default locale, creating a new
     * formatter on each call.
     */
    private String getFormattedDate(Date d) {

        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(d);
    }

    private void onClickShareAppMenu() {

        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.url_google_play_details)
                + getPackageName());
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.menu_share)));
    }

    /**
     * Flips the checked state of the tapped item. The other sort item's check is handled when
     * onPrepareOptionsMenu next runs. The new order only shows up because initSavedSnapshots runs
     * right after it is set.
     */
    private void onClickSort(MenuItem item, boolean sortByName) {

        if (item.isChecked()) {

            item.setChecked(false);
        } else {

            item.setChecked(true);
        }
        setSortByName(sortByName);
        initSavedSnapshots();
    }

    /**
     * Persists the current sort by value for later.
     */
    @Override
    protected void onDestroy() {
        // The sort order is saved only here; onCreate reads it on the next launch.
        Log.d(getClass().getName(), "Saving sorting preference. Sort by name? " + isSortByName());
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(PREFERENCE_SORT_BY_NAME, isSortByName());
        editor.apply();
        super.onDestroy();
    }

    /**
     * Reloads the snapshot by id and hands its map URL to whatever app handles ACTION_VIEW.
     */
    private void onClickViewOnMap(int snapshotId) {
        Snapshot snapshot = getDatabase().getSnapshot(snapshotId);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getGoogleUrl(snapshot)));
        startActivity(intent);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // All four context items share the same item id, the snapshot id, so the action is chosen
        // by comparing the item title with the menu strings.
        CharSequence title = item.getTitle();
        int snapshotId = item.getItemId();
        // The snapshot is looked up before branching, even for delete, which only needs the id.
        Snapshot snapshot = getDatabase().getSnapshot(snapshotId);

        if (title.equals(getString(R.string.menu_rename))) {

            onClickRename(snapshot);
        } else if (title.equals(getString(R.string.menu_delete))) {

            deleteSnapshot(snapshotId);
        } else if (title.equals(getString(R.string.menu_share))) {

            onClickShare(snapshot);
        } else if (title.equals(getString(R.string.menu_view_map))) {

            onClickViewOnMap(snapshotId);
        } else {
            // Returning false for an unknown title lets other handlers process the item.
            return false;
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before the content view is set, so this call comes
        // first.
        supportRequestWindowFeature(Window.FEATURE_LEFT_ICON);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_snapshot);
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_launcher);

        // Load saved sort by field if present.
        boolean sortByNamePreference = getPreferences().getBoolean(PREFERENCE_SORT_BY_NAME, true);
        setSortByName(sortByNamePreference);
        Log.d(getClass().getName(), "Loading saved sorting preference. Sort by name? " + sortByNamePreference);

        // The view fields are bound before the buttons, the table and the location listener are
        // set up, so those later steps can use them.
        coordinatesField = (TextView)findViewById(R.id.coordinatesTextView);
        nearbyField = (TextView)findViewById(R.id.nearbyTextView);
        providerField = (TextView)findViewById(R.id.ProviderValueTextView);
        lastFixField = (TextView)findViewById(R.id.LastFixValueTextView);

        initSnapButton();
        initQuickSnapButton();
        initSavedSnapshots();
        // The location listener is created here and asked to request the permissions it needs.
        getLocationListener().initializeRequestPermissions();

        // Displayed the first time the app is opened.
        displayWelcome();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);
        // v is a table row whose id is the snapshot id. Each of the four items uses that id as its
        // item id with order 0, so the items appear in the order they are added.
        Snapshot snap = getDatabase().getSnapshot(v.getId());
        menu.setHeaderTitle(snap.getName());
        menu.add(Menu.NONE, v.getId(), 0, getString(R.string.menu_delete));
        menu.add(Menu.NONE, v.getId(), 0, getString(R.string.menu_rename));
        menu.add(Menu.NONE, v.getId(), 0, getString(R.string.menu_share));
        menu.add(Menu.NONE, v.getId(), 0, getString(R.string.menu_view_map));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_snapshot, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the sorting item that matches the current sort order.
        if (isSortByName()) {

            Log.d(getClass().getName(), "Sort by name checkbox checked");
            menu.findItem(R.id.sortByName).setChecked(true);
        } else {

            Log.d(getClass().getName(), "Sort by date checkbox checked");
            menu.findItem(R.id.sortByDate).setChecked(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; unknown ids fall through to the superclass.
        boolean result = true;
        Log.i(getClass().getName(), "item id = " + item.getItemId());
        switch (item.getItemId()) {

        case R.id.shareListMenu:
            shareSnapshotList();
            break;

        case R.id.shareAppMenu:
            onClickShareAppMenu();
            break;

        case R.id.sortByName:
            onClickSort(item, true);
            break;

        case R.id.sortByDate:
            onClickSort(item, false);
            break;

        case R.id.clearMenu:
            clearSnapshots();
            break;

        case R.id.upgradeMenu:
            onClickUpgradeMenu();
            break;

        case R.id.transferMenu:
            onClickTransferMenu();
            break;

        case R.id.rateMenu:
            onClickRateAppMenu();
            break;

        case R.id.privacyMenu:
            onClickPrivacyMenu();
            break;

        case R.id.aboutMenu:
            onClickAboutMenu();
            break;

        default:
            result = super.onOptionsItemSelected(item);
            break;
        }

        return result;
    }

    private void onClickTransferMenu() {

        // Passing false lists the snapshots in the non-name order, whatever sort the screen is
        // using. Each snapshot becomes one line of name, latitude, longitude and timestamp in
        // milliseconds, for example "Home,51.5,-0.1,<millis>" followed by a newline.
        List<Snapshot> snapshots = getDatabase().getAllSnapshots(false);

        if (snapshots.size() > 0) {

            StringBuilder buffer = new StringBuilder();

            for (Snapshot s : snapshots) {

                buffer.append(s.getName() + "," + s.getLatitude() + "," + s.getLongitude() + ","
                        + s.getTimestamp().getTime() + "\n");
            }

            Intent intent = new Intent();
            // Custom action that only another app can receive. resolveActivity checks that such an
            // app exists before startActivity; if not, a dialog offers to open the upgrade page.
            intent.setAction("net.fenlador.locationsnapshot.SnapshotActivity");
            intent.putExtra(Intent.EXTRA_TEXT, buffer.toString());
            intent.setType("text/plain");
            if (intent.resolveActivity(getPackageManager()) != null) {

                Log.d(getClass().getName(), "Starting transfer snapshots intent");
                startActivity(intent);
            } else {

                Log.e(getClass().getName(),
                        "User doesn't have location-snapshot-premium installed");
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.error_transfer_title))
                        .setMessage(getString(R.string.error_transfer_text))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        Uri uri = Uri.parse(getString(R.string.url_upgrade));
                                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                        try {

                                            startActivity(goToMarket);
                                        } catch (ActivityNotFoundException e) {

                                            alert(getString(R.string.error_market));
                                            Log.e(getClass().getName(),
                                                    "Error opening Google Play for the premium app",
                                                    e);
                                        }
                                    }
                                }).setNegativeButton(android.R.string.cancel, null).show();
            }
        } else {

            // Nothing to transfer when the database returns an empty list.
            alert(getString(R.string.error_nothing_to_share));
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Location updates are stopped while paused and restarted in onResume, so they only run
        // while the screen is in the foreground.
        getLocationListener().stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getLocationListener().resume();
    }

    private void shareSnapshotList() {
        // The separator is added after every entry except the last, counted against
        // getSnapshotCount. Three snapshots give body1, blank line, body2, blank line, body3,
        // where each body is a name line followed by a URL line.
        int snapshotCount = getDatabase().getSnapshotCount();
        if (snapshotCount > 0) {

            StringBuilder buffer = new StringBuilder();
            List<Snapshot> snaps = getDatabase().getAllSnapshots(isSortByName());
            int count = 0;
            for (Snapshot snap : snaps) {

                buffer.append(getSnapshotBodyForSharing(snap, true));
                if (++count != snapshotCount) {

                    buffer.append("\n\n");
                }
            }

            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            String shareBody = buffer.toString();
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                    getString(R.string.intent_my_snapshots));
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.menu_share)));
        } else {

            alert(getString(R.string.error_nothing_to_share));
        }

    }

    /**
     * A quick snap gets a generated name now; otherwise the snapshot has no name until
     * onActivityResult sets the one from the naming screen.
     */
    private void snapIt(boolean generateName) {

        if (generateName) {

            setCurrentSnapshot(new Snapshot(getLatitude(), getLongitude(), generateSnapshotName()));
        } else {

            setCurrentSnapshot(new Snapshot(getLatitude(), getLongitude()));
        }
    }

    /**
     * A snapshot is taken only if the provider is enabled and a fix has replaced the waiting
     * label. A quick snap is stored and listed immediately. Otherwise the naming screen is opened
     * with the coordinates, so onActivityResult can rebuild the snapshot if currentSnapshot is
     * lost.
     */
    public void takeSnapshot(boolean quick) {
        if (getLocationListener().isProviderEnabled()) {

            // The coordinates field still shows the waiting label until a fix arrives.
            if (!getCoordinatesField().getText().toString()
                    .equals(getString(R.string.label_waiting))) {

                if (quick) {

                    snapIt(true);
                    getDatabase().addSnapshot(getCurrentSnapshot());
                    initSavedSnapshots();
                } else {

                    snapIt(false);
                    Intent intent = new Intent(this, SaveSnapshotActivity.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.putExtra(EXTRA_LATITUDE, latitude);
                    intent.putExtra(EXTRA_LONGITUDE, longitude);
                    startActivityForResult(intent, REQUEST_ID_NAME_SNAPSHOT);
                }
            } else {

                alert(getString(R.string.error_no_gps_fix));
            }
        } else {

            alert(getString(R.string.error_gps_disabled));
        }
    }
}
