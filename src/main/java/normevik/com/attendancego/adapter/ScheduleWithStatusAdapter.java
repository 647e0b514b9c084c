/*
 * Shows a list of school bus schedules with each trip's pickup and drop status, and sends a tap on
 * a row to the next step of that trip. onBindViewHolder turns the pickup/drop status pair into a
 * label, colour and bus animation, and keeps holders of ongoing trips in holderMainList so
 * getItemCount can restart their animations whenever the list asks for its size. A tap first goes
 * through isTripRunning, which blocks it when another schedule holds the running trip.
 * shceduleClick then uses the same status pair to open a start dialog, open the RFID screen with
 * GPS tracking, or show a Snackbar. Both methods treat a null status as "NotStarted", so the label
 * and the click action stay in step.
 */
package normevik.com.attendancego.adapter;

import normevik.com.attendancego.CustomDialogClass;
import normevik.com.attendancego.DropCustomDialogClass;
import normevik.com.attendancego.GpsLocationService;
import normevik.com.attendancego.R;
import normevik.com.attendancego.RFIDFragment;
import normevik.com.attendancego.pojo.tripstatuspojo.ScheduleMasterWithStatus;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the schedule list, the fragment manager used to swap in the RFID screen, and the shared
 * arrays and animations that the bind and click paths fill in.
 */
public class ScheduleWithStatusAdapter extends RecyclerView.Adapter<ScheduleWithStatusAdapter.SchedulesWithStatusHolder>{
    List<ScheduleMasterWithStatus> scheduleMasterList;
    Context context;
    FragmentManager fragmentManager;
    View view;
    ProgressDialog pd;
   /**
    * Argument array for a pickup already under way: slot 0 is the schedule id, 1 the trip id, 2
    * "IN", 3 total students, 4 school vehicles and 5 the schedule name. Every click reuses this
    * one field and overwrites it before handing it to the fragment.
    */
   String[] pickupArray=new String[20];
    /**
     * Argument array for the drop leg: slot 0 is the schedule id, 1 the trip id, 2 "OUT", 3 total
     * students, 4 the string "false", 5 school vehicles and 6 the schedule name. Vehicles and name
     * sit one slot later than in pickupArray, so a reader must use the layout that matches the
     * bundle key.
     */
    String[] dropArray=new String[20];
   /**
    * Passed to CustomDialogClass for a trip not yet started: slot 0 is the schedule id, 3 total
    * students, 4 school vehicles, 5 the schedule name and 6 the track route id. Slots 1 and 2 are
    * not written here.
    */
   String[]pickUpClick=new String[10];


    /**
     * Holders bound to an ongoing trip. Each such bind appends its holder, and getItemCount walks
     * the list to restart their animations.
     */
    List<SchedulesWithStatusHolder>holderMainList=new ArrayList<>();
    /**
     * Status pair of the row being bound, with null replaced by "NotStarted". The fields are
     * shared across binds, so they only mean something during a single onBindViewHolder call.
     */
    String pickup_status;
    String drop_status;
    /**
     * Reloaded on every bind of a normal row, so the holders in holderMainList share whichever
     * Animation instances were loaded last when getItemCount restarts them.
     */
    Animation forWardMoving;
    Animation backWardMoving;
    Animation popUpAnimation;
    /**
     * Schedule ids with a running trip; isTripRunning looks only at the first entry.
     */
    List<String>tripRunningIds;


    @SuppressLint("ResourceType")
    public ScheduleWithStatusAdapter(List<ScheduleMasterWithStatus> scheduleMasterList, Context context,FragmentManager fragmentManager,List tripRunningIds) {
        this.scheduleMasterList=scheduleMasterList;
        this.context = context;
        this.fragmentManager = fragmentManager;
        // The context must be an Activity, or this cast throws ClassCastException. Its content
        // view is the anchor for every Snackbar this adapter shows.
        view = ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
        pd = new ProgressDialog(context);
        this.tripRunningIds=tripRunningIds;
    }

