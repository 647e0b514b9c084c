/*
 * Lists stored location fixes, one row each with latitude, longitude, date, speed, and accuracy
 * followed by the provider name after a space. The adapter keeps the list reference it was given
 * and reads it on every bind and count, so the caller must notify the adapter after changing that
 * list.
 */
package normevik.com.attendancego.adapter;

import normevik.com.attendancego.R;
import normevik.com.attendancego.TempStorage;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class TempStorageAdapter extends RecyclerView.Adapter<TempStorageAdapter.TempStorageHolder>{

    List<TempStorage> tempStorageList;
    Context context;
    // provide a constructor for adapter class
    public TempStorageAdapter(List<TempStorage> tempStorageList, Context context){
        this.tempStorageList=tempStorageList;
        this.context=context;
    }


    @Override
    public TempStorageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.temp_storage_list,parent,false);

        return new TempStorageHolder(view);
    }

    /**
     * Marks this method as needing API level 26 (Android O) for lint. It does not change the
     * binding itself.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public void onBindViewHolder(TempStorageHolder holder, int position) {
        TempStorage tempStorage=tempStorageList.get(position);
        holder.lat.setText(tempStorage.getLatitude());
        holder.lon.setText(tempStorage.getLongitude());
        holder.dateiso.setText(tempStorage.getDate());
        holder.speed.setText(tempStorage.getSpeed());
        // Accuracy and provider share one view, so an accuracy of 12.5 from a "gps" fix shows as
        // "12.5 gps".
        holder.accuracy.setText(tempStorage.getAccuracy()+" "+tempStorage.getProvider());


    }

    @Override
    public int getItemCount() {
        return tempStorageList.size();
    }

    /**
     * Holds the five text views a temp_storage_list row binds to.
     */
    public class TempStorageHolder extends RecyclerView.ViewHolder{
        TextView lat,lon,dateiso,speed,accuracy;
        public TempStorageHolder(View itemView) {
            super(itemView);

            lat=(TextView)itemView.findViewById(R.id.lat);
            lon=(TextView)itemView.findViewById(R.id.lon);
            dateiso=(TextView)itemView.findViewById(R.id.isodate);
            dateiso=(TextView)itemView.findViewById(R.id.isodate);
            speed=(TextView)itemView.findViewById(R.id.speed);
            accuracy=(TextView)itemView.findViewById(R.id.accuracy);
        }
    }
}
