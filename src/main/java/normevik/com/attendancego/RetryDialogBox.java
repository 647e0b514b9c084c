/*
 * Shows a title-less retry dialog with two buttons. Retry replaces the frame_container contents
 * with TripSchedules when from is "schedule" or TripStatusList when it is "trip", matched ignoring
 * case, and changes nothing for any other value; both buttons close the dialog.
 */
package normevik.com.attendancego;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class RetryDialogBox extends Dialog implements
        View.OnClickListener {

    public Context c;
    public Dialog d;
    String from;
    public FragmentManager fragmentManager;
    public Button startBtnDia,cancleBtnOnDia;

    public RetryDialogBox(Context context,String fromItem,FragmentManager fmanager) {
        super(context);
        this.c = context;
        this.fragmentManager=fmanager;
        from  = fromItem;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_retry);
        startBtnDia = (Button) findViewById(R.id.startBtnDiaRetry);
        cancleBtnOnDia = (Button) findViewById(R.id.cancleBtnOnDiaRetry);
        startBtnDia.setOnClickListener(this);
        cancleBtnOnDia.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.startBtnDiaRetry:
                    retryMethod();
                break;
            case R.id.cancleBtnOnDiaRetry:
                dismiss();
                break;
        }
        // Runs after either button, so the dialog closes whether or not retry changed the screen.
        dismiss();
    }

    /**
     * The replacement is not added to the back stack, so Back does not return to the screen it
     * replaced.
     */
    private void retryMethod() {
        if(from.equalsIgnoreCase("schedule")){
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            TripSchedules fm = new TripSchedules();
            transaction.replace(R.id.frame_container,fm);
            transaction.commit();
        }
        if(from.equalsIgnoreCase("trip")){
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            TripStatusList fm = new TripStatusList();
            transaction.replace(R.id.frame_container,fm);
            transaction.commit();
        }
    }
}