    @NonNull
    @Override
    public SchedulesWithStatusHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates the row without attaching it, because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.schedule_with_status_list_view, parent, false);
        return new SchedulesWithStatusHolder(view);
    }

    /**
     * Looks up the row's views once per inflated row, so binding does no lookups.
     */
    public class SchedulesWithStatusHolder extends RecyclerView.ViewHolder  {
        TextView schedule_name;
        TextView pickup_time;
        TextView drop_time;
        LinearLayout schedule_layout;
        ImageView imageView;
        TextView current_trip_status;
        ImageView schoolLogoImg;
        LinearLayout bus_road_layout;
        LinearLayout current_trip_status_layout;
        LinearLayout school_bus_layout;
        LinearLayout trip_time_layout;


        public SchedulesWithStatusHolder(View itemView) {
            super(itemView);
            schedule_name = itemView.findViewById(R.id.schedule_name_with_status);
            pickup_time = itemView.findViewById(R.id.pick_up_time_with_status);
            drop_time = itemView.findViewById(R.id.drop_time_with_status);
            schedule_layout = itemView.findViewById(R.id.schedule_layout_with_status);
            current_trip_status=itemView.findViewById(R.id.current_trip_status);
            imageView=itemView.findViewById(R.id.bus_img);
            schoolLogoImg=itemView.findViewById(R.id.school_logo);
            bus_road_layout=itemView.findViewById(R.id.bus_road_layout);
            current_trip_status_layout=itemView.findViewById(R.id.current_trip_status_layout);
            trip_time_layout=itemView.findViewById(R.id.trip_time_layout);
            school_bus_layout=itemView.findViewById(R.id.school_bus_layout);

        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onBindViewHolder(@NonNull SchedulesWithStatusHolder holder, int position) {
        // A schedule whose name is "completed", in any case, is a marker row rather than a real
        // schedule.
        final ScheduleMasterWithStatus scheduleMasterWithStatus = scheduleMasterList.get(position);
        if(scheduleMasterWithStatus.getScheduleName().equalsIgnoreCase("completed")){

            // Marker row: shows only the heading, hides the status, bus and time sections, and
            // removes any click listener a recycled holder carried, so tapping it does nothing.
            holder.schedule_name.setText("All Trips Completed");
            holder.current_trip_status_layout.setVisibility(View.GONE);
            holder.school_bus_layout.setVisibility(View.GONE);
            holder.trip_time_layout.setVisibility(View.GONE);
            holder.schedule_layout.setOnClickListener(null);

        }else {
            // Rows are recycled, so sections hidden by a marker row must be shown again before a
            // real schedule is bound.
            holder.current_trip_status_layout.setVisibility(View.VISIBLE);
            holder.school_bus_layout.setVisibility(View.VISIBLE);
            holder.trip_time_layout.setVisibility(View.VISIBLE);

            forWardMoving = AnimationUtils.loadAnimation(context, R.anim.forward_moving);
            backWardMoving = AnimationUtils.loadAnimation(context, R.anim.backward_moving);
            popUpAnimation=AnimationUtils.loadAnimation(context,R.anim.zoom_in_out);

            // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so the timestamps
            // are read as UTC, which matches the trailing Z.
            TimeZone timeZone = TimeZone.getTimeZone("ISO");
            // The server timestamp must match this pattern exactly, including three millisecond
            // digits and a literal trailing Z, or parse throws ParseException and no time is shown.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            format.setTimeZone(timeZone);
            Date pickupDate = null;
            Date dropDate = null;
            // Both strings are parsed in one try block. If the pickup string fails, the drop is
            // never parsed and both times stay blank; if only the drop fails, the pickup time
            // still shows.
            try {
                pickupDate = format.parse(scheduleMasterWithStatus.getPickup());
                dropDate = format.parse(scheduleMasterWithStatus.getDrop());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // outFormat keeps the device's default zone, so the parsed UTC instant is shown in
            // local time: 14:05 UTC on a device at UTC+1 becomes "3:05 PM".
            DateFormat outFormat = new SimpleDateFormat("h:mm a");
            String pickuptime = pickupDate == null ? "" : outFormat.format(pickupDate);
            String droptime = dropDate == null ? "" : outFormat.format(dropDate);
            holder.pickup_time.setText(pickuptime);
            holder.drop_time.setText(droptime);
            holder.schedule_name.setText(scheduleMasterWithStatus.getScheduleName());
            pickup_status = scheduleMasterWithStatus.getPickUpStatus();
            drop_status = scheduleMasterWithStatus.getDropStatus();
            // A row with neither status set therefore reads ("NotStarted","NotStarted") and shows
            // "Trip Yet To Start".
            if (pickup_status==null) {
                pickup_status="NotStarted";
            }
            if (drop_status==null){
                drop_status="NotStarted";
            }


            // Each pickup/drop status pair maps to one label. A recycled holder is first reset, so
            // a pair with no matching branch shows no label.
            holder.current_trip_status.setText("");
            holder.current_trip_status.setTextColor(Color.WHITE);
            holder.current_trip_status.clearAnimation();
            holder.imageView.clearAnimation();
            holder.imageView.setRotationY(0);
            holder.schoolLogoImg.setVisibility(View.VISIBLE);
            holder.bus_road_layout.setGravity(Gravity.NO_GRAVITY);
            // Example: pickup "Start" with a null drop becomes ("Start","NotStarted"). The label
            // reads "Pick-Up Ongoing" for a type "UP" schedule and "Drop Ongoing" for any other
            // type, and the bus moves forward. The label follows the schedule type, not the leg
            // that is running.
            if (pickup_status.equalsIgnoreCase("Start")&&drop_status.equalsIgnoreCase("NotStarted")){
                String text = scheduleMasterWithStatus.getType().equalsIgnoreCase("UP")?"Pick-Up Ongoing":"Drop Ongoing";
                holder.current_trip_status.setText(text);
                holder.current_trip_status.setTextColor(Color.GREEN);
                holder.current_trip_status.setAnimation(popUpAnimation);
                // forward trip
                holder.imageView.startAnimation(forWardMoving);
                holderMainList.add(holder);
            }else if (pickup_status.equalsIgnoreCase("End")&&drop_status.equalsIgnoreCase("NotStarted")){
                holder.current_trip_status.setText("Pick-Up Completed");
            }else if (pickup_status.equalsIgnoreCase("End")&&drop_status.equalsIgnoreCase("Start")){
                String text = scheduleMasterWithStatus.getType().equalsIgnoreCase("UP")?"Pick-Up Ongoing":"Drop Ongoing";
                holder.current_trip_status.setText(text);
                holder.current_trip_status.setTextColor(Color.GREEN);
                // Mirroring the bus marks the return leg; getItemCount reads this 180 to choose
                // the backward animation.
                holder.imageView.setRotationY(180);
                holder.current_trip_status.setAnimation(popUpAnimation);
                holder.imageView.startAnimation(backWardMoving);
                // reverse trip
                holderMainList.add(holder);
            }else if (pickup_status.equalsIgnoreCase("End")&&drop_status.equalsIgnoreCase("End")){
                // Hiding the school logo and centring the bus road layout gives the finished and
                // not-started states their own look. The reset above restores both for every other
                // state.
                holder.current_trip_status.setText("Trip Completed");
                holder.schoolLogoImg.setVisibility(View.GONE);
                holder.bus_road_layout.setGravity(Gravity.CENTER);

            }else if(pickup_status.equalsIgnoreCase("NotStarted")&&drop_status.equalsIgnoreCase("NotStarted")){
                holder.current_trip_status.setText("Trip Yet To Start");
                holder.schoolLogoImg.setVisibility(View.GONE);
                holder.bus_road_layout.setGravity(Gravity.CENTER);
            }else if (pickup_status.equalsIgnoreCase("CANCELED")&&drop_status.equalsIgnoreCase("NotStarted")){
                    holder.current_trip_status.setText("Pick-up Canceled");
                holder.current_trip_status.setTextColor(Color.RED);
                }else if (pickup_status.equalsIgnoreCase("CANCELED")&&drop_status.equalsIgnoreCase("Start")){
                String text = scheduleMasterWithStatus.getType().equalsIgnoreCase("UP")?"Pick-Up Ongoing":"Drop Ongoing";
                holder.current_trip_status.setText(text);
                holder.current_trip_status.setTextColor(Color.GREEN);
                holder.imageView.setRotationY(180);
                holder.current_trip_status.setAnimation(popUpAnimation);
                holder.imageView.startAnimation(backWardMoving);
                // reverse trip
                holderMainList.add(holder);
                }else if (pickup_status.equalsIgnoreCase("CANCELED")&&drop_status.equalsIgnoreCase("End")) {
                holder.current_trip_status.setText("Trip Completed");
                }else if (pickup_status.equalsIgnoreCase("CANCELED")&&drop_status.equalsIgnoreCase("CANCELED")) {
                holder.current_trip_status.setText("Trip Canceled");
                    holder.current_trip_status.setTextColor(Color.RED);
                }else if((pickup_status.equalsIgnoreCase("END")&&drop_status.equalsIgnoreCase("CANCELED"))){
                holder.current_trip_status.setText("Drop Canceled");
                    }

            // The listener captures this row's schedule, so a tap acts on that schedule even after
            // later binds change the shared status fields.
            holder.schedule_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isTripRunning(scheduleMasterWithStatus))
                        Snackbar.make(view,"One Trip Already Running",Snackbar.LENGTH_SHORT).show();
                    else
                         shceduleClick(scheduleMasterWithStatus);
                }
            });
        }
    }

    // True when a different schedule's trip is already running
    public  boolean  isTripRunning(ScheduleMasterWithStatus scheduleMasterWithStatus){
        // Blocks the tap only when some trip is running and this row is not that trip. With
        // running ids ["A"], a tap on schedule "B" shows the Snackbar and a tap on "A" goes
        // through; with no running ids, every tap goes through.
        if (tripRunningIds.size()>=1)
        return !scheduleMasterWithStatus.getId().equalsIgnoreCase(tripRunningIds.get(0));
        else
        return false;
    }



    /**
     * Chooses the next action from the same status pair used for the label. A pair with no branch,
     * such as ("Start","Start"), does nothing.
     */
    public void shceduleClick(ScheduleMasterWithStatus scheduleMasterWithStatus){

        String pick_status = scheduleMasterWithStatus.getPickUpStatus();
        String drop_status = scheduleMasterWithStatus.getDropStatus();
        if (pick_status==null)
        pick_status="NotStarted";
        if (drop_status==null)
            drop_status="NotStarted";


        for (int i = 0; i <scheduleMasterList.size() ; i++) {
            ScheduleMasterWithStatus scheduleMaster = scheduleMasterList.get(i);
        }

        // Neither leg has started, so the pickup details go to CustomDialogClass. getTrackRoute()
        // must be non-null here, or the route id lookup throws NullPointerException.
        if ((pick_status.equalsIgnoreCase("NotStarted")&&(drop_status.equalsIgnoreCase("NotStarted")))){
            pickUpClick[0]=scheduleMasterWithStatus.getId();
            pickUpClick[3]=String.valueOf(scheduleMasterWithStatus.getTotalStudents());
            pickUpClick[4]=String.valueOf(scheduleMasterWithStatus.getSchoolVehicles());
            pickUpClick[5]=String.valueOf(scheduleMasterWithStatus.getScheduleName());
            pickUpClick[6]=String.valueOf(scheduleMasterWithStatus.getTrackRoute().getId());

            CustomDialogClass cdd=new CustomDialogClass(context,pickUpClick,fragmentManager);
            // A transparent window background replaces the dialog window's default background.
            cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            cdd.show();




        }
        else if((pick_status.equalsIgnoreCase("Start")&&(drop_status.equalsIgnoreCase("NotStarted")))){
            pickupArray[0] = scheduleMasterWithStatus.getId();
            pickupArray[1] = scheduleMasterWithStatus.getTripId();
            pickupArray[2] = "IN";
            pickupArray[3] = String.valueOf(scheduleMasterWithStatus.getTotalStudents());
            pickupArray[4] = String.valueOf(scheduleMasterWithStatus.getSchoolVehicles());
            pickupArray[5] = String.valueOf(scheduleMasterWithStatus.getScheduleName());
            // start GPS tracking
            Intent gps_background=new Intent(context, GpsLocationService.class);
            context.startService(gps_background);
            RFIDFragment rfidFragment=new RFIDFragment();
            Bundle bundle=new Bundle();
            bundle.putStringArray("pickupStarted",pickupArray);
            rfidFragment.setArguments(bundle);
            // This replace is not added to the back stack, unlike the drop branches, so Back does
            // not undo it.
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.frame_container,rfidFragment);
            fragmentTransaction.commit();


        }
        // pickup completed, drop not started: ask before starting the drop
        else if((pick_status.equalsIgnoreCase("End")&&(drop_status.equalsIgnoreCase("NotStarted")))){
            // The request body names the trip, asks for the drop to start and carries the device
            // id. A JSONException leaves it holding only the keys already put.
            JSONObject json = new JSONObject();
            try {
                json.put("_id", scheduleMasterWithStatus.getTripId());
                json.put("drop", "START");
                json.put("imei", getImeiNumber());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            dropArray[0] = scheduleMasterWithStatus.getId();
            dropArray[1] =scheduleMasterWithStatus.getTripId();
            dropArray[2] = "OUT";
            dropArray[3] = String.valueOf(scheduleMasterWithStatus.getTotalStudents());
            dropArray[4]=String.valueOf(false);
            dropArray[5] = String.valueOf(scheduleMasterWithStatus.getSchoolVehicles());
            dropArray[6] = String.valueOf(scheduleMasterWithStatus.getScheduleName());

            // The RFID fragment is built with the drop arguments but no transaction is committed
            // here; the fragment and the JSON both go to DropCustomDialogClass.
            RFIDFragment rfidFragment=new RFIDFragment();
            Bundle bundle=new Bundle();
            bundle.putStringArray("dropStarted",dropArray);
            rfidFragment.setArguments(bundle);

            DropCustomDialogClass cdd=new DropCustomDialogClass(context,rfidFragment,fragmentManager,json);
            cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            cdd.show();

        }
        // pickup completed, drop started
        else if (pick_status.equalsIgnoreCase("End")&&(drop_status.equalsIgnoreCase("Start"))){
            // start GPS tracking
            Intent gps_background=new Intent(context, GpsLocationService.class);
            // The drop has already started, so tracking restarts and the RFID screen opens with
            // the drop arguments, with no dialog.
            context.startService(gps_background);

            dropArray[0] = scheduleMasterWithStatus.getId();
            dropArray[1] =scheduleMasterWithStatus.getTripId();
            dropArray[2] = "OUT";
            dropArray[3] = String.valueOf(scheduleMasterWithStatus.getTotalStudents());
            dropArray[4]=String.valueOf(false);
            dropArray[5] = String.valueOf(scheduleMasterWithStatus.getSchoolVehicles());
            dropArray[6] = String.valueOf(scheduleMasterWithStatus.getScheduleName());

            RFIDFragment rfidFragment=new RFIDFragment();
            Bundle bundle=new Bundle();
            bundle.putStringArray("dropStarted",dropArray);
            rfidFragment.setArguments(bundle);

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.frame_container,rfidFragment);
            // The replace is recorded on the back stack under "scheduleFragment", so Back undoes
            // it and restores what frame_container held before.
            fragmentTransaction.addToBackStack("scheduleFragment");
            fragmentTransaction.commit();

        }
        // both sides completed
        else if(pick_status.equalsIgnoreCase("End")&&(drop_status.equalsIgnoreCase("End"))){
            // Finished and canceled pairs only report their state; no service or screen is
            // started.
            Snackbar.make(view,"Trip Already Completed",Snackbar.LENGTH_SHORT).show();
        }

        else if (pick_status.equalsIgnoreCase("CANCELED")&&(drop_status.equalsIgnoreCase("NotStarted"))){

            // A canceled pickup leads to the same drop-start dialog and arguments as a completed
            // pickup.
            JSONObject json = new JSONObject();
            try {
                json.put("_id", scheduleMasterWithStatus.getTripId());
                json.put("drop", "START");
                json.put("imei", getImeiNumber());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            dropArray[0] = scheduleMasterWithStatus.getId();
            dropArray[1] =scheduleMasterWithStatus.getTripId();
            dropArray[2] = "OUT";
            dropArray[3] = String.valueOf(scheduleMasterWithStatus.getTotalStudents());
            dropArray[4]=String.valueOf(false);
            dropArray[5] = String.valueOf(scheduleMasterWithStatus.getSchoolVehicles());
            dropArray[6] = String.valueOf(scheduleMasterWithStatus.getScheduleName());

            RFIDFragment rfidFragment=new RFIDFragment();
            Bundle bundle=new Bundle();
            bundle.putStringArray("dropStarted",dropArray);
            rfidFragment.setArguments(bundle);

            DropCustomDialogClass cdd=new DropCustomDialogClass(context,rfidFragment,fragmentManager,json);
            cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            cdd.show();


        }
        else if(pick_status.equalsIgnoreCase("CANCELED")&&(drop_status.equalsIgnoreCase("Start"))) {
            // start GPS tracking
            Intent gps_background=new Intent(context, GpsLocationService.class);
            // Matches the completed-pickup, drop-started branch: the drop proceeds whether or not
            // the pickup was canceled.
            context.startService(gps_background);


            dropArray[0] = scheduleMasterWithStatus.getId();
            dropArray[1] =scheduleMasterWithStatus.getTripId();
            dropArray[2] = "OUT";
            dropArray[3] = String.valueOf(scheduleMasterWithStatus.getTotalStudents());
            dropArray[4]=String.valueOf(false);
            dropArray[5] = String.valueOf(scheduleMasterWithStatus.getSchoolVehicles());
            dropArray[6] = String.valueOf(scheduleMasterWithStatus.getScheduleName());

            RFIDFragment rfidFragment=new RFIDFragment();
            Bundle bundle=new Bundle();
            bundle.putStringArray("dropStarted",dropArray);
            rfidFragment.setArguments(bundle);

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.frame_container,rfidFragment);
            fragmentTransaction.addToBackStack("scheduleFragment");
            fragmentTransaction.commit();
        }
        else if (pick_status.equalsIgnoreCase("CANCELED")&&(drop_status.equalsIgnoreCase("End"))){
            Snackbar.make(view,"Pick-Up Canceled And Drop Completed",Snackbar.LENGTH_SHORT).show();

        }
        else if(pick_status.equalsIgnoreCase("CANCELED")&&(drop_status.equalsIgnoreCase("CANCELED"))){
            Snackbar.make(view,"Both Pick-up and Drop Canceled",Snackbar.LENGTH_SHORT).show();

        }else if(pick_status.equalsIgnoreCase("End")&&(drop_status.equalsIgnoreCase("CANCELED"))){
            Snackbar.make(view,"Pick-up Completed and Drop Canceled",Snackbar.LENGTH_SHORT).show();

        }


    }



    @Override
    public int getItemCount() {
        // restart the animations of ongoing trips, forward unless the bus is mirrored for a
        // reverse trip (the label names the schedule's type, not the leg)
        if (holderMainList !=null) {
            // Runs every time RecyclerView asks for the count. A holder can appear more than once,
            // because each ongoing bind appends it without checking.
            for (int i = 0; i < holderMainList.size(); i++) {
                SchedulesWithStatusHolder holder = holderMainList.get(i);
                // The text check matches both "Pick-Up Ongoing" and "Drop Ongoing". A holder since
                // rebound to another state no longer ends with "Ongoing" and is skipped.
                // Otherwise, rotation 0 picks forward motion and 180 picks backward motion.
                if (holder.current_trip_status.getText().toString().endsWith("Ongoing") && holder.imageView.getRotationY()==0){
                    holder.imageView.startAnimation(forWardMoving);
                    holder.current_trip_status.setAnimation(popUpAnimation);
                }if (holder.current_trip_status.getText().toString().endsWith("Ongoing") && holder.imageView.getRotationY()==180){
                    holder.imageView.startAnimation(backWardMoving);
                    holder.current_trip_status.setAnimation(popUpAnimation);

                }
            }

        }
        // The count includes any "completed" marker row.
        return scheduleMasterList.size();
    }

    public String getImeiNumber() {
        // context.TELEPHONY_SERVICE is the static Context constant, reached through the instance.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);
        // If READ_PHONE_STATE has not been granted, "NA" goes out in place of a device id.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
          return "NA";
        }
        // Returns the telephony device id, which the drop-start JSON carries under "imei".
        return telephonyManager.getDeviceId();
    }
}
