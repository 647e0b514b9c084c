/*
 * Shows a scanned person's photo, name and address from a string array passed in the launching
 * Intent. It styles the check button by scan direction and opens RFIDActivity when the user asks
 * to scan again.
 */
package normevik.com.attendancego;

import normevik.com.attendancego.config.Config;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class StudentDetailsActivity extends AppCompatActivity {


    ImageView studentImg;
    TextView studentName, studentAddr;
    String[] studentDetails;
    Button checkButton;
    ProgressDialog pd;
    Button scanAnother;
    String reqFrom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_details);
        pd = new ProgressDialog(StudentDetailsActivity.this);

        // Fails if the Intent has no extras. Expected layout: 0 first name, 1 last name, 3
        // address, 4 image path, 5 direction, 7 scan source.
        studentDetails = getIntent().getExtras().getStringArray("studentDetails");
        pd = new ProgressDialog(StudentDetailsActivity.this);
        studentName = (TextView) findViewById(R.id.student_name);
        studentAddr = (TextView) findViewById(R.id.student_addr);
        studentImg = (ImageView) findViewById(R.id.student_img);
        checkButton = (Button) findViewById(R.id.check_but);

        // The URL is PORTAL_SERVER followed directly by index 4 with no separator added, so index
        // 4 must supply any needed slash.
        Picasso.with(StudentDetailsActivity.this)
                .load(Config.PORTAL_SERVER + studentDetails[4])
                .fit().into(studentImg);
        studentName.setText(studentDetails[0] + " " + studentDetails[1]);
        studentAddr.setText(studentDetails[3]);
        // "IN" in any letter case gives the check-in style. Any other value gives check-out with
        // 20-pixel padding on every side.
        if (studentDetails[5].equalsIgnoreCase("IN")) {
            checkButton.setBackgroundResource(R.drawable.check_in);
            checkButton.setText("Check In");
        } else {
            checkButton.setBackgroundResource(R.drawable.check_out);
            checkButton.setText("Check Out");
            checkButton.setPadding(20, 20, 20, 20);
        }
        scanAnother = (Button) findViewById(R.id.scanAnother);

        scanAnother.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Index 7 must be non-null, and the comparison is case-sensitive. Both branches
                // start RFIDActivity without finishing this activity, so it stays on the back
                // stack.
                if (studentDetails[7].equals("barcode")){
                    Intent intent = new Intent(getApplicationContext(), RFIDActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getApplicationContext(), RFIDActivity.class);
                    startActivity(intent);
                }
            }
        });

    }
}
