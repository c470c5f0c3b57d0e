/*
 * Shows a match screen that pairs the user whose id comes from the launching intent with the local
 * user from AppSingleton's userMap, then plays a timed sequence of reveals and resizes. The other
 * user's name and photo load asynchronously from Firestore into the first slot, while the local
 * user's fill the second slot straight away. All timing goes through one Handler: each step is a
 * Runnable that posts the next one, and onDestroy removes anything still pending. actionChat
 * returns RESULT_OK with the user id, while actionClose leaves the default cancelled result.
 */
package com.cybetia.kacylove.ui.GeneralUI;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cybetia.kacylove.R;
import com.cybetia.kacylove.tools.AppSingleton;
import com.cybetia.kacylove.tools.Divers.MyFunctions;
import com.cybetia.kacylove.tools.Firebase.FirebaseConstants;
import com.cybetia.kacylove.tools.Firebase.MyFirebaseStorage;
import com.cybetia.kacylove.tools.Firebase.MyFirestore;

import java.util.Map;

public class MatchActivity extends AppCompatActivity {

    public static int REQUEST_CODE_CHAT = 214;

    /**
     * Id of the matched user; it is read from the intent extras and returned by actionChat.
     */
    private String userId;

    /**
     * Created on the thread that constructs the activity, so every posted step runs on the UI
     * thread and can touch views.
     */
    Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match);

        final ImageView imageUser1 = findViewById(R.id.imageUser1);
        final ImageView imageUser2 = findViewById(R.id.imageUser2);

        final TextView tvName1 = findViewById(R.id.tvName1);
        final TextView tvName2 = findViewById(R.id.tvName2);

        Intent intent = getIntent();
        // getExtras() must not be null, so the activity cannot start without the user id extra.
        userId = intent.getExtras().getString(FirebaseConstants.DATABASE_USER_ID);

        MyFirestore.getProfil(userId, new MyFirestore.MyCallback() {
            @Override
            public void callBack(Map<String, Object> userMap, String error) {
                // No profile when the read fails or the account is gone: nothing to show for it.
                if (userMap == null) return;
                String userImageRef = (String) userMap.get(FirebaseConstants.DATABASE_USER_IMAGE_REF);
                String firstName = (String) userMap.get(FirebaseConstants.DATABASE_USER_FIRST_NAME);

                int widthCardUser = MyFunctions.convertDpToPixel(146, getApplicationContext());

                // The radius passed is 73 dp, half of the 146 dp width and height.
                MyFirebaseStorage.displayImageRadius(userImageRef, imageUser1, widthCardUser, widthCardUser, MyFunctions.convertDpToPixel(73, getApplicationContext()));

                tvName1.setText(firstName);

            }
        });

        // The match is marked as displayed right away, whether or not the profile read above
        // succeeds.
        MyFirestore.setMatchDisplayed(userId);

        AppSingleton mySingleton = AppSingleton.getInstance(this);

        String userImageRef = (String) mySingleton.userMap.get(FirebaseConstants.DATABASE_USER_IMAGE_REF);
        String firstName = (String) mySingleton.userMap.get(FirebaseConstants.DATABASE_USER_FIRST_NAME);

        int widthCardUser = MyFunctions.convertDpToPixel(146, getApplicationContext());
        MyFirebaseStorage.displayImageRadius(userImageRef, imageUser2, widthCardUser, widthCardUser, MyFunctions.convertDpToPixel(73, getApplicationContext()));

        tvName2.setText(firstName);

        // Starts the chain: Anim1 runs after 500 ms, then Anim2 and Anim3 each follow 500 ms
        // later.
        handler.postDelayed(new Anim1(), 500);


    }


    /**
     * Returns the launching intent itself as the result data, with the matched user id set on it,
     * so the caller can open the chat.
     */
    public void actionChat(View view) {
        Intent intent = getIntent();
        intent.putExtra(FirebaseConstants.DATABASE_USER_ID, userId);

        setResult(RESULT_OK, intent);
        finish();
    }

    public void actionClose(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops every pending step, so the chain stops when the screen closes and no runnable
        // looks up views of a destroyed activity.
        handler.removeCallbacksAndMessages(null);
    }

    private class Anim1 implements Runnable {
        @Override
        public void run() {
            TextView tvIt = findViewById(R.id.tvIt);
            tvIt.setVisibility(View.VISIBLE);
            handler.postDelayed(new Anim2(), 500);
        }
    }

    private class Anim2 implements Runnable {
        @Override
        public void run() {
            TextView tvA = findViewById(R.id.tvA);
            tvA.setVisibility(View.VISIBLE);
            handler.postDelayed(new Anim3(), 500);
        }
    }

    private class Anim3 implements Runnable {
        @Override
        public void run() {
            final TextView tvClickLove = findViewById(R.id.tvClickLove);
            tvClickLove.setVisibility(View.VISIBLE);

            // Anim5 starts at 600 dp and narrows by 20 dp every 10 ms.
            handler.postDelayed(new Anim5(MyFunctions.convertDpToPixel(600, MatchActivity.this),
                    10, MyFunctions.convertDpToPixel(20, MatchActivity.this)), 5);
        }
    }


    /**
     * One step of the hearts width shrink; each step posts a new instance with a narrower width
     * until the 250 dp floor is reached.
     */
    private class Anim5 implements Runnable {

        int currentWidth;
        int duration;
        int offset;

        private Anim5(int currentWidth, int duration, int offset) {
            this.currentWidth = currentWidth;
            this.duration = duration;
            this.offset = offset;
        }


        @Override
        public void run() {

            final RelativeLayout rlHearts = findViewById(R.id.rl_hearts);


            // The animator's own value is never read: the listener writes this step's currentWidth
            // on every frame for 2000 ms.
            ValueAnimator animation = ValueAnimator.ofInt(MyFunctions.convertDpToPixel(1000, MatchActivity.this), currentWidth);
            animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    ViewGroup.LayoutParams layoutParams = rlHearts.getLayoutParams();
                    layoutParams.width = currentWidth;
                    rlHearts.setLayoutParams(layoutParams);
                }
            });
            animation.setDuration(2000);
            animation.start();

            // Counted in dp: the steps at 600, 580, ... 260 each compute a next width. At 260 the
            // next width, 240, is not above 250, so this 18th step pins the width at 250 dp and
            // starts AnimRond.
            int newWidth = currentWidth - offset;
            if (newWidth > MyFunctions.convertDpToPixel(250, MatchActivity.this)) {

                handler.postDelayed(new Anim5(newWidth, duration, offset), duration);

            } else {
                // The animator started above keeps writing currentWidth for two seconds: it holds the pinned size.
                currentWidth = MyFunctions.convertDpToPixel(250, MatchActivity.this);
                ViewGroup.LayoutParams layoutParams = rlHearts.getLayoutParams();
                layoutParams.width = MyFunctions.convertDpToPixel(250, MatchActivity.this);
                rlHearts.setLayoutParams(layoutParams);

                // AnimRond grows a square from 50 dp by 50 dp every 10 ms.
                handler.postDelayed(new AnimRond(MyFunctions.convertDpToPixel(50, MatchActivity.this),
                        10, MyFunctions.convertDpToPixel(50, MatchActivity.this)), 100);

            }

        }
    }

    /**
     * Same step pattern as Anim5 but growing, and it sets the height equal to the width so the
     * layout stays square.
     */
    private class AnimRond implements Runnable {

        int currentWidth;
        int duration;
        int offset;

        private AnimRond(int currentWidth, int duration, int offset) {
            this.currentWidth = currentWidth;
            this.duration = duration;
            this.offset = offset;
        }


        @Override
        public void run() {

            final RelativeLayout rlRondRouge = findViewById(R.id.rlrondRouge);


            ValueAnimator animation = ValueAnimator.ofInt(MyFunctions.convertDpToPixel(1000, MatchActivity.this), currentWidth);
            animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    ViewGroup.LayoutParams layoutParams = rlRondRouge.getLayoutParams();
                    layoutParams.width = currentWidth;
                    layoutParams.height = currentWidth;

                    rlRondRouge.setLayoutParams(layoutParams);
                }
            });
            animation.setDuration(2000);
            animation.start();

            // Counted in dp: the steps at 50, 100, ... 950 each compute a next size. At 950 the
            // next size, 1000, is not below 1000, so this 19th step jumps to 1500 dp and moves on
            // to Anim8.
            int newWidth = currentWidth + offset;
            if (newWidth < MyFunctions.convertDpToPixel(1000, MatchActivity.this)) {

                handler.postDelayed(new AnimRond(newWidth, duration, offset), duration);

            } else {
                // The animator started above keeps writing currentWidth for two seconds: it holds the pinned size.
                currentWidth = MyFunctions.convertDpToPixel(1500, MatchActivity.this);
                ViewGroup.LayoutParams layoutParams = rlRondRouge.getLayoutParams();
                layoutParams.width = MyFunctions.convertDpToPixel(1500, MatchActivity.this);
                layoutParams.height = MyFunctions.convertDpToPixel(1500, MatchActivity.this);
                rlRondRouge.setLayoutParams(layoutParams);

                handler.postDelayed(new Anim8(), 10);

            }

        }
    }

    /**
     * Shows the llDisplay block, then starts Anim9 with the same 600 dp start, 20 dp step and 10
     * ms interval as Anim5.
     */
    private class Anim8 implements Runnable {
        @Override
        public void run() {
            final LinearLayout lLdisplay = findViewById(R.id.llDisplay);
            lLdisplay.setVisibility(View.VISIBLE);

            handler.postDelayed(new Anim9(MyFunctions.convertDpToPixel(600, MatchActivity.this),
                    10, MyFunctions.convertDpToPixel(20, MatchActivity.this)), 5);
        }
    }

    /**
     * The same shrink as Anim5, applied to rl_users. It is the last step of the chain: it ends at
     * 250 dp and posts nothing further.
     */
    private class Anim9 implements Runnable {

        int currentWidth;
        int duration;
        int offset;

        private Anim9(int currentWidth, int duration, int offset) {
            this.currentWidth = currentWidth;
            this.duration = duration;
            this.offset = offset;
        }


        @Override
        public void run() {

            final RelativeLayout rlUsers = findViewById(R.id.rl_users);


            ValueAnimator animation = ValueAnimator.ofInt(MyFunctions.convertDpToPixel(1000, MatchActivity.this), currentWidth);
            animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    ViewGroup.LayoutParams layoutParams = rlUsers.getLayoutParams();
                    layoutParams.width = currentWidth;
                    rlUsers.setLayoutParams(layoutParams);
                }
            });
            animation.setDuration(2000);
            animation.start();

            int newWidth = currentWidth - offset;
            if (newWidth > MyFunctions.convertDpToPixel(250, MatchActivity.this)) {

                handler.postDelayed(new Anim9(newWidth, duration, offset), duration);

            } else {
                // The animator started above keeps writing currentWidth for two seconds: it holds the pinned size.
                currentWidth = MyFunctions.convertDpToPixel(250, MatchActivity.this);
                ViewGroup.LayoutParams layoutParams = rlUsers.getLayoutParams();
                layoutParams.width = MyFunctions.convertDpToPixel(250, MatchActivity.this);
                rlUsers.setLayoutParams(layoutParams);

            }

        }
    }


}
