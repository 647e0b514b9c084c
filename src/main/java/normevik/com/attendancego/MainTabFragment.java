package normevik.com.attendancego;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Manual boarding screen of one trip: a tab of the people still to board or deboard (StudentList)
 * and a tab of those recorded on the trip (StudentDeboardFragment). Both get this fragment's
 * arguments, the "pickupStarted", "dropStarted" or "pickUpClick" array.
 */
public class MainTabFragment extends Fragment {

    FragmentTabHost tabHost;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_tab, container, false);
        tabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
        // The child fragment manager makes the tab fragments belong to this fragment, so they go
        // away with it.
        tabHost.setup(getContext(), getChildFragmentManager(), R.id.real_tab_content);
        // Both tabs get the same arguments Bundle. The tags "list" and "recorded" identify the
        // tabs.
        tabHost.addTab(tabHost.newTabSpec("list").setIndicator("Employees"), StudentList.class, getArguments());
        tabHost.addTab(tabHost.newTabSpec("recorded").setIndicator("Recorded"), StudentDeboardFragment.class, getArguments());
        return view;
    }
}
