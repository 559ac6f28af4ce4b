package pl.lanrovia.mibandmusiccontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstructionActivityTest {
    @Test
    public void launcherShowsItsLinks() {
        InstructionActivity activity = Robolectric.buildActivity(InstructionActivity.class).setup().get();
        TextView mac = activity.findViewById(R.id.macaddresswyf_tv);
        assertEquals("Where you find MAC Address? Click here!", mac.getText().toString());
        assertTrue(activity.findViewById(R.id.main_button).isShown());
    }
}
