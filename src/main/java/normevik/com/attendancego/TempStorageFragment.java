/*
 * Lists TempStorage records from the local Realm, highest id first, and can delete them all. The
 * Realm opened in onCreateView serves both the listing in scheduleList and the delete in deletedb,
 * and it is closed in onDestroyView. After a delete the fragment replaces itself with a new
 * instance, so the list is loaded again.
 */
package normevik.com.attendancego;

import normevik.com.attendancego.adapter.TempStorageAdapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class TempStorageFragment extends Fragment {

    RecyclerView rv;
    GridLayoutManager layoutManager;

    /**
     * Holds managed objects of myRealm, which stop being usable once that Realm is closed.
     */
    List<TempStorage> tempStorageList = new ArrayList<>();

    TempStorageAdapter tempStorageAdapter;

    private Realm myRealm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        // The Realm is opened here, used for every query in this fragment and closed with the view.
        myRealm = Realm.getInstance(getContext());

        return inflater.inflate(R.layout.fragment_temp_storage,container,false);

    }

    @Override
    public void onDestroyView(){
        myRealm.close();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view,Bundle savedInstanceState){


        rv = (RecyclerView) getView().findViewById(R.id.temp_storage_recycler_view);


        layoutManager = new GridLayoutManager(getContext(),1);

        rv.setLayoutManager(layoutManager);

        Button deleteBtn = (Button) getView().findViewById(R.id.deletebtn);

        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                deletedb();
            }
        });


        scheduleList();

    }

    private void scheduleList(){

        // Copies each result in order, so the adapter shows ids from highest to lowest.
        RealmResults<TempStorage> tempStorages = myRealm.where(TempStorage.class).findAllSorted("id", Sort.DESCENDING);
        for (int i=0;i<tempStorages.size();i++){

            tempStorageList.add(tempStorages.get(i));

        }


        tempStorageAdapter = new TempStorageAdapter(tempStorageList,getContext());
        rv.setAdapter(tempStorageAdapter);

    }

    /**
     * Deletes every TempStorage record, then rebuilds the screen even when there was nothing to
     * delete.
     */
    private void deletedb(){


        RealmResults<TempStorage> results = myRealm.where(TempStorage.class).findAllSorted("id", Sort.DESCENDING);

        if(results.size() > 0) {

            results.load();

            myRealm.beginTransaction();
            // Clearing managed results deletes those objects from the Realm, which must happen
            // inside the write transaction.
            results.clear();
            myRealm.commitTransaction();
            // Brings this Realm instance up to the committed state.
            myRealm.refresh();
        }


        // The new instance runs onCreateView and scheduleList again and shows the now empty list.
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.frame_container,new TempStorageFragment());
        fragmentTransaction.commit();



    }

}
