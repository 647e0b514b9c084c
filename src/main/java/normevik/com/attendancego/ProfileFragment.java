/*
 * Shows the signed-in user's profile, the app version label and the device IMEI. The profile comes
 * from the session JSON saved by SaveSharedPreference, which Gson parses into UserMaster. The
 * logout button clears the saved preferences and restarts at SplashScreen, and tapping the icon
 * starts GpsLocationService.
 */
package normevik.com.attendancego;

import normevik.com.attendancego.pojo.UserMaster;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class ProfileFragment extends Fragment {

    View view;
    TextView email,name,phone,role, version_code, imei;
    Button logout;
    ImageView dIcon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_profile, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        String userSession = SaveSharedPreference.getUserDataSession(getContext());
        Gson gson = new GsonBuilder().create();

        // Gson returns null for a null string, so a session must be stored before this screen
        // opens or the user calls below throw.
        UserMaster user = gson.fromJson(userSession, UserMaster.class);

        name = (TextView)getView().findViewById(R.id.user_name);
        email = (TextView)getView().findViewById(R.id.user_email);
        phone = (TextView)getView().findViewById(R.id.user_phone);
        role = (TextView)getView().findViewById(R.id.user_role);
        version_code = (TextView)getView().findViewById(R.id.version_code);
        dIcon = (ImageView)getView().findViewById(R.id.dIcon);
        version_code.setText("v 1.9");
        imei = (TextView)getView().findViewById(R.id.user_imei);
        logout = (Button)getView().findViewById(R.id.logout);

        name.setText(user.getFn() + " " +user.getLn());
        email.setText(user.getEmail());
        phone.setText(user.getPhn());
        // A super-admin is labelled "Dealer", and every other user "Customer".
        if(user.getIsSuperAdmin()){
            role.setText("Dealer");
        }else {
            role.setText("Customer");
        }
        imei.setText(getImeiNumber());
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveSharedPreference.clearEditor(getContext());
                Intent intent = new Intent(getContext(),SplashScreen.class);
                // CLEAR_TOP closes activities stacked above an existing SplashScreen instead of
                // adding another on top; the "logout" extra marks this start for the receiving
                // screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("logout",100);
                startActivity(intent);
            }
        });

        dIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getContext(), "service Started ...",Toast.LENGTH_SHORT).show();
                Context context = getContext();
                // The intent names GpsLocationService; each tap sends another start request to it.
                context.startService(new Intent(getActivity().getApplicationContext(), GpsLocationService.class));

            }
        });

    }

    private String getImeiNumber(){
        final TelephonyManager mTelephony = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // Without READ_PHONE_STATE a fixed message is shown instead of an identifier, so the
        // permission check has to come before getDeviceId.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) !=
                PackageManager.PERMISSION_GRANTED) {
            return "No permission to read IMEI";
        } else {
            String IMEI = mTelephony.getDeviceId();
            return IMEI;
        }
    }

}
