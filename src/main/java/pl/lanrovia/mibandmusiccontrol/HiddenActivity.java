/*
 * Shows a short toast with fixed text as soon as it is created and sets no layout.
 */
package pl.lanrovia.mibandmusiccontrol;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

public class HiddenActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toast.makeText(this, "asd", Toast.LENGTH_SHORT).show();
    }
}
