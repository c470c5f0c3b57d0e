/*
 * Shows another user's profile and lets the viewer react to it with a dislike, a kiss or a
 * Click'N'Love. onCreate picks one of two layouts depending on whether a presentation video map
 * came in the intent. It renders any user map passed in the intent at once, then fetches the
 * current profile from Firestore, which starts loadDiscussion and a second displayUser.
 * loadDiscussion reads the shared discussion's click-n-love and likes maps to choose between a
 * reply prompt and the chat bar, and actionInteraction repeats that decision when the prompt is
 * tapped. Videos are cached as userId_videoId.mp4 files under the app's files folder, downloaded
 * on demand and handed to a separate player activity.
 */
package com.cybetia.kacylove.ui.GeneralUI.Profil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import co.lujun.androidtagview.TagContainerLayout;

import com.cybetia.kacylove.R;
import com.cybetia.kacylove.tools.AppSingleton;
import com.cybetia.kacylove.tools.Divers.MyFunctions;
import com.cybetia.kacylove.tools.Firebase.FirebaseConstants;
import com.cybetia.kacylove.tools.Firebase.MyFirebaseLogin;
import com.cybetia.kacylove.tools.Firebase.MyFirebaseStorage;
import com.cybetia.kacylove.tools.Firebase.MyFirestore;
import com.cybetia.kacylove.ui.GeneralUI.videos.MyExoPlayerVideorActivity;
import com.cybetia.kacylove.ui.Tabbar.MonCompte.CreditsActivity;
import com.cybetia.kacylove.ui.Tabbar.MonCompte.PremiumActivity;
import com.cybetia.kacylove.ui.Tabbar.messages.ChatActivity;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import static com.cybetia.kacylove.tools.Divers.MyFunctions.convertDpToPixel;
import static com.cybetia.kacylove.tools.Divers.MyFunctions.getScreenWidth;
import static com.cybetia.kacylove.tools.Divers.MyFunctions.getValue;
import static com.cybetia.kacylove.tools.Divers.MyFunctions.setObjectSharedPreferences;
import static com.cybetia.kacylove.tools.Firebase.FirebaseConstants.*;
import static com.cybetia.kacylove.tools.Firebase.MyFirebaseStorage.VIDEOS_FOLDER;
import static com.cybetia.kacylove.tools.Firebase.MyFirebaseStorage.downloadVideoRef;
import static com.cybetia.kacylove.tools.Firebase.MyFirestore.actionToUser;
import static com.cybetia.kacylove.tools.Firebase.MyFirestore.getDiscussion;
import static com.cybetia.kacylove.tools.Firebase.MyFirestore.getProfil;
import static com.cybetia.kacylove.tools.Firebase.MyFirestore.updateVisite;
import static com.cybetia.kacylove.ui.GeneralUI.videos.MyExoPlayerVideorActivity.VIDEO_PATH;

/**
 * Lives for one viewed profile, identified by userId from the intent extras. The action buttons,
 * the discussion state and the video cache paths all depend on that id.
 */
public class ProfilActivity extends AppCompatActivity {
    private ImageView imageUser;
    private TextView tvDescription;
    private TextView tvLieu;
    private TextView tvName;
    private TextView tvimagesTitle;
    private TextView tvVideosTitle;

    private LinearLayout llImages;
    private LinearLayout llVideos;
    private TextView tvProfilValidate;
    private TagContainerLayout mTagContainerLayout;

