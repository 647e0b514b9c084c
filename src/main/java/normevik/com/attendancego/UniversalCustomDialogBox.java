/*
 * Confirmation dialog whose title and button labels depend on a mode string, covering starting a
 * pick-up, starting a drop, finishing a pick-up and finishing the trip. The constructor stores the
 * schedule, fragment manager and mode, and resolves the hosting activity's content view. onCreate
 * then loads the stored user, starts a text-to-speech engine, reads the device id and sets the
 * texts for the chosen mode.
 */
package normevik.com.attendancego;

import normevik.com.attendancego.pojo.UserMaster;
import normevik.com.attendancego.pojo.tripstatuspojo.ScheduleMasterWithStatus;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Locale;

public class UniversalCustomDialogBox extends Dialog implements android.view.View.OnClickListener {
    public Context context;
    public Dialog dialog;
    /**
     * Assigned in onCreate; its language is set to UK English only after the engine reports
     * successful initialisation.
     */
    TextToSpeech speechStartPickUp;

    public
    ScheduleMasterWithStatus scheduleMasterWithStatus;
    public UserMaster userMaster;

    public Button uniRightBtnDialog;
    public Button uniCancleBtnDialog;
    public TextView uniDialogTitle;
    View snackView;
    public FragmentManager fragmentManager;

    /**
     * Compared case-insensitively against four fixed mode names; a null value would throw at the
     * first comparison in onCreate.
     */
    public String customDialogFor;
    /**
     * Holds the device id, or "NA" when the phone-state permission is missing.
     */
    String IMEI_STR;

    public UniversalCustomDialogBox(@NonNull Context context, ScheduleMasterWithStatus scheduleMasterWithStatus,
                                    FragmentManager fragmentManager, String customDialogFor) {
        super(context);

        this.context = context;
        this.fragmentManager = fragmentManager;
        this.scheduleMasterWithStatus = scheduleMasterWithStatus;
        this.customDialogFor = customDialogFor;
        // The cast means the dialog must be built with an Activity context; any other Context
        // throws ClassCastException here.
        this.snackView = ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before the content view is set
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.universal_custom_dialog);

        // The stored session JSON is parsed into UserMaster on each onCreate; Gson returns null
        // for a null session string.
        String userSession = SaveSharedPreference.getUserDataSession(getContext());
        Gson gson = new GsonBuilder().create();
        userMaster = gson.fromJson(userSession, UserMaster.class);

        // Initialisation is asynchronous, so the engine is not usable until onInit runs.
        speechStartPickUp = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {

                // Any status other than ERROR counts as ready, and only then is the language
                // applied.
                if (status != TextToSpeech.ERROR) {
                    speechStartPickUp.setLanguage(Locale.UK);
                }
            }
        });

        // Read once per onCreate, after the content view is set.
        IMEI_STR = getImeiNumber();

        uniRightBtnDialog = (Button) findViewById(R.id.uni_dialog_right);
        uniCancleBtnDialog = (Button) findViewById(R.id.uni_dialog_cancel);
        uniDialogTitle = (TextView) findViewById(R.id.uni_dialog_titile);


        // A mode matching none of the four names keeps the texts defined in the layout.
        if (customDialogFor.equalsIgnoreCase("startPickUpDialog")) {
            // In every mode the right button shows "Cancel" and uniCancleBtnDialog carries the
            // action label.
            uniRightBtnDialog.setText("Cancel");
            uniCancleBtnDialog.setText("Start Pick-Up");
            uniDialogTitle.setText("Are you sure you want to start your trip?");

        } else if (customDialogFor.equalsIgnoreCase("startDropDialog")) {

            uniRightBtnDialog.setText("Cancel");
            uniCancleBtnDialog.setText("Start Drop");
            uniDialogTitle.setText("Are you sure you want to start your trip?");

        } else if (customDialogFor.equalsIgnoreCase("pickUpCompleteDialog")) {

            uniRightBtnDialog.setText("Cancel");
            uniCancleBtnDialog.setText("Pick-Up Completed");
            uniDialogTitle.setText("Is Pick-Up Completed ?");

        } else if (customDialogFor.equalsIgnoreCase("TripEndPickUpDialog")) {

            uniRightBtnDialog.setText("Cancel");
            uniCancleBtnDialog.setText("Trip Completed");
            uniDialogTitle.setText("Is Drop Completed ?");
        }

        uniRightBtnDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (customDialogFor.equalsIgnoreCase("startPickUpDialog")) {

                } else if (customDialogFor.equalsIgnoreCase("startDropDialog")) {

                } else if (customDialogFor.equalsIgnoreCase("pickUpCompleteDialog")) {

                } else if (customDialogFor.equalsIgnoreCase("TripEndPickUpDialog")) {

                }
            }
        });

        uniCancleBtnDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }


    @Override
    public void onClick(View v) {

    }

    /**
     * Returns "NA" without READ_PHONE_STATE; otherwise returns TelephonyManager's device id, so
     * the call never runs without the permission.
     */
    public String getImeiNumber() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return "NA";
        } else {
            return telephonyManager.getDeviceId();
        }

    }

}
