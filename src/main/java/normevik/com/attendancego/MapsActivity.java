package normevik.com.attendancego;

import android.support.v4.app.Fragment;

/**
 * Route map screen. TripSchedules creates it with the schedules as its "scheduleobject" argument;
 * nothing shows it yet.
 */
public class MapsActivity extends Fragment {
}