    /**
     * Profile as returned by getProfil. It stays null until that callback runs, which is why the
     * dislike, kiss and Click'N'Love handlers return early while it is null.
     */
    private Map<String, Object> userMap;
    private String userId;
    //video mode
    private Map<String,Object> userMapAux;
    public static String KEY_MAP_USER = "KEY_MAP_USER";
    /**
     * When non-null, onCreate inflates the video layout and downloads this presentation video.
     * When null, it uses the plain profile layout.
     */
    private Map<String,Object>mapVideoPresentation;
    /**
     * Spinner shared by the presentation video's tap handler, downloadVideo and playVideo. It is
     * only created when playback has been asked for, so it can still be null when a download
     * finishes.
     */
    private KProgressHUD progressHUDVideo;
    /**
     * Tells a finished download whether to start playback. It is set from the "should_play" extra
     * or by tapping the video before it is cached.
     */
    private boolean shouldPlay = false;
    /**
     * Lets a tap play at once instead of waiting, once the presentation file exists on disk.
     */
    private boolean isVideoDownloaded = false;
    /**
     * Discussion document saved by loadDiscussion. actionInteraction reads it again to repeat the
     * same received-action test.
     */
    private Map<String,Object> mapDiscussion;

    public static String KEY_IS_FROM_HOME = "KEY_IS_FROM_HOME";
    boolean isFromHome = false;
    /**
     * Result codes handed back to the opener through setResult: 9 after a dislike, 18 after a kiss
     * and 27 after a Click'N'Love.
     */
    public static int VALUE_DISLIKE = 9;
    public static int VALUE_LIKE = 18;
    public static int VALUE_CLICK_LOVE = 27;

    boolean isFromMessages = false;


