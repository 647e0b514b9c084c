/*
 * A launch screen that animates the logo and then sends the user on according to the stored login
 * flag. A logged-in user goes to MainActivity; otherwise the login fragment is added into the
 * frame while the logo and frame play exit and entry animations. An extra "logout" equal to 100
 * skips the logo animation and shows the login fragment at once.
 */
package normevik.com.attendancego;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class SplashScreen extends AppCompatActivity {

    /**
     * Stays 0 when the intent has no extras.
     */
    int logoutclick;
    FrameLayout linearLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        Bundle bundle = getIntent().getExtras();
        if(bundle!=null){
             // getInt returns 0 when the "logout" key is missing, so only an explicit 100 takes
             // the logout branch.
             logoutclick =  bundle.getInt("logout");
        }



        linearLayout = (FrameLayout) findViewById(R.id.forlogin);
        try{
            // Hides the action bar. A NullPointerException, thrown when the theme provides no
            // action bar, is ignored.
            this.getSupportActionBar().hide();
        }
        catch (NullPointerException e){

        }
        final ImageView imageView=(ImageView)findViewById(R.id.app_logo);
        final Animation animation= AnimationUtils.loadAnimation(getApplicationContext(), R.animator.animation);

        // In this branch the animation is never attached to a view, so its end listener below
        // never runs and the login flag is not checked.
        if (logoutclick==100){
            imageView.setVisibility(View.INVISIBLE);
            TestLogInFragment signInFragment = new TestLogInFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.forlogin, signInFragment);
            fragmentTransaction.commit();
        }
        else {
            // Attaching the animation is what later triggers onAnimationEnd below, and that
            // callback does the routing.
            imageView.setAnimation(animation);
        }



        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Login flag set through SaveSharedPreference decides the route; MainActivity is
                // started and this activity finished, so back does not return to it.
                if(SaveSharedPreference.getLoggedStatus(getApplicationContext()))
                {

                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                    finish();
                }
                else{
                    Animation animation2= AnimationUtils.loadAnimation(getApplicationContext(), R.animator.animation2);
                    Animation animation3= AnimationUtils.loadAnimation(getApplicationContext(), R.animator.animation3);
                    // The frame that holds the login fragment and the logo get separate animations
                    // while the fragment is added.
                    linearLayout.setAnimation(animation2);
                    imageView.setAnimation(animation3);
                    TestLogInFragment signInFragment = new TestLogInFragment();
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.add(R.id.forlogin, signInFragment);
                    fragmentTransaction.commit();
                    animation3.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The logo is hidden once its exit animation ends, so it does not
                            // reappear in its resting place.
                            imageView.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    animation2.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                }


            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }
}
