/*
 * Shows one scanned person: photo, name, stop, and whether the latest scan was boarding or
 * leaving. These come from a positional string array in the fragment arguments. onCreateView reads
 * the arguments and onViewCreated binds them to the views, so the array must be present before the
 * view is created.
 */
package normevik.com.attendancego;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class StudentDetails extends Fragment {


    ImageView studentImg;
    ImageView tickImage;
    TextView studentName, studentClass, studentStoppage, tickStatus;
    String[] studentDetails;
    ProgressDialog pd;
    Button scanAnother;
    String[] pickUpClick, pickupArray, dropArray;
    String scheduleId, tripId;
    String tripStatus;
    boolean moveToHome;

    public StudentDetails() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout that onViewCreated reads: 0 image URL or null, 1 first name, 3 last name, 4 stop,
        // 5 direction. Index 2 is not read here.
        studentDetails = getArguments().getStringArray("studentDetails");
        dropArray = getArguments().getStringArray("dropArray");
        pickupArray = getArguments().getStringArray("pickupArray");
        pickUpClick = getArguments().getStringArray("pickUpClick");

        View rootView = inflater.inflate(R.layout.fragment_student_details, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        pd = new ProgressDialog(getContext());
        studentImg = (ImageView) getView().findViewById(R.id.student_img);
        studentName = (TextView) getView().findViewById(R.id.student_name);
        studentClass = (TextView) getView().findViewById(R.id.student_class);
        studentStoppage = (TextView) getView().findViewById(R.id.student_stoppage);
        tickImage = (ImageView) getView().findViewById(R.id.tick_img);
        tickStatus = (TextView) getView().findViewById(R.id.tick_status);

        // A null URL shows the bundled placeholder drawable instead. fit() scales the image to the
        // ImageView bounds once the view has been measured.
        if (studentDetails[0] != null) {
            Picasso.with(getContext())
                    .load(studentDetails[0])
                    .fit().into(studentImg);
        } else {
            studentImg.setImageResource(R.drawable.giphy);
        }


        // A null name part prints as the text "null" because of string concatenation.
        studentName.setText(studentDetails[1] + " " + studentDetails[3]);
        studentClass.setText("");
        studentStoppage.setText(studentDetails[4]);
        // Index 5 must be non-null. "IN" in any letter case shows the green onboarded state; every
        // other value shows the red deboarded state.
        if (studentDetails[5].equalsIgnoreCase("IN")) {
            tickImage.setImageResource(R.drawable.green_tick);
            tickStatus.setTextColor(getResources().getColor(R.color.green));
            tickStatus.setText("Employee Onboarded");
        } else {
            tickImage.setImageResource(R.drawable.red_tick);
            tickStatus.setTextColor(getResources().getColor(R.color.red));
            tickStatus.setText("Employee Deboarded");
        }
    }
}
