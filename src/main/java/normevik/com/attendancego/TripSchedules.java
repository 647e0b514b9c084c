/*
 * Shows the logged-in user's schedules as a single-column list loaded from the server.
 * onCreateView inflates the layout and hooks up swipe-to-refresh. onViewCreated then reads the
 * stored user session, builds the request URL from the user id, sets up the list and starts the
 * first load. scheduleList sends a Volley GET whose callbacks either fill the list with a fresh
 * adapter or show a message and a retry dialog. A swipe runs the same load again through
 * onRefresh.
 */
package normevik.com.attendancego;

import normevik.com.attendancego.adapter.SchedulesAdapter;
import normevik.com.attendancego.config.Config;
import normevik.com.attendancego.pojo.ScheduleMasterNew;
import normevik.com.attendancego.pojo.UserMaster;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

public class TripSchedules extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    View view;

    RecyclerView rv;
    GridLayoutManager layoutManager;
    ScheduleMasterNew[] scheduleMastersArr;
    List<ScheduleMasterNew> scheduleMastersList;
    SchedulesAdapter schedulesAdapter;
    /**
     * Set once in onViewCreated before the first load; scheduleList reads it on every call,
     * including refreshes.
     */
    String SCHEDULE_URL;
    /**
     * Created in onViewCreated, and both request callbacks hide it, so scheduleList must not run
     * before that method.
     */
    ProgressDialog pd;

    View snackView;
    SwipeRefreshLayout swipeLayout;
    ProgressBar progressBar;
    TextView defaulttext;

    public TripSchedules() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        view = inflater.inflate(R.layout.fragment_trip_schedules, container, false);

        // The fragment registers itself as the listener, so a pull-down gesture lands in onRefresh
        // and reloads the list.
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.logoorange,
                R.color.logoblue,
                R.color.logogreen);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle("Home");
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        snackView = getActivity().findViewById(android.R.id.content);
        pd = new ProgressDialog(getContext());

        // The session is stored as a JSON string and parsed back into UserMaster; Gson returns
        // null for a null string, so a missing session would fail at getId below.
        String userSession = SaveSharedPreference.getUserDataSession(getContext());
        Gson gson = new GsonBuilder().create();
        UserMaster userMaster = gson.fromJson(userSession, UserMaster.class);

        // The user id is appended with no separator, so Config.SCHEDULE_URL must already end where
        // the id belongs.
        SCHEDULE_URL = Config.SCHEDULE_URL + userMaster.getId();

        // getView() is non-null here because onCreateView has already returned the inflated view.
        progressBar = (ProgressBar) getView().findViewById(R.id.schedule_progress_bar);
        defaulttext = (TextView) getView().findViewById(R.id.default_text_schedule);

        rv = (RecyclerView) getView().findViewById(R.id.schedule_recycler_view);
        layoutManager = new GridLayoutManager(getContext(), 1);
        rv.setLayoutManager(layoutManager);

        // The first load happens as soon as the view exists; later loads come only from onRefresh.
        scheduleList();

    }

    /**
     * Shows the blocking progress dialog, then queues an asynchronous GET; all UI updates happen
     * later in the callbacks on the main thread.
     */
    private void scheduleList() {

        pd.setMessage("Loading Schedules. . .");
        pd.show();

        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET,
                SCHEDULE_URL,
                null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // Both outcomes clear the dialog and the refresh spinner; without this a
                // swipe-triggered load would leave the spinner running.
                pd.hide();
                swipeLayout.setRefreshing(false);
                if (response.length() > 0 && response != null) {

                    Gson gson = new GsonBuilder().create();
                    // Gson maps each array element to a ScheduleMasterNew; copying into an
                    // ArrayList gives a resizable list instead of the fixed-size Arrays.asList
                    // view.
                    scheduleMastersArr = gson.fromJson(response.toString(), ScheduleMasterNew[].class);
                    scheduleMastersList = new ArrayList<>(Arrays.asList(scheduleMastersArr));
                    // A new adapter per load replaces the previous list wholesale rather than
                    // merging into it.
                    schedulesAdapter = new SchedulesAdapter(scheduleMastersList, getContext(), getFragmentManager());
                    rv.setAdapter(schedulesAdapter);
                    MapsActivity mapsActivity = new MapsActivity();
                    Bundle bundle = new Bundle();
                    // The cast needs the list to be Serializable, which ArrayList is.
                    bundle.putSerializable("scheduleobject", (Serializable) scheduleMastersList);
                    mapsActivity.setArguments(bundle);

                } else {

                    // An empty array leaves whatever adapter the list already has and only shows a
                    // short message.
                    Snackbar.make(snackView, "No Any Schedules Available", Snackbar.LENGTH_SHORT).show();
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pd.hide();
                swipeLayout.setRefreshing(false);

                RetryDialogBox retryDialog = new RetryDialogBox(getContext(), "schedule", getFragmentManager());
                // Clears the dialog window's default background so only the layout's own drawing
                // shows.
                retryDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                retryDialog.show();

                Snackbar.make(view, "Connection Error", Snackbar.LENGTH_SHORT).show();

            }
        });

        // Volley grows the timeout by timeout times multiplier on each retry, so the first try
        // waits 10 s and the single retry waits 20 s.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));

        // A new queue is built for every load, including each refresh.
        RequestQueue queue = Volley.newRequestQueue(getActivity());
        queue.add(request);
    }


    @Override
    public void onRefresh() {

        scheduleList();
    }
}