    /**
     * Setup order matters here: the layout must be set before any findViewById, the optional
     * intent map is shown before the network profile arrives, and the visit bookkeeping runs on
     * every creation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //get userid
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Optional pre-loaded copy of the profile, so the screen can be filled before
            // Firestore answers.
            userMapAux = (HashMap<String, Object>) getIntent().getSerializableExtra(KEY_MAP_USER);
            userId = extras.getString(DATABASE_USER_ID);
            isFromHome = extras.getBoolean(KEY_IS_FROM_HOME);
        } else finish();

        //video mode
        Intent intent = getIntent();
        // The "video" extra alone decides the layout. Both layouts must contain every view id
        // looked up further down.
        mapVideoPresentation = (HashMap<String,Object>) intent.getSerializableExtra("video");
        shouldPlay = intent.getBooleanExtra("should_play",false);
        if(mapVideoPresentation!= null){
            setContentView(R.layout.activity_profil_video);

            String image_ref = (String)mapVideoPresentation.get(DATABASE_VIDEO_TUBMNAIL);

            // The thumbnail is 120dp square, drawn with a 60dp radius, half its side.
            int thumbnailSize = convertDpToPixel(120,ProfilActivity.this);
            MyFirebaseStorage.displayImageRadius(image_ref, findViewById(R.id.imageVideo),thumbnailSize, thumbnailSize,convertDpToPixel(60,ProfilActivity.this));

            // The download starts right away, so a later tap can usually play from the cache.
            downloadVideo();

            RelativeLayout rlVideo = findViewById(R.id.rlVideo);
            rlVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If the file is cached, play it now. Otherwise show the spinner and set
                    // shouldPlay, so the download callback plays the video and dismisses the
                    // spinner.
                    if(isVideoDownloaded){
                        playVideo(DATABASE_VIDEO_PRESENTATION);
                    }else {
                        progressHUDVideo =  KProgressHUD.create(ProfilActivity.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setAnimationSpeed(2)
                                .setDimAmount(0.5f)
                                .show();
                        shouldPlay = true;
                    }
                }
            });
        }else {
            setContentView(R.layout.activity_profil);
        }



        imageUser = findViewById(R.id.image1);
        tvDescription = findViewById(R.id.tv_description);
        tvLieu = findViewById(R.id.tv_lieu);
        tvName = findViewById(R.id.tv_name);
        tvimagesTitle = findViewById(R.id.tvImagesTitle);
        llImages = findViewById(R.id.llImages);
        llVideos = findViewById(R.id.llVideos);
        tvVideosTitle = findViewById(R.id.tvVideosTitle);
        tvProfilValidate = findViewById(R.id.tvProfilValidate);
        RelativeLayout rlSize = findViewById(R.id.rlSize);
        int screenHeight = MyFunctions.getScreenHeight(ProfilActivity.this);
        // The top area takes 4/5 of the screen height in video mode and 2/3 otherwise. Multiplying
        // before dividing keeps integer precision: a 2000px screen gives 1600px or 1333px.
        if(mapVideoPresentation!= null){
            rlSize.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, screenHeight *4/5));
        }else{
            rlSize.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, screenHeight *2/3));
        }





        mTagContainerLayout = findViewById(R.id.tagcontainerLayout);

        RelativeLayout rlBlur = findViewById(R.id.rlBlur);
        // The blur starts hidden, and displayUser shows it only when the profile's validate flag
        // is false.
        rlBlur.setVisibility(View.INVISIBLE);

        //show user parameters
        if(userMapAux != null)
            displayUser(userMapAux);



        //show user parameters
        getProfil(userId, new MyFirestore.MyCallback() {
            // loadDiscussion is started before rendering, and its own callback reads userMap for
            // the sex field. Any exception thrown by displayUser, for example when the map is null
            // or lacks the birth date, is reported as a deactivated account and closes the screen.
            @Override
            public void callBack(Map<String, Object> userMap, String error) {
                ProfilActivity.this.userMap = userMap;
                loadDiscussion();
                try {
                    displayUser(ProfilActivity.this.userMap);
                }catch (Exception e){
                    Toast.makeText(ProfilActivity.this, "Cet utilisateur a désactivé son compte!!", Toast.LENGTH_LONG).show();
                    finish();
                }


            }
        });

        ImageButton btnClose = findViewById(R.id.buttonClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImageButton buttondislike = findViewById(R.id.button_dislike);
        ImageButton buttonFavoris = findViewById(R.id.button_favoris);
        ImageButton buttonClickLove = findViewById(R.id.button_click_love);
        buttondislike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent until the profile has loaded, because actionToUser needs the
                // full map.
                if(userMap ==null) return;
                actionToUser(userMap,DATABASE_USER_ACTION_TYPE_DISLIKE,null);

                // A result code is only set when the screen was opened from home. In either case
                // the screen closes.
                if(isFromHome){
                    Intent intent = getIntent();
                    ProfilActivity.this.setResult(VALUE_DISLIKE, intent);
                    finish();
                }else {
                    finish();
                }


            }
        });

        buttonFavoris.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(userMap ==null) return;
                Toast.makeText(ProfilActivity.this,"Kiss envoyé",Toast.LENGTH_LONG).show();
                actionToUser(userMap,DATABASE_USER_ACTION_TYPE_LIKE,null);
                if(isFromHome){
                    Intent intent = getIntent();
                    ProfilActivity.this.setResult(VALUE_LIKE, intent);
                    finish();
                }else{
                    finish();
                }
            }
        });

        buttonClickLove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendClickAndLove();
            }
        });



        // The chat bar starts hidden, and only loadDiscussion or a successful Click'N'Love reply
        // makes it visible.
        findViewById(R.id.rlChat).setVisibility(View.GONE);



        // Stores the current time in whole seconds under a per-user key on every opening.
        setObjectSharedPreferences(ProfilActivity.this, "visite_video_" + userId, new Date().getTime()/1000);

        //visites
        boolean isAdded = getValue(ProfilActivity.this, "visite_" + userId, false);
        // The visit counter is incremented at most once per viewed user on this device. The flag
        // is written before the update and the callback ignores errors, so a failed update is not
        // retried.
        if(!isAdded){
            setObjectSharedPreferences(ProfilActivity.this, "visite_" + userId, true);
            updateVisite(userId, DATABASE_USER_NB_VISITES, new MyFirestore.MyCallbackEdit() {
                @Override
                public void callBack(String error) {
                }
            });
        }
        AppSingleton appSingleton = AppSingleton.getInstance(ProfilActivity.this);
        // Makes sure the current user's own data is loaded. The callback ignores the outcome.
        if(appSingleton.userMap == null){
            appSingleton.loadCurrentUser(ProfilActivity.this, new AppSingleton.LoadCallback2() {
                @Override
                public void callBack(String error) {
                }
            });
        }
    }

    /**
     * buyClickLove decides the path: 1 sends the Click'N'Love and closes the screen with result
     * 27, while -1 offers credits or premium. Any other value does nothing.
     */
    private void sendClickAndLove() {
        if(userMap ==null) return;
        AppSingleton appSingleton = AppSingleton.getInstance(ProfilActivity.this);
        int resultBuy = appSingleton.buyClickLove(ProfilActivity.this);
        if(resultBuy==1){
            Toast.makeText(ProfilActivity.this,"ClickNLove envoyé",Toast.LENGTH_LONG).show();
            actionToUser(userMap, DATABASE_USER_ACTION_TYPE_CLICKNLOVE, new MyFirestore.MyCallbackEdit() {
                @Override
                public void callBack(String error) {
                    // Re-reads the discussion after the write. setResult and finish below run
                    // right away, without waiting for this chain.
                    getDiscussion(userId, new MyFirestore.MyCallback() {
                        @Override
                        public void callBack(Map<String, Object> result, String error) {

                            if (result != null) {
                                if (result.get(DATABASE_DISCUSSION_CLICK_N_LOVE) != null) {
                                    Map<String, Object> clickLoveMap = (Map<String, Object>) result.get(DATABASE_DISCUSSION_CLICK_N_LOVE);
                                    // loadDiscussion looks this map up by user id, so two keys
                                    // means both people have sent a Click'N'Love. Even then, the
                                    // chat bar appears only when nobody is blocked.
                                    if (clickLoveMap.keySet().size() == 2) {
                                        if(result.get(DATABASE_DISCUSSION_BLOCKED_USERS)==null) {
                                            findViewById(R.id.rlChat).setVisibility(View.VISIBLE);
                                        }
                                    }else{
                                        findViewById(R.id.rlChat).setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                    });
                }
            });
            Intent intent = getIntent();
            ProfilActivity.this.setResult((VALUE_CLICK_LOVE), intent);
            finish();
        }else if(resultBuy==-1){
            // Choices are matched by their label text below, so a label must be changed in both
            // places.
            final CharSequence[] items={"Rechargez vos crédits","Passez en platinium", "Annuler"};

            AlertDialog.Builder builder=new AlertDialog.Builder(this);
            builder.setTitle("Click'N'Love épuisés");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    if(items[item].equals("Rechargez vos crédits")){
                        Intent intent = new Intent(ProfilActivity.this, CreditsActivity.class);
                        // Both purchase screens use request code 90.
                        startActivityForResult(intent,90);
                    }else if(items[item].equals("Passez en platinium")){
                        Intent intent = new Intent(ProfilActivity.this, PremiumActivity.class);
                        startActivityForResult(intent,90);
                    } else if(items[item].equals("Annuler")){
                        dialog.dismiss();
                    }
                }
            });
            builder.show();
        }
    }

    /**
     * Builds four flags saying whether the viewed user and the current user each appear in the
     * discussion's click-n-love and likes maps. From them it shows either a prompt to answer the
     * other person's action or the chat bar.
     */
    private void loadDiscussion() {
        getDiscussion(userId, new MyFirestore.MyCallback() {
            @Override
            public void callBack(Map<String, Object> result, String error) {
                // With no discussion document, nothing changes: the chat bar stays hidden and
                // mapDiscussion stays unset.
                if (result != null) {
                    mapDiscussion = result;
                    boolean isMeClicknLove = false;
                    boolean isUserClicknLove = false;
                    boolean isMeLike = false;
                    boolean isUserLike = false;
                    if (result.get(FirebaseConstants.DATABASE_DISCUSSION_CLICK_N_LOVE) != null) {
                        Map<String, Object> clickLoveMap = (Map<String, Object>) result.get(FirebaseConstants.DATABASE_DISCUSSION_CLICK_N_LOVE);
                        if(clickLoveMap.get(userId)!=null) isUserClicknLove = true;
                        if(clickLoveMap.get(MyFirebaseLogin.getUserId())!=null) isMeClicknLove = true;
                    }
                    if (result.get(FirebaseConstants.DATABASE_DISCUSSION_LIKES) != null) {
                        Map<String, Object> likesMap = (Map<String, Object>) result.get(FirebaseConstants.DATABASE_DISCUSSION_LIKES);
                        if(likesMap.get(userId)!=null) isUserLike = true;
                        if(likesMap.get(MyFirebaseLogin.getUserId())!=null) isMeLike = true;
                    }
                    // A Click'N'Love counts as received only if the current user sent neither
                    // kind. A kiss counts as received whenever the current user has not sent a
                    // Click'N'Love. For example, when both sent kisses, receivedLike is true and
                    // the prompt asks for a Click'N'Love.
                    boolean receivedClickNLove = isUserClicknLove && !isMeClicknLove && !isMeLike;
                    boolean receivedLike = isUserLike && !isMeClicknLove;

                    if(receivedClickNLove || receivedLike){
                        findViewById(R.id.rlChat).setVisibility(View.GONE);
                        findViewById(R.id.rl_interaction).setVisibility(View.VISIBLE);
                        // userMap is always set before loadDiscussion is called, because the
                        // getProfil callback assigns it first.
                        String sexe = (String)userMap.get(DATABASE_USER_SEX);
                        String phrase = "Il";
                        if(sexe.equals(DATABASE_USER_SEX_FEMAL)) phrase = "Elle";
                        String phrase1 = "";
                        String phrase2 = "";
                        int idImage = 0;
                        if(receivedClickNLove) {
                            phrase1 = phrase + " t'a envoyé un Click&Love";
                            phrase2 = "Envoie lui un Kiss" + "\n" + "Pour démarrer la discussion";
                            idImage = R.drawable.logo_100;
                        }else{
                            phrase1 = phrase + " t'a envoyé un kiss";
                            phrase2 = "Envoie lui un Click&Love" + "\n" + "Pour démarrer la discussion";
                            idImage = R.drawable.icon_kiss;
                        }
                        ((TextView) findViewById(R.id.tv_interaction)).setText(phrase1);
                        ((TextView) findViewById(R.id.tv_interaction2)).setText(phrase2);
                        ((ImageView) findViewById(R.id.image_interaction)).setImageResource(idImage);

                    }else {
                        findViewById(R.id.rl_interaction).setVisibility(View.GONE);
                        boolean isActionIndiqued = isUserClicknLove && isMeClicknLove || isUserLike && isMeClicknLove || isUserClicknLove && isMeLike;

                        boolean isBlocked = false;
                        if(result.get(DATABASE_DISCUSSION_BLOCKED_USERS) != null){
                            isBlocked = true;
                        }
                        if(isActionIndiqued && !isBlocked) {
                            findViewById(R.id.rlChat).setVisibility(View.VISIBLE);
                        }else{
                            findViewById(R.id.rlChat).setVisibility(View.GONE);
                        }
                    }

                }

            }
        });
    }


    /**
     * Looks for the cached presentation file. If it exists, the video is marked downloaded and
     * played when requested. If not, a spinner is shown (only when playback was requested) and the
     * file is fetched.
     */
    private void downloadVideo(){
        String videoRef = (String)mapVideoPresentation.get(DATABASE_VIDEO_REF);
        File videoFolder = new File(getFilesDir(), VIDEOS_FOLDER);
        File videoFile = new File(videoFolder,userId + "_" + DATABASE_VIDEO_PRESENTATION + ".mp4");
        if (videoFile.exists()) {
            isVideoDownloaded = true;
            if(shouldPlay){
                playVideo(DATABASE_VIDEO_PRESENTATION);
            }
        }else {

            if(shouldPlay) {
                progressHUDVideo = KProgressHUD.create(ProfilActivity.this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setAnimationSpeed(2)
                        .setDimAmount(0.5f)
                        .show();
            }


            downloadVideoRef(ProfilActivity.this,videoRef,DATABASE_VIDEO_PRESENTATION,userId, new MyFirebaseStorage.MyCallback() {
                @Override
                public void callBack(String pathFile) {
                    try {
                        // The spinner exists only if playback was asked for before this point, so
                        // dismissing it is wrapped in a try.
                        progressHUDVideo.dismiss();
                    }catch (Exception e){

                    }
                    // The flag is set even when nobody asked to play, so a later tap plays
                    // straight from the cache.
                    isVideoDownloaded = true;
                    if(shouldPlay) {
                        playVideo(DATABASE_VIDEO_PRESENTATION);
                    }
                }
            });
        }

    }


    /**
     * Rebuilds the same userId_videoId.mp4 path that downloadVideo and VideoView check, then
     * passes its absolute path to the player. Any open spinner is closed first, and the try covers
     * the case where none was created.
     */
    private void playVideo(String videoId){
        try {progressHUDVideo.dismiss();}catch (Exception e){}
        File videoFolder = new File(getFilesDir(), VIDEOS_FOLDER);
        File videoFile = new File(videoFolder,userId + "_" + videoId + ".mp4");

        Intent intent = new Intent(ProfilActivity.this, MyExoPlayerVideorActivity.class);
        intent.putExtra(VIDEO_PATH,videoFile.getAbsolutePath());
        startActivity(intent);
    }

    /**
     * One row per extra video, showing its question as a title and a round thumbnail. A tap plays
     * the cached file or downloads it first.
     */
    private class VideoView extends LinearLayout {

        private Map<String,Object> mapUservideo;



        public VideoView(Map<String,Object> mapUservideo) {
            super(ProfilActivity.this);
            this.mapUservideo = mapUservideo;
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.cell_video_profil, this, true);

            TextView tvTitle = findViewById(R.id.tvtitle);
            RelativeLayout rlVideo = findViewById(R.id.rlVideo);
            ImageView imageVideoTube = findViewById(R.id.imageVideo);

            String question = (String)mapUservideo.get(DATABASE_VIDEO_QUESTION);
            String videoId = (String)mapUservideo.get(DATABASE_VIDEO_ID);

            tvTitle.setText(question);
            String image_ref = (String)this.mapUservideo.get(DATABASE_VIDEO_TUBMNAIL);
            // Same round-thumbnail rule as the presentation video: 140dp with a 70dp radius.
            int thumbnailSize = convertDpToPixel(140,ProfilActivity.this.getApplicationContext());
            MyFirebaseStorage.displayImageRadius(image_ref,imageVideoTube,thumbnailSize, thumbnailSize,convertDpToPixel(70,ProfilActivity.this.getApplicationContext()));
            rlVideo.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String videoRef = (String)VideoView.this.mapUservideo.get(DATABASE_VIDEO_REF);


                    File videoFolder = new File(getFilesDir(), VIDEOS_FOLDER);
                    File videoFile = new File(videoFolder, userId + "_" + videoId + ".mp4");
                    // Each tap re-checks the disk instead of keeping a flag, so a file downloaded
                    // earlier plays at once.
                    if(videoFile.exists()) {
                        playVideo(videoId);
                    }else {
                        // Each download gets its own spinner, separate from progressHUDVideo, and
                        // the spinner is closed in the callback before playback.
                        KProgressHUD progressHUD = KProgressHUD.create(ProfilActivity.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setAnimationSpeed(2)
                                .setDimAmount(0.5f)
                                .show();
                        downloadVideoRef(ProfilActivity.this,videoRef,videoId,userId, new MyFirebaseStorage.MyCallback() {
                            @Override
                            public void callBack(String pathFile) {
                                progressHUD.dismiss();
                                playVideo(videoId);
                            }
                        });
                    }
                }
            });



        }


    }


    /**
     * Takes a View, the form used by a layout onClick attribute. It opens the chat with the viewed
     * user's id.
     */
    public void actionChat(View view){
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra(DATABASE_USER_ID, userId);
        startActivity(intent);
    }

    /**
     * Repeats loadDiscussion's received-action test on the saved mapDiscussion. A received
     * Click'N'Love is answered with a kiss and result 18. A received kiss is answered through
     * sendClickAndLove. If neither holds, nothing happens.
     */
    public void actionInteraction(View view){
        boolean isMeClicknLove = false;
        boolean isUserClicknLove = false;
        boolean isMeLike = false;
        boolean isUserLike = false;
        if (mapDiscussion.get(FirebaseConstants.DATABASE_DISCUSSION_CLICK_N_LOVE) != null) {
            Map<String, Object> clickLoveMap = (Map<String, Object>) mapDiscussion.get(FirebaseConstants.DATABASE_DISCUSSION_CLICK_N_LOVE);
            if(clickLoveMap.get(userId)!=null) isUserClicknLove = true;
            if(clickLoveMap.get(MyFirebaseLogin.getUserId())!=null) isMeClicknLove = true;
        }
        if (mapDiscussion.get(FirebaseConstants.DATABASE_DISCUSSION_LIKES) != null) {
            Map<String, Object> likesMap = (Map<String, Object>) mapDiscussion.get(FirebaseConstants.DATABASE_DISCUSSION_LIKES);
            if(likesMap.get(userId)!=null) isUserLike = true;
            if(likesMap.get(MyFirebaseLogin.getUserId())!=null) isMeLike = true;
        }
        boolean receivedClickNLove = isUserClicknLove && !isMeClicknLove && !isMeLike;
        boolean receivedLike = isUserLike && !isMeClicknLove;
        // Both branches below set VALUE_LIKE, so the result does not depend on isFromHome here.
        if(receivedClickNLove){
            if(userMap ==null) return;
            Toast.makeText(ProfilActivity.this,"Kiss envoyé",Toast.LENGTH_LONG).show();
            actionToUser(userMap,DATABASE_USER_ACTION_TYPE_LIKE,null);
            if(isFromHome){
                Intent intent = getIntent();
                ProfilActivity.this.setResult(VALUE_LIKE, intent);
                finish();
            }else {
                Intent intent = getIntent();
                ProfilActivity.this.setResult(VALUE_LIKE, intent);
                finish();
            }
        }else if(receivedLike){
            sendClickAndLove();
        }



    }

    /**
     * Opens the reporting screen for the viewed user's id.
     */
    public void actionSignaler(View view){
        Intent intent = new Intent(this, SignalerActivity.class);
        intent.putExtra(DATABASE_USER_ID, userId);
        startActivity(intent);
    }

    /**
     * Can run twice, first with the intent map and then with the Firestore map, so the lists it
     * fills are cleared before refilling. The name, birth date, validate flag and videos are read
     * outside any try, so a missing value throws to the caller.
     */
    public void displayUser(Map<String, Object> userMap){
        String name = (String) userMap.get(DATABASE_USER_FIRST_NAME);
        long seconds =  (long)userMap.get(DATABASE_USER_BIRTHDATE_SECONDS);
        // Age is whole 365-day years between the birth timestamp and now. A 788400000-second
        // difference gives exactly 25.
        long age = ((new Date()).getTime()/1000 - seconds)/31536000;

        tvName.setText(name + ", " + String.valueOf(age));
        try {
            String desc = (String)userMap.get(DATABASE_USER_A_PROPO);
            tvDescription.setText(desc);
        }catch (Exception e){

        }

        try {
            String image_ref = (String)userMap.get(DATABASE_USER_IMAGE_REF);
            MyFirebaseStorage.displayImageLight(image_ref, imageUser,0,0,0,true);
        }catch (Exception e){

        }



        try {
            // Interests are turned into tag labels by ObjectCentresInterets. On failure the tags
            // stay as they were.
            Map<String, Object> centreInteret = (Map<String, Object>)userMap.get(DATABASE_USER_CENTRES_INTERETS);
            ObjectCentresInterets objectCentresInterets = new ObjectCentresInterets();
            ArrayList< String > interList = objectCentresInterets.getUserArray(ProfilActivity.this,centreInteret);
            mTagContainerLayout.setTags(interList);
        } catch (Exception e) {
            e.printStackTrace();
        }

        RelativeLayout  rlBlur = findViewById(R.id.rlBlur);
        // Unvalidated profiles get the blur overlay over their photo.
        boolean validate = (boolean)userMap.get(DATABASE_IMAGE_VALIDATE);
        if(validate){
            rlBlur.setVisibility(View.INVISIBLE);
        }else{
            rlBlur.setVisibility(View.VISIBLE);
        }


        try {
            String city = (String)userMap.get(DATABASE_USER_CITY);
            String country = (String)userMap.get(DATABASE_USER_COUNTRY);

            tvLieu.setText(city + ", " + country);
        }catch (Exception e){

        }

        // A missing connection type is shown the same as SMS, and any other value is shown as
        // Facebook.
        String connexionType = (String)userMap.get(DATABASE_USER_CONNEXION_TYPE);
        if(connexionType!=null) {
            if (connexionType.equals(DATABASE_USER_CONNEXION_TYPE_SMS)) {
                tvProfilValidate.setText("Profil validé par téléphone");
            } else {
                tvProfilValidate.setText("Profil validé par Facebook");
            }
        }else{
            tvProfilValidate.setText("Profil validé par téléphone");
        }

        // Photos come from a separate query, so they appear after the text fields.
        loadImagesUser();

        // Keeps only approved videos and leaves out the presentation video, which has its own
        // header view. Order follows the map's iteration order.
        ArrayList<Map<String,Object>> localvideos = new ArrayList<>();
        Map<String, Map<String, Object>> mapVideos = (Map<String, Map<String, Object>>)userMap.get(DATABASE_USER_PATH_VIDEOS);
        if(mapVideos!=null) {
            for (Map<String, Object> mapValue : mapVideos.values()) {

                boolean isVideoApprouved = (boolean) mapValue.get(FirebaseConstants.DATABASE_VIDEO_VALIDATE);

                String videoId = (String) mapValue.get(DATABASE_VIDEO_ID);
                if(isVideoApprouved && !FirebaseConstants.DATABASE_VIDEO_PRESENTATION.equals(videoId) ) {
                    localvideos.add(mapValue);
                }
            }
        }
        if(localvideos.size()>0) {
            tvVideosTitle.setVisibility(View.VISIBLE);
            // Cleared before adding, so the second displayUser call does not duplicate rows.
            llVideos.removeAllViews();
            for (int i = 0; i < localvideos.size(); i++) {
                VideoView videoL = new VideoView(localvideos.get(i));
                llVideos.addView(videoL);
            }
        }else{
            tvVideosTitle.setVisibility(View.GONE);
        }



    }

    /**
     * Fetches the user's images and adds one square, screen-wide view per validated image. The
     * section title is shown only if at least one image was added.
     */
    public void loadImagesUser(){
        MyFirestore.getUserImages(userId, new MyFirestore.MyCallbackArray() {
            @Override
            public void callBack(ArrayList<Map<String, Object>> imageMaps, String error) {
                int width = getScreenWidth(ProfilActivity.this);
                int count = 0;
                // Emptied first, because each displayUser call triggers a fresh fetch.
                llImages.removeAllViews();
                for(int i = 0; i < imageMaps.size(); i++){
                    Map<String, Object> map = imageMaps.get(i);
                    //recuperation des informations
                    String ref = (String) map.get(DATABASE_MESSSAGE_IMAGE_REF);
                    boolean validate = (boolean) map.get(DATABASE_IMAGE_VALIDATE);
                    if(validate) {
                        ImageView imageView = new ImageView(ProfilActivity.this);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        // Width equals height equals the screen width, and CENTER_CROP fills that
                        // square.
                        imageView.setLayoutParams(new LinearLayout.LayoutParams(width, width));
                        count++;
                        llImages.addView(imageView);
                        MyFirebaseStorage.displayImageFit(ref, imageView);
                    }

                }
                if(count>0) {
                    tvimagesTitle.setVisibility(View.VISIBLE);
                }else{
                    tvimagesTitle.setVisibility(View.GONE);
                }


            }
        });
    }

}
