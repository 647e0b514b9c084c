/*
 * A dialog that shows one student's name, class, address, photo and parent contact from a
 * StudentListPojo. Missing fields become empty strings or leave the layout's text unchanged.
 * Tapping the parent number places a call when CALL_PHONE is granted. While the dialog is created
 * it also registers a phone-state listener that only logs call-state changes, and any click routed
 * to onClick closes the dialog.
 */
package normevik.com.attendancego;

import normevik.com.attendancego.pojo.studentlist.StudentListPojo;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class StudentDatailsCustomDialog extends Dialog implements View.OnClickListener {

    public Context c;
    public Dialog d;
    public TextView stdName, stdClass, stdAddress, parentNumber, parentName;
    public ImageView stdImage,closeBtn;
    public Button okBtnDia;
    public FragmentManager fragmentManager;
    StudentListPojo studentListPojo;
    /**
     * Watches call state through TelephonyManager and only logs. isPhoneCalling tells an IDLE that
     * ends a call, which comes after OFFHOOK, from an IDLE with no call before it.
     */
    private class PhoneCallListener extends PhoneStateListener {

        /**
         * Set on OFFHOOK and cleared on the next IDLE, so "restart app" is logged once per
         * finished call.
         */
        private boolean isPhoneCalling = false;
        String LOG_TAG = "LOGGING 123";

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {


            if (TelephonyManager.CALL_STATE_RINGING == state) {
                // phone ringing
                Log.i(LOG_TAG, "RINGING, number: " + incomingNumber);
            }

            if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
                // active
                Log.i(LOG_TAG, "OFFHOOK");

                isPhoneCalling = true;
            }

            if (TelephonyManager.CALL_STATE_IDLE == state) {
                // run when class initial and phone call ended,
                // need detect flag from CALL_STATE_OFFHOOK
                Log.i(LOG_TAG, "IDLE");

                if (isPhoneCalling) {

                    Log.i(LOG_TAG, "restart app");

                    isPhoneCalling = false;
                }

            }
        }
    }

    /**
     * The context is kept for the telephony service, Picasso and starting the call activity.
     */
    public StudentDatailsCustomDialog(Context a, StudentListPojo studentListPojo, FragmentManager fragmentManager) {
        super(a);
        this.c = a;
        this.studentListPojo = studentListPojo;
        this.fragmentManager = fragmentManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.student_datails_custom_dialog);

        PhoneCallListener phoneListener = new PhoneCallListener();
        // A new listener is registered each time the dialog is created, and it watches call state
        // only.
        TelephonyManager telephonyManager = (TelephonyManager) c
                .getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneListener,
                PhoneStateListener.LISTEN_CALL_STATE);

        stdName = (TextView) findViewById(R.id.std_name_dialog);
        stdClass = (TextView) findViewById(R.id.std_class_dialog);
        stdAddress = (TextView) findViewById(R.id.std_addr_dialo);
        parentNumber = (TextView) findViewById(R.id.std_parent_number);
        parentName = (TextView) findViewById(R.id.std_parentname_dialog);
        stdImage = (ImageView) findViewById(R.id.std_img_list);


        // The photo loads only when an image URL is present; otherwise the layout's own image
        // stays.
        if (studentListPojo.getImg() != null) {


            Picasso.with(c).load(studentListPojo.getImg())
                    .into(stdImage);
        }



        // Empty defaults let missing name and address parts print as blanks rather than "null".
        String fName="";
        String mName="";
        String lName="";
        String address="";
        String city="";
        String country="";
        String postalCode="";
        String state="";


        if (studentListPojo.getName() != null) {

            if(studentListPojo.getName().getFname()!=null){
                fName=studentListPojo.getName().getFname();
            }
            if(studentListPojo.getName().getMname()!=null){
                mName=studentListPojo.getName().getMname();
            }
            if(studentListPojo.getName().getLname()!=null){
                lName=studentListPojo.getName().getLname();
            }

        }

        // Parts are always joined by spaces, so a missing middle name leaves a double space: first
        // "F", last "L" gives "F  L ".
        stdName.setText(fName + " " + mName + " " + lName + " ");


        if(studentListPojo.getAddress()!=null)
        {
            address=studentListPojo.getAddress();
        }
        if(studentListPojo.getCity()!=null)
        {
            city = studentListPojo.getCity();
        }
        if(studentListPojo.getCountry()!=null)
        {
            country=studentListPojo.getCountry();
        }
        if(studentListPojo.getPostalCode()!=null)
        {
            postalCode=studentListPojo.getPostalCode();
        }
        if(studentListPojo.getState()!=null)
        {
            state=studentListPojo.getState();
        }

        // Only address, city and state are shown, so a student with none of them shows ", , ".
        stdAddress.setText(address + ", " + city + ", " + state);

        // The class line is set only when both the class object and its name are present.
        if (studentListPojo.getClass_() != null) {
            if (studentListPojo.getClass_().getClassName() != null) {

                stdClass.setText("Class : " + studentListPojo.getClass_().getClassName());

            }

        }

        // A student without a parent shows no parent.
        if (studentListPojo.getParent() != null) {
            // String concatenation prints a null first or last name as the text "null".
            parentName.setText(studentListPojo.getParent().getFirstName() + " " + studentListPojo.getParent().getLastName());
            parentNumber.setText(studentListPojo.getParent().getPhone());
        }

        parentNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (studentListPojo.getParent() == null) return;
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                // ACTION_CALL with a "tel:" URI dials the number directly instead of opening the
                // dialer.
                callIntent.setData(Uri.parse("tel:" + studentListPojo.getParent().getPhone()));
                if (ActivityCompat.checkSelfPermission(c, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    // without the call permission the tap does nothing
                    return;
                }
                c.startActivity(callIntent);

            }
        });

        closeBtn = (ImageView) findViewById(R.id.std_close_btn);
        okBtnDia = (Button) findViewById(R.id.okbtndialog);


        closeBtn.setOnClickListener(this);
        okBtnDia.setOnClickListener(this);


    }

    @Override
    public void onClick(View view) {
        // Both buttons dismiss here, and the dismiss after the switch runs for any view, so every
        // click handled by onClick closes the dialog.
        switch (view.getId()) {
            case R.id.okbtndialog:
                dismiss();
                break;
            case R.id.std_close_btn:
                dismiss();
                break;

            default:
                break;
        }
        dismiss();
    }
}
