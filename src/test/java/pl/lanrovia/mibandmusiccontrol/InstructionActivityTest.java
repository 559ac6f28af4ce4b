/*
 * Robolectric tests of the launcher screen. The activity is resolved from the manifest's launch
 * intent instead of being named directly; the tests then check its texts, the MAC help dialog, and
 * the screens its links and buttons start.
 */
package pl.lanrovia.mibandmusiccontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 1: the launcher, started as Android starts it, and where its links and buttons lead. */
@RunWith(RobolectricTestRunner.class)
public class InstructionActivityTest {
    /** Resolves the launcher intent through the package manager and opens that activity. */
    static Activity launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        // Returns null, and the test then fails with a null pointer, if no activity is declared as
        // the launcher.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws if the launcher component is not an Activity.
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume and makes it visible, so
        // isShown can be true.
        return Robolectric.buildActivity(type, launcher).setup().get();
    }

    @Test
    public void launcherOpensWithItsLinksAndButtons() throws ClassNotFoundException {
        Activity activity = launch();
        assertEquals(InstructionActivity.class, activity.getClass());
        TextView mac = activity.findViewById(R.id.macaddresswyf_tv);
        TextView widget = activity.findViewById(R.id.addWidget_tv);
        assertEquals("Where you find MAC Address? Click here!", mac.getText().toString());
        assertEquals("You can also add a widget", widget.getText().toString());
        // isShown also needs every ancestor view to be visible.
        assertTrue(activity.findViewById(R.id.notification_button).isShown());
        assertTrue(activity.findViewById(R.id.main_button).isShown());
    }

    @Test
    public void linksAndButtonsOpenTheirScreens() throws ClassNotFoundException {
        Activity activity = launch();
        activity.findViewById(R.id.macaddresswyf_tv).performClick();
        // The latest dialog is the one the MAC link has just opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.manual_image));
        assertEquals("OK! thanks", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        activity.findViewById(R.id.addWidget_tv).performClick();
        // getNextStartedActivity takes the started intents in order, so each check matches the
        // click just before it.
        assertEquals(WidgetActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.notification_button).performClick();
        // The notification button opens the system settings page for notification access, which
        // RemoteControlService needs.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        activity.findViewById(R.id.main_button).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
