/*
 * A title-less dialog inflated from custom_dialog_end_trip, with two buttons that share one click
 * handler. The constructor stores the trip JSON, the fragment manager and the activity's content
 * view. It casts the context to Activity to reach that view, so the context passed in must be an
 * Activity.
 */
package normevik.com.attendancego;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONObject;

public class EndTripDialog extends Dialog implements View.OnClickListener {

    public Dialog dialog;
    public Context context;
    public EditText cancel_remark;
    public Button endTripBtn,cancleBtn;
    JSONObject cancelTripJson;
    public FragmentManager fragmentManager;
    View snackView;

    public EndTripDialog(Context context, JSONObject cancelTripJson, FragmentManager fragmentManager) {
        super(context);
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.cancelTripJson = cancelTripJson;
        snackView  = ((Activity)context).getWindow().getDecorView().findViewById(android.R.id.content);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, which is why it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_end_trip);

        endTripBtn = (Button) findViewById(R.id.endTripBtn);
        cancleBtn = (Button) findViewById(R.id.cancleBtnET);

        endTripBtn.setOnClickListener(this);
        cancleBtn.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // The switch only matches cancleBtnOnDiaCan, but whichever button is pressed, control
        // reaches the dismiss() after the switch, so every click closes the dialog.
        switch (v.getId()) {

            case R.id.cancleBtnOnDiaCan:
                dismiss();
                break;
            default:
                break;
        }
        dismiss();
    }
}
