/*
 * Shows a RecyclerView list of location pings, one row per LocationPojo in the array passed to the
 * constructor. Each bind parses the item's JSON for latitude, longitude and a UTC timestamp, then
 * fills the row's coordinates and date text. Parsed values go into adapter fields shared by all
 * rows, not local variables.
 */
package normevik.com.attendancego.adapter;

import normevik.com.attendancego.LocationPojo;
import normevik.com.attendancego.R;

import android.icu.text.SimpleDateFormat;
import android.icu.util.TimeZone;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.LocationHolder> {

   /**
    * Read but never copied or resized; a null array gives an empty list.
    */
   LocationPojo[] locationPojoArr;
   LocationAdapter LocationAdapter;
   Double lat;
   Double lon;
   String dateTime;
   String formattedDate;

    public LocationAdapter(LocationPojo[] locationPojoArr ) {
        this.locationPojoArr = locationPojoArr;
    }

    @Override
    public LocationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.lat_long, parent, false);
        LocationHolder locationHolder = new LocationHolder(itemView);
        return locationHolder;
    }


    /**
     * If a row's JSON lacks any of the three keys or fails to parse, lat, lon and formattedDate
     * keep the values stored by the last successful bind, and those are shown; before any success
     * they are null.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void onBindViewHolder(LocationHolder holder, int position) {

        LocationPojo locationPojo = locationPojoArr[position];
        try {
            JSONObject readings= new JSONObject(locationPojo.getJsonStr());

            if(readings.has("curLat") && readings.has("curLong") && readings.has("curDateTime")){
                lat = readings.getDouble("curLat");
                lon = readings.getDouble("curLong");
                dateTime = readings.getString("curDateTime");

                // The ping's UTC time as TimeService writes it, e.g. "2017-03-05T14:30:00.000Z".
                SimpleDateFormat dateFormat = new SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
                // Without this the literal 'Z' would be read in the device's zone and shift the
                // instant.
                dateFormat.setTimeZone(android.icu.util.TimeZone.getTimeZone("UTC"));
                Date dateObj = dateFormat.parse(dateTime);


                SimpleDateFormat dateFormatOutput = new SimpleDateFormat(
                        "E, y-M-d 'at' h:m:s a z");
                String formattedDateOutput = dateFormatOutput.format(dateObj);
                // Date.toString renders the instant in the JVM default zone, e.g. "Sun Mar 05
                // 14:30:00 UTC 2017" on a UTC device.
                formattedDate = dateObj.toString();
        }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Produces text such as "12.97 ,77.59".
        holder.address.setText(lat+" ,"+lon);
        holder.dateTime.setText(formattedDate);

    }

    @Override
    public int getItemCount() {
        // Guards the null array the constructor allows.
        if(locationPojoArr != null)
            return locationPojoArr.length;

        return  0;
    }

    public class LocationHolder extends RecyclerView.ViewHolder {
        TextView address;
        TextView dateTime;

        public LocationHolder(View itemView) {
            super(itemView);
            address = (TextView) itemView.findViewById(R.id.address);
            dateTime = (TextView) itemView.findViewById(R.id.datetime);

        }
    }

}
