/*
 * Displays a layout with a single image and binds a preloaded animation to it. The fragment
 * lifecycle runs onCreate before onCreateView and onViewCreated, so the animation field is already
 * set when the image is looked up and given it.
 */
package normevik.com.attendancego;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

public class TestFragment extends Fragment {
    ImageView imageView;
    Animation animation1=null;
    public TestFragment() {
        // Required empty public constructor
    }
    @SuppressLint("ResourceType")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
          animation1 = AnimationUtils.loadAnimation(getContext(),R.anim.forward_moving);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_test, container, false);
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        imageView = (ImageView) getView().findViewById(R.id.bus_img_test);
        // A freshly loaded animation has no start time set, so the image starts it the next time
        // it is drawn and no explicit start call is needed.
        imageView.setAnimation(animation1);

    }
}
