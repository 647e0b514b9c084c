/*
 * Shows the display layout and opens RFIDActivity when its RFID button is pressed.
 */
package normevik.com.attendancego;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;

public class DisplayActivity extends FragmentActivity {

    Button rfidBtn;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display);

        rfidBtn = (Button) findViewById(R.id.rfid_btn);

        rfidBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent is built from the application context, but startActivity is called on
                // this activity, so no new-task flag is needed.
                Intent rfidIntent = new Intent(getApplicationContext(), RFIDActivity.class);
                startActivity(rfidIntent);
            }
        });
    }
}
