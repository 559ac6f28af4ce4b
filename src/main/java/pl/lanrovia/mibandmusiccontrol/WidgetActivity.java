/*
 * Only displays the widget_main layout, and is opened from the instructions screen.
 */
package pl.lanrovia.mibandmusiccontrol;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class WidgetActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_main);
    }
}
