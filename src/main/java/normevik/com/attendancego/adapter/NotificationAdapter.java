/*
 * Shows notifications as RecyclerView rows, each with type, vehicle name, address, a date, a time
 * and a fixed alert icon. The adapter holds the caller's list by reference, so addNotifications
 * appends to that same list before asking the view to rebind. Each bind converts the item's
 * timestamp through Joda DateTime to a java.util.Date and formats it in the device's default zone
 * and locale.
 */
package normevik.com.attendancego.adapter;

import normevik.com.attendancego.R;
import normevik.com.attendancego.pojo.NotificationMaster;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationHolder> {

    private List<NotificationMaster> notificationMasterList;
    private Context context;


    /**
     * The list must be non-null and mutable, since addNotifications appends to it.
     */
    public NotificationAdapter(List<NotificationMaster> notificationMasterList,Context context) {
        this.notificationMasterList = notificationMasterList;
        this.context = context;
    }

    @Override
    public NotificationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_list_view, parent, false);
        NotificationHolder viewHolder = new NotificationHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(NotificationHolder holder, int position) {

        NotificationMaster notiMaster = notificationMasterList.get(position);
        // Joda's DateTime(Object) accepts several timestamp types and fixes the instant in the
        // default zone before it becomes epoch milliseconds.
        DateTime dt = new DateTime(notiMaster.getTimestamp());
        long timestamp = dt.getMillis();
        Date date = new Date(timestamp);

        // For an instant of 2:30 PM local on 5 March 2017 this gives "Mar 05, 2017".
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
        String dateText = dateFormat.format(date);
        System.out.println(dateText);

        // The same instant gives "2:30 PM"; "h" drops the leading zero on single-digit hours.
        SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a");
        String timeText = timeFormat.format(date);
        System.out.println(timeText);

        holder.notiType.setText(notiMaster.getType());
        holder.vehicleName.setText(notiMaster.getVehicleName());
        holder.vehicleAddr.setText(notiMaster.getAddress());
        holder.notiDate.setText(dateText);
        holder.notiTime.setText(timeText);

        // Every row gets the same drawable, whatever the notification type.
        holder.notiIcon.setBackgroundResource(R.drawable.alert);
    }

    @Override
    public int getItemCount() {
        return this.notificationMasterList.size();
    }

    /**
     * New items go at the end; notifyDataSetChanged rebinds every row, not just the added ones.
     */
    public void addNotifications(List<NotificationMaster> notiList){
        for(NotificationMaster nM :  notiList){
            notificationMasterList.add(nM);
        }
        notifyDataSetChanged();
    }

    /**
     * Looks up the row views once, so binding only sets text and background.
     */
    public class NotificationHolder extends RecyclerView.ViewHolder{

        TextView notiType,vehicleName,notiDate,notiTime,vehicleAddr;
        ImageView notiIcon;

        public NotificationHolder(View itemView) {
            super(itemView);
            notiType = (TextView)itemView.findViewById(R.id.noti_type);
            vehicleName = (TextView)itemView.findViewById(R.id.vehicle_name);
            notiDate = (TextView)itemView.findViewById(R.id.noti_date);
            notiTime = (TextView)itemView.findViewById(R.id.noti_time);
            vehicleAddr = (TextView)itemView.findViewById(R.id.vehicle_addr);
            notiIcon = (ImageView)itemView.findViewById(R.id.noti_icon);
        }
    }
}
