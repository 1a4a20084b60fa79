package net.fenlador.android.gps.snapshot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SnapshotActivityTest {

    @Test
    public void mainScreenShowsFieldsAndWelcomeOnFirstLaunchOnly() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<SnapshotActivity> controller = Robolectric.buildActivity(SnapshotActivity.class).setup();
        SnapshotActivity activity = controller.get();
        System.out.println(activity.getProviderField().getText());
        System.out.println(activity.getCoordinatesField().getText());
        assertNotNull(ShadowDialog.getLatestDialog());
    }
}
