/*
 * Hosts the app's screens in one frame_container. It shows ScheduleListWithStatus on first
 * creation and starts TimeService with its foreground-start action. Each options-menu item swaps
 * in its own fragment. All navigation goes through showFragment, which replaces rather than
 * stacks, so the back key leaves the activity instead of returning to the previous screen.
 */
package normevik.com.attendancego;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Hosts every screen of a logged-in crew member in frame_container: Home on start, the others from
 * the options menu. Starts the timed location pings.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Only on a fresh start: after recreation the FragmentManager restores the shown fragment
        // itself, and a new one would replace it.
        if (savedInstanceState == null) {
            showFragment(new ScheduleListWithStatus());
        }

        // Runs on every onCreate, recreations included. startService on a running service just
        // delivers the intent again.
        Intent intent = new Intent(this, TimeService.class);
        intent.setAction(TimeService.ACTION_START_FOREGROUND_SERVICE);
        startService(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_home:
                showFragment(new ScheduleListWithStatus());
                return true;
            case R.id.nav_schedules:
                showFragment(new TripSchedules());
                return true;
            case R.id.nav_trip_status:
                showFragment(new TripStatusList());
                return true;
            case R.id.nav_vehicle_check_in:
                showFragment(new BarcodeFragment());
                return true;
            case R.id.nav_offline_pings:
                showFragment(new TempStorageFragment());
                return true;
            case R.id.nav_profile:
                showFragment(new ProfileFragment());
                return true;
        }
        // Ids not listed above fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    private void showFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.frame_container, fragment);
        fragmentTransaction.commit();
    }
}
