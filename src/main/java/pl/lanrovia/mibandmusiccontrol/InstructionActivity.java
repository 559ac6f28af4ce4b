/*
 * Help screen with click handlers that each take a View. They open the system notification-access
 * settings, show an image dialog, or open the widget or main screen. onCreate turns two TextViews
 * into tappable link text. The activity stores itself as _ctx, which ShowManualImage uses to build
 * its dialog.
 */
package pl.lanrovia.mibandmusiccontrol;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class InstructionActivity extends AppCompatActivity {
    Context _ctx;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.instruction_main);
        this._ctx = this;
        TextView macAddressHelp = (TextView) findViewById(R.id.macaddresswyf_tv);
        // The anchor markup makes the text render as a link span.
        macAddressHelp.setText(Html.fromHtml("<a href=\"Where you find MAC Address? Click here!\">Where you find MAC Address? Click here!</a>"));
        // Without LinkMovementMethod, link spans ignore taps.
        macAddressHelp.setMovementMethod(LinkMovementMethod.getInstance());

        TextView addWidgetHelp = (TextView) findViewById(R.id.addWidget_tv);
        addWidgetHelp.setText(Html.fromHtml("<a href=\"You can also add a widget\">You can also add a widget</a>"));
        addWidgetHelp.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void OpenNotificationActivity(View view){
        // This action string is the settings screen where the user grants apps notification
        // access.
        Intent notIntent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        startActivity(notIntent);
    }

    public void ShowManualImage(View view) {
        // Clicking a dialog button dismisses an AlertDialog by default, so the empty listener is
        // enough to close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(_ctx);
        builder.setNegativeButton("OK! thanks", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog dialog = builder.create();
        LayoutInflater inflater = getLayoutInflater();
        // The root is null because the dialog gives the view its own container.
        final View dialogLayout = inflater.inflate(R.layout.image_layout, null);
        dialog.setView(dialogLayout);
        // requestWindowFeature has to run before show() adds the content. After that the framework
        // throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

            }
        });
    }

    public void ShowWidget(View view){
        Intent intent = new Intent(this, WidgetActivity.class);
        startActivity(intent);
    }

    public void ShowMain(View view){
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }
}
