/*
 * Lets the user pick a scan method. Each button replaces the content of frame_container with
 * RFIDFragment or BarcodeFragment, passes no arguments and adds nothing to the back stack.
 */
package normevik.com.attendancego;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class TargetFragment extends Fragment {

    View view;
    Button rfidBtn,barcodeBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){

        view = inflater.inflate(R.layout.fragment_target,container,false);
        return view;

    }

    @Override
    public void onViewCreated(View view,Bundle savedInstanceState){

        rfidBtn = (Button) getView().findViewById(R.id.rfid_btn);
        barcodeBtn = (Button) getView().findViewById(R.id.barcode_btn);

        rfidBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Not added to the back stack, so this replacement cannot be popped back to this
                // fragment.
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.frame_container,new RFIDFragment());
                fragmentTransaction.commit();

            }
        });


        barcodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.frame_container,new BarcodeFragment());
                fragmentTransaction.commit();

            }
        });


    }

}
