/*
 * Shows onboarded students as list rows, each with a photo loaded by Picasso, a full name and an
 * address. Each bind reads the student pojo defensively: every name and address part that is
 * missing becomes an empty string before the text is joined.
 */
package normevik.com.attendancego.adapter;

import normevik.com.attendancego.R;
import normevik.com.attendancego.pojo.studentboard.StudentBoardPojo;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Row count follows the list passed in; the list is not copied.
 */
public class StudentBoardAdapter extends RecyclerView.Adapter<StudentBoardAdapter.StudentBoardHolder> {

    List<StudentBoardPojo> studentBoardPojosList;
    Context context;



    public StudentBoardAdapter(List<StudentBoardPojo> studentBoardPojosList, Context context) {
        this.studentBoardPojosList=studentBoardPojosList;
        this.context=context;

    }

    @Override
    public StudentBoardHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.student_list_onborded,viewGroup,false);
        return new StudentBoardHolder(view);
    }

    @Override
    public void onBindViewHolder(final StudentBoardHolder holder, int i) {


        // The student object, and every field inside it, may be null.
        StudentBoardPojo studentMasterStatusUpdate= studentBoardPojosList.get(i);


        // With no student or image URL, the default profile drawable is set as the background and
        // the row's earlier photo, or its load, is dropped.
        if (studentMasterStatusUpdate.getStudent()!=null && studentMasterStatusUpdate.getStudent().getImg()!=null){
            // Picasso loads asynchronously into the recycled view, replacing any earlier request
            // for that view.
            Picasso.with(context).load(studentMasterStatusUpdate.getStudent().getImg()).into(holder.studentImg);

        } else {
            Picasso.with(context).cancelRequest(holder.studentImg);
            holder.studentImg.setImageDrawable(null);
            holder.studentImg.setBackgroundResource(R.drawable.profile);
        }

        // Empty defaults keep missing parts out of the text as null, though separators remain;
        // first name A with no middle name and last name B shows as A, two spaces, then B.
        String fname="";
        String mname="";
        String lname="";
        String address="";
        String city="";
        String postal="";
        String state="";

        if (studentMasterStatusUpdate.getStudent()!=null){
        if (studentMasterStatusUpdate.getStudent().getName()!=null) {
            if(studentMasterStatusUpdate.getStudent().getName().getFname()!=null)
            fname = studentMasterStatusUpdate.getStudent().getName().getFname();
            if (studentMasterStatusUpdate.getStudent().getName().getMname()!=null)
            mname = studentMasterStatusUpdate.getStudent().getName().getMname();
            if (studentMasterStatusUpdate.getStudent().getName().getLname()!=null)
            lname = studentMasterStatusUpdate.getStudent().getName().getLname();
        }
        if (studentMasterStatusUpdate.getStudent().getAddress()!=null)
            address=studentMasterStatusUpdate.getStudent().getAddress();
        if (studentMasterStatusUpdate.getStudent().getCity()!=null)
            city=studentMasterStatusUpdate.getStudent().getCity();
        if (studentMasterStatusUpdate.getStudent().getState()!=null)
            state=studentMasterStatusUpdate.getStudent().getState();
        if (studentMasterStatusUpdate.getStudent().getPostalCode()!=null)
            postal=studentMasterStatusUpdate.getStudent().getPostalCode();}

        holder.fullName.setText(fname+" "+mname+" "+lname);
        // With no address data at all, this shows just the three comma separators.
        holder.stdAddress.setText(address+", "+city+", "+state+", "+postal);



    }

    @Override
    public int getItemCount() {
        return studentBoardPojosList.size();
    }

    /**
     * Caches the row's views; only the name, address and image views are looked up.
     */
    public class StudentBoardHolder extends RecyclerView.ViewHolder {

        TextView fullName,classStd,stdAddress;

        ImageView studentImg;


        public StudentBoardHolder(View view) {
            super(view);

            fullName=(TextView)view.findViewById(R.id.std_board_name);
            stdAddress=(TextView)view.findViewById(R.id.std_board_addr);
            studentImg=(ImageView)view.findViewById(R.id.std_board_image);



        }
    }
}
