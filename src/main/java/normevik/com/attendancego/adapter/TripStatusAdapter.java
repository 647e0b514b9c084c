/*
 * Shows one row per trip with onboard, deboard and absent counts, the schedule name, a status
 * line, start and end times, and a background colour. The status, times and colour come from a
 * table of cases over the pickup and drop phase values, which are matched without regard to case.
 * The times are the trip's start and end timestamps, parsed as UTC and shown as hour and minute
 * with AM or PM. pickDate, dropDate and tripStatusStr are adapter fields but are reset and filled
 * within each onBindViewHolder call, so they only hold the row last bound.
 */
package normevik.com.attendancego.adapter;

import normevik.com.attendancego.R;
import normevik.com.attendancego.trip.trippojo.TripStatusPojo1;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class TripStatusAdapter extends RecyclerView.Adapter<TripStatusAdapter.TripStatusHolder> {

    List<TripStatusPojo1> tripStatusPojoList;
    public FragmentManager fragmentManager;
    Date pickDate, dropDate;
    Context context;
    String tripStatusStr;

    // provide a constructor for adapter class
    public TripStatusAdapter(List<TripStatusPojo1> tripStatusPojoList, Context context, FragmentManager fragmentManager) {
        this.tripStatusPojoList = tripStatusPojoList;
        this.context = context;
        this.fragmentManager = fragmentManager;

    }

    @Override
    public TripStatusHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tripstatus_list_view, parent, false);

        return new TripStatusAdapter.TripStatusHolder(view);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public void onBindViewHolder(TripStatusHolder holder, int position) {
        final TripStatusPojo1 tripStatusPojo = tripStatusPojoList.get(position);


        // The counts are objects turned into text with toString.
        holder.tripOnboard.setText(tripStatusPojo.getOnboard().toString());
        holder.tripDeboard.setText(tripStatusPojo.getDebord().toString());
        holder.tripAbsent.setText(tripStatusPojo.getAbsentStudent().toString());
        // "ISO" is not a known zone ID, so this falls back to GMT, matching the literal Z in the
        // pattern.
        TimeZone tz = TimeZone.getTimeZone("ISO");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
        df.setTimeZone(tz);

        // A date that fails to parse, and any after it, stays null and shows no time.
        pickDate = null;
        dropDate = null;
        try {
            pickDate = df.parse(tripStatusPojo.getStartTime());
            dropDate = df.parse(tripStatusPojo.getEndTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // No zone is set on this format, so times show in the device's zone. A 14:05 UTC start
        // shows as "2:05 PM" only on a device set to UTC.
        DateFormat df1 = new SimpleDateFormat("h:mm a");
        String pickTime = pickDate == null ? "" : df1.format(pickDate);
        String dropTime = dropDate == null ? "" : df1.format(dropDate);


        // When no branch matches, the row shows no status and no times on the layout's colour.
        tripStatusStr = "";
        // Rows are recycled, so every view is reset before the branches run. Otherwise a row could
        // keep an earlier trip's status, times or colour.
        holder.startTime.setText("");
        holder.endTime.setText("");
        holder.layout.setBackgroundColor(Color.parseColor("#FA7921"));
        // These cases apply only while drop is null. Ongoing is #C1B826 with start time only,
        // completed is #FA7921 with both times, and canceled is #DA1818 with both times.
        if (tripStatusPojo.getPickup() != null) {
            if (tripStatusPojo.getDrop() == null && tripStatusPojo.getPickup().equalsIgnoreCase("START")) {
                tripStatusStr = "Pickup Ongoing";
                holder.startTime.setText("Start At : " + pickTime);
                holder.endTime.setText("");
                holder.layout.setBackgroundColor(Color.parseColor("#C1B826"));
            }
            if (tripStatusPojo.getDrop() == null && tripStatusPojo.getPickup().equalsIgnoreCase("END")) {
                tripStatusStr = "Pickup Completed";
                holder.startTime.setText("Start At : " + pickTime);
                holder.endTime.setText("End At : " + dropTime);
                holder.layout.setBackgroundColor(Color.parseColor("#FA7921"));
            }
            if (tripStatusPojo.getDrop() == null && tripStatusPojo.getPickup().equalsIgnoreCase("CANCELED")) {
                tripStatusStr = "Pickup Canceled";
                holder.startTime.setText("Start At : " + pickTime);
                holder.endTime.setText("End At : " + dropTime);
                holder.layout.setBackgroundColor(Color.parseColor("#DA1818"));
            }
        }

        // With a drop value, both phases must match. Drop START after pickup END or CANCELED shows
        // "Drop Ongoing". Drop END shows "Trip Finished" after pickup END and "Drop Completed"
        // after pickup CANCELED. Drop CANCELED shows "Drop Canceled".
        if (tripStatusPojo.getDrop() != null) {
            // For example, pickup "end" and drop "Start" match here despite the case, giving "Drop
            // Ongoing" with only the start time on #C1B826.
            if (tripStatusPojo.getDrop().equalsIgnoreCase("START") && tripStatusPojo.getPickup().equalsIgnoreCase("END")) {
                tripStatusStr = "Drop Ongoing";
                holder.startTime.setText("Start At : " + pickTime);
                holder.endTime.setText("");
                holder.layout.setBackgroundColor(Color.parseColor("#C1B826"));
            }
            if (tripStatusPojo.getDrop().equalsIgnoreCase("START") && tripStatusPojo.getPickup().equalsIgnoreCase("CANCELED")) {
                tripStatusStr = "Drop Ongoing";
                holder.startTime.setText("Start At : " + pickTime);
                holder.endTime.setText("");
                holder.layout.setBackgroundColor(Color.parseColor("#C1B826"));
            }
            if (tripStatusPojo.getDrop().equalsIgnoreCase("END") && tripStatusPojo.getPickup().equalsIgnoreCase("END")) {
                tripStatusStr = "Trip Finished";
                holder.startTime.setText("Start At : " + pickTime);
                holder.endTime.setText("End At : " + dropTime);
                holder.layout.setBackgroundColor(Color.parseColor("#FA7921"));
            }
            if (tripStatusPojo.getDrop().equalsIgnoreCase("CANCELED") && tripStatusPojo.getPickup().equalsIgnoreCase("END")) {
                tripStatusStr = "Drop Canceled";
                holder.startTime.setText("Start At : " + pickTime);
                holder.endTime.setText("End At : " + dropTime);
                holder.layout.setBackgroundColor(Color.parseColor("#DA1818"));
            }
            if (tripStatusPojo.getDrop().equalsIgnoreCase("END") && tripStatusPojo.getPickup().equalsIgnoreCase("CANCELED")) {
                tripStatusStr = "Drop Completed";
                holder.startTime.setText("Start At : " + pickTime);
                holder.endTime.setText("End At : " + dropTime);
                holder.layout.setBackgroundColor(Color.parseColor("#FA7921"));
            }
            if (tripStatusPojo.getDrop().equalsIgnoreCase("CANCELED") && tripStatusPojo.getPickup().equalsIgnoreCase("CANCELED")) {
                tripStatusStr = "Drop Canceled";
                holder.startTime.setText("Start At : " + pickTime);
                holder.endTime.setText("End At : " + dropTime);
                holder.layout.setBackgroundColor(Color.parseColor("#DA1818"));
            }
        }


        // Written after the case table, so the status text set by whichever case matched, or the
        // empty default, is what appears.
        holder.tripName.setText(tripStatusPojo.getScheduleSchool().getScheduleName());
        holder.tripstatus.setText(tripStatusStr);


    }

    @Override
    public int getItemCount() {
        return tripStatusPojoList.size();
    }

    /**
     * Looks up the row's eight views once per inflated layout; layout is the view whose background
     * carries the status colour.
     */
    public class TripStatusHolder extends RecyclerView.ViewHolder {
        TextView tripOnboard, tripDeboard, tripAbsent, tripName, startTime, endTime, tripstatus;
        LinearLayout layout;

        public TripStatusHolder(View itemView) {
            super(itemView);
            tripOnboard = itemView.findViewById(R.id.trip_onboard_std);
            tripDeboard = itemView.findViewById(R.id.trip_deboard_std);
            tripAbsent = itemView.findViewById(R.id.trip_absent_std);
            tripName = itemView.findViewById(R.id.tripName);
            startTime = itemView.findViewById(R.id.startTime);
            endTime = itemView.findViewById(R.id.endTime);
            tripstatus = itemView.findViewById(R.id.currentTripStatus);
            layout = itemView.findViewById(R.id.tripLayoutColor);


        }
    }
}
