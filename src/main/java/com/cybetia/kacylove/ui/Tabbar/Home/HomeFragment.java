/*
 * Builds the home screen: a one-card-at-a-time deck of nearby profiles and a horizontal strip of
 * profile videos, both read from profiles cached in Realm. On resume, myResume makes sure the
 * current user's map is loaded in AppSingleton and then calls reloadAfterTest and reloadUsers.
 * Each matching profile gets a score from getNoteForUser: location, past interactions, age gap,
 * how recently it signed up or connected, popularity, counters and a video bonus. Profiles are
 * sorted by that score, and reloadUsers2 places promotional cards between them. Card buttons and
 * profile-screen results remove cards from arrayHome and send like, dislike or Click'N'Love
 * actions. A chain of methods uploads a recorded presentation video and updates the user's data.
 */
package com.cybetia.kacylove.ui.Tabbar.Home;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.cybetia.kacylove.R;
import com.cybetia.kacylove.tools.AppSingleton;
import com.cybetia.kacylove.tools.Design.CustomFontTextView;
import com.cybetia.kacylove.tools.Divers.DBProfil;
import com.cybetia.kacylove.tools.Divers.MyFunctions;
import com.cybetia.kacylove.tools.Firebase.FirebaseConstants;
import com.cybetia.kacylove.tools.Firebase.MyFirebaseLogin;
import com.cybetia.kacylove.tools.Firebase.MyFirebaseStorage;
import com.cybetia.kacylove.tools.Firebase.MyFirestore;
import com.cybetia.kacylove.ui.GeneralUI.Profil.ProfilActivity;
import com.cybetia.kacylove.ui.GeneralUI.ViewPromotion;
import com.cybetia.kacylove.ui.GeneralUI.videos.CameraViewActivity;
import com.cybetia.kacylove.ui.GeneralUI.videos.MyExoPlayerVideorActivity;
import com.cybetia.kacylove.ui.Tabbar.MonCompte.CreditsActivity;
import com.cybetia.kacylove.ui.Tabbar.MonCompte.EditProfil.AddVideosActivity;
import com.cybetia.kacylove.ui.Tabbar.MonCompte.EditProfil.EditMesInfosActivity;
import com.cybetia.kacylove.ui.Tabbar.MonCompte.PremiumActivity;
import com.kaopiz.kprogresshud.KProgressHUD;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class HomeFragment extends Fragment {


    /**
     * Builds the fragment with an empty argument bundle; nothing in this class reads the arguments
     * back.
     */
    public static HomeFragment newInstance() {

        Bundle args = new Bundle();

        HomeFragment fragment = new HomeFragment();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * View-type codes stored under TYPE_HOLDER in every arrayHome entry and returned by
     * getItemViewType. Zero marks a profile card. onCreateViewHolder inflates the complete-profile
     * layout for any code other than TYPE_USER, TYPE_ADD_VIDEO or TYPE_PLATINIUM.
     */
    private static int TYPE_COMPLETE = 1;
    private static int TYPE_ADD_VIDEO = 2;
    private static int TYPE_PLATINIUM = 3;
    private static int TYPE_ADD_IMAGE = 4;
    private static int TYPE_USER = 0;


    /**
     * Map key holding an entry's view type. It is also written into the profile maps themselves,
     * so a map taken from arrayUsers carries this key once it is in the deck.
     */
    private static  String TYPE_HOLDER = "TYPE_HOLDER";

    /**
     * Exclusive upper bounds of the five distance bands in getNoteLocalisation, compared with the
     * value returned by MyFunctions.distance. A distance of 25 is not below 10 but is below 30, so
     * it falls in band 2.
     */
    private static long DISTANCE_KM_1 = 10;
    private static long DISTANCE_KM_2 = 30;
    private static long DISTANCE_KM_3 = 60;
    private static long DISTANCE_KM_4 = 120;
    private static long DISTANCE_KM_5 = 240;


    /**
     * Score weights added up by getNoteForUser. A dislike (-100,000,000) or an earlier action
     * (-50,000,000) outweighs every fixed positive bonus here combined: the largest single one is
     * 500,000, and the fixed bonuses total far less than 50,000,000.
     */
    private static long NOTE_DISLIKE = -100000000;
    private static long NOTE_ALREADY = -50000000;
    /**
     * Applied only in reloadVideosLocals, to videos the user already watched more than a day ago.
     */
    private static long NOTE_ALREADY_VIDEO = -50000000;
    private static long NOTE_CITY = 500000;
    private static long NOTE_INSCRIPTION_24 = 100000;
    private static long NOTE_CONNEXION_24 = 50000;;
    private static long NOTE_INSCRIPTION_48 = 90000;;
    private static long NOTE_CONNEXION_48 = 40000;;
    private static long NOTE_INSCRIPTION_7_JOURS = 50000;;
    private static long NOTE_CONNEXION_7_JOURS = 20000;;
    /**
     * Distance band bonuses, from the closest band (under DISTANCE_KM_1) to the widest (under
     * DISTANCE_KM_5). Anything farther scores 0.
     */
    private static long NOTE_DISTANCE_1 = 500000;;
    private static long NOTE_DISTANCE_2 = 300000;;
    private static long NOTE_DISTANCE_3 = 200000;;
    private static long NOTE_DISTANCE_4 = 100000;;
    private static long NOTE_DISTANCE_5 = 50000;;
    /**
     * Age band bonuses from getNoteAge, from the tightest birthdate window to the widest.
     */
    private static long NOTE_AGE_1 = 300000;;
    private static long NOTE_AGE_2 = 250000;;
    private static long NOTE_AGE_3 = 200000;;
    private static long NOTE_AGE_4 = 150000;;
    /**
     * Bonuses for a like or a Click'N'Love received from the profile. getNoteInteraction assigns
     * rather than adds them, so a profile that sent both scores 100,000, not 150,000.
     */
    private static long NOTE_LIKE_RECU = 50000;;
    private static long NOTE_CLICK_RECU = 100000;;
    /**
     * Per-unit weights multiplied by a profile's like, dislike and visit counters. For example, 10
     * likes, 2 dislikes and 20 visits add 1,000 - 200 + 1,000 = 1,800.
     */
    private static long NOTE_ONE_LIKE_USER = 100;;
    private static long NOTE_ONE_DISLIKE_USER = -100;;
    private static long NOTE_ONE_VISITE_USER = 50;
    /**
     * NOTE_VIDEO is added when the profile has a video_ref. NOTE_POPULARITE is added while either
     * paid visibility end time is still in the future.
     */
    private static long NOTE_VIDEO = 50000;
    private static long NOTE_POPULARITE = 500000;


    //AppSingleton
    private AppSingleton appSingleton;
    /**
     * Context saved in onAttach. Async callbacks use it as a fallback when getContext() returns
     * null because the fragment is no longer attached.
     */
    private Context mContext;

    //Arrays
    private ArrayList<Map<String, Object> > arrayUsers = new ArrayList<>();
    /**
     * arrayUsers holds the scored, sorted profile maps for the deck. arrayVideos holds the same
     * kind of maps for the video strip and is replaced on each reloadVideosLocals.
     */
    private ArrayList<Map<String, Object> > arrayVideos = new ArrayList<>();
    /**
     * The deck adapter's backing list: profile maps with promotional cards placed between them.
     * reloadUsers2 replaces it and shares the reference with appSingleton.arrayHome.
     */
    private ArrayList<Map<String, Object> > arrayHome = new ArrayList<>();

    //View
    private RelativeLayout rlGeneral;
    private HomeAdapter adapter;
    /**
     * Pixel sizes computed once in onCreateView. rlWidth and rlHeight size each card's container.
     * imageWidth and imageHeight are the size requested when the profile image is loaded, and stay
     * 0 until onCreateView has run.
     */
    private int recyclerWidth;
    private int recyclerHeight;
    private int imageWidth;
    private int imageHeight;
    private int rlWidth;
    private int rlHeight;

    /**
     * The deck RecyclerView. Its user drag scrolling is controlled by MylayoutManager.
     */
    private RecyclerView recyclerView;
    private RecyclerView recyclerViewVideos;
    /**
     * Adapter position of the card that last opened ProfilActivity or a promotional screen.
     * onActivityResult removes the card at this index after a like, dislike or Click'N'Love.
     */
    private int currentPositionTouched = 0;
    /**
     * Position of the card most recently attached to the window, copied into
     * appSingleton.indiceHome.
     */
    private int currentIndiceHome = 0;

    /**
     * Adapter for the horizontal video strip, filled by reloadVideosLocals.
     */
    private HomeVideosAdapter homeVideosAdapter;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Kept for callbacks that may run after getContext() has started returning null.
        this.mContext = context;

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_home, container, false);



        ((ImageButton)v.findViewById(R.id.imgButtonPremium)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 60 has no branch in onActivityResult, so coming back from the
                // premium screen changes nothing here.
                Intent intent = new Intent(getContext(), PremiumActivity.class);
                startActivityForResult(intent, 60);
            }
        });
        recyclerView = v.findViewById(R.id.recycler_view);
        rlGeneral = v.findViewById(R.id.rl_general);

        // The deck runs horizontally with user drags disabled outside testing. Cards leave the
        // deck only by being removed from arrayHome, one at a time, with PagerSnapHelper keeping
        // one card per page.
        MylayoutManager llm = new MylayoutManager(v.getContext());
        LinearLayoutManager llh = new LinearLayoutManager(v.getContext(), LinearLayoutManager.HORIZONTAL, false);

        recyclerView.setLayoutManager(llm);

        adapter = new HomeAdapter();
        recyclerView.setAdapter(adapter);

        appSingleton = AppSingleton.getInstance(getContext());


        // Full display size in pixels. It is read once, so the card sizes below do not change
        // while this view exists.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int width = display.getWidth();  // deprecated
        int height = display.getHeight();  // deprecated

        this.recyclerWidth = width;
        // The deck height is the display height minus two fixed insets of 128dp and 80dp. For
        // example, if these convert to 384 and 240 pixels on a 1920-pixel-tall display,
        // recyclerHeight is 1920 - 384 - 240 = 1296.
        this.recyclerHeight = height - MyFunctions.convertDpToPixel(128, getActivity()) - MyFunctions.convertDpToPixel(80, getActivity());

        // Cards are 40dp narrower than the display. The image area is 100dp shorter than the card,
        // which leaves room inside the card below the picture.
        this.rlWidth = this.recyclerWidth - MyFunctions.convertDpToPixel(40, getContext());
        this.rlHeight = this.recyclerHeight;


        this.imageWidth = this.rlWidth;
        this.imageHeight = this.rlHeight - MyFunctions.convertDpToPixel(100, getContext());

        // On a new view arrayHome is usually empty here. It is filled later through onResume, and
        // this call only redraws whatever the list already holds.
        this.adapter.notifyDataSetChanged();

        // Snaps the deck so one card fills the page after any scroll.
        PagerSnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);

        // The video strip scrolls freely with a standard horizontal manager. Its adapter receives
        // this fragment so it can call back into it.
        recyclerViewVideos = v.findViewById(R.id.recycler_view_vidoes);
        LinearLayoutManager manager = new LinearLayoutManager(v.getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerViewVideos.setLayoutManager(manager);
        homeVideosAdapter = new HomeVideosAdapter(this);
        recyclerViewVideos.setAdapter(homeVideosAdapter);


        return v;
    }

    /**
     * Starts recording the presentation video once both camera and microphone permissions are
     * granted. If the user has denied one of them before, a toast points to the phone settings.
     * Otherwise both are requested with code 23, and onRequestPermissionsResult calls this method
     * again when every result is granted.
     */
    public void addVideoPresentation(){

        if (ContextCompat.checkSelfPermission( getContext(), Manifest.permission.CAMERA ) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission( getContext(), Manifest.permission.RECORD_AUDIO ) == PackageManager.PERMISSION_GRANTED) {

            Intent intent = new Intent(getContext(), CameraViewActivity.class);
            // The video id and the prompt match the values uploadVideo writes into the video
            // metadata, so the captured file becomes the user's presentation video.
            intent.putExtra(FirebaseConstants.DATABASE_VIDEO_ID, FirebaseConstants.DATABASE_VIDEO_PRESENTATION);
            intent.putExtra(FirebaseConstants.DATABASE_VIDEO_QUESTION, "Présente toi en 20 secondes");
            // The recorded file's path comes back in onActivityResult under
            // MyExoPlayerVideorActivity.VIDEO_PATH.
            startActivityForResult(intent, CameraViewActivity.REQUEST_MY_VIDEO_CAPTURE);

        }
        else if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)){
            Toast.makeText(getContext(),"Veuillez autoriser l’accès à l'appareil photo dans les réglages du téléphone", Toast.LENGTH_LONG).show();
        }
        else if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.RECORD_AUDIO)){
            Toast.makeText(getContext(),"Veuillez autoriser l’accès au micro dans les réglages du téléphone", Toast.LENGTH_LONG).show();
        }
        else {
            // Request code 23 must match the check in onRequestPermissionsResult.
            ActivityCompat.requestPermissions( getActivity(), new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO  }, 23 );
        }

    }

    /**
     * Promotion overlay currently added to rlGeneral. It is null when no overlay is showing, and
     * displayPromotion uses that to avoid adding a second one.
     */
    private ViewPromotion viewPromotion;

    /**
     * Records the close time in epoch seconds, which starts the 4-hour wait checked by
     * displayPromotionIfNeed. Clearing the field lets the next displayPromotion create a new
     * overlay.
     */
    public void closePromotionView(){
        this.lastTimeDisplay = ((new Date().getTime()) / 1000);
        rlGeneral.removeView(viewPromotion);
        viewPromotion = null;
    }
    /**
     * Adds a screen-sized ViewPromotion on top of rlGeneral. If one is already showing, nothing
     * happens.
     */
    public void displayPromotion(){

        int width = MyFunctions.getScreenWidth(getContext());
        int height = MyFunctions.getScreenHeight(getContext());

        if(viewPromotion == null){
            viewPromotion = new ViewPromotion(this);
            viewPromotion.setLayoutParams(new RelativeLayout.LayoutParams(width, height));

            rlGeneral.addView(viewPromotion);

        }

    }




    @Override
    public void onResume() {
        super.onResume();

        // The ad request comes after the data refresh. It loads only what the ad object decides it
        // needs.
        myResume();

        this.appSingleton.myAdmobObject.loadAddIfNeed(getActivity());
    }

    /**
     * Epoch seconds when the promotion was last closed. Starting at 0 means the first check always
     * passes the 4-hour window.
     */
    private long lastTimeDisplay = 0;

    /**
     * Refreshes the deck, loading the current user first if the singleton has no user map yet. If
     * that load fails, the deck is left as it is. displayPromotionIfNeed returns early while
     * userMap is still null, so on a cold start the promotion check has no effect until a later
     * call.
     */
    public  void myResume() {

        appSingleton = AppSingleton.getInstance(getContext());

        if (this.appSingleton.userMap != null) {
            //Already loaded
            reloadAfterTest();

        } else {
            this.appSingleton.loadCurrentUser(getContext(), new AppSingleton.LoadCallback2() {
                @Override
                public void callBack(String error) {
                    if(error == null){
                        HomeFragment.this.reloadAfterTest();
                    }
                }
            });
        }
        displayPromotionIfNeed();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 23 comes from addVideoPresentation. An empty grantResults array leaves isAllGranted
        // true, and addVideoPresentation then checks the real permission state again instead of
        // trusting this flag.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == 23) {
            boolean isAllGranted = true;

            // verify all request accepted
            for (int i = 0; i < grantResults.length; ++i) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    isAllGranted = false;
                    break;
                }
            }
            if (isAllGranted) {
                addVideoPresentation();
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After a successful capture, the returned file path starts the thumbnail, video and
        // metadata upload chain.
        if (requestCode == CameraViewActivity.REQUEST_MY_VIDEO_CAPTURE) {
            if(resultCode == Activity.RESULT_OK) {
                String path = data.getStringExtra(MyExoPlayerVideorActivity.VIDEO_PATH);

                uploadVideo(path);
            }
        }
        else if (requestCode == RESULT_PROFIL){
            // Only these three outcomes drop the card. Any other result, such as simply leaving
            // the profile, keeps it in the deck. The bounds check covers a deck that was rebuilt
            // or shortened while the profile screen was open.
            if ((resultCode == ProfilActivity.VALUE_DISLIKE) || (resultCode == ProfilActivity.VALUE_LIKE)|| (resultCode == ProfilActivity.VALUE_CLICK_LOVE)) {

                if (currentPositionTouched < arrayHome.size()) {
                    arrayHome.remove(currentPositionTouched);
                    adapter.notifyItemRemoved(currentPositionTouched);
                    // Rebinding from the removed index onward refreshes the positions captured in
                    // later cards' click listeners, which would otherwise point one place too far.
                    adapter.notifyItemRangeChanged(currentPositionTouched, arrayHome.size());
                }
            }
        }

    }



    /**
     * Request code for every ProfilActivity launch from the deck, checked in onActivityResult.
     */
    public static int RESULT_PROFIL = 987;

    /**
     * When the singleton asks for a full reload, the flag is cleared first and the deck is
     * emptied. Profiles are then downloaded through loadProfilsFirst, and reloadUsers runs only if
     * that succeeds, so a failed download leaves the deck empty until the next resume. Without the
     * flag, the deck is rebuilt straight from local data.
     */
    private void reloadAfterTest(){
        //test if I must redownload all users
        if(appSingleton.shouldReloadHome){
            appSingleton.shouldReloadHome = false;

            arrayHome.clear();
            adapter.notifyDataSetChanged();
            Context context = getContext();
            if (context == null){
                context =    mContext;
            }
            this.appSingleton.loadProfilsFirst(context, new MyFirestore.MyCallbackEdit() {
                @Override
                public void callBack(String error) {
                    if(error == null) {

                        HomeFragment.this.reloadUsers();
                    }
                }
            });

        }else{
            HomeFragment.this.reloadUsers();
        }
    }

    /**
     * Renders the deck and video strip from local Realm data at once. It then asks for fresh
     * profiles and fresh video profiles, and each callback rebuilds its list from local data
     * whatever the error, so each list is built twice per call. If no context is available, only
     * the local pass runs.
     */
    public void reloadUsers(){

        this.reloadUsersLocals();
        this.reloadVideosLocals();



        Context context = getContext();
        if (context == null){
            context =    mContext;
        }

        if (context != null) {
            this.appSingleton.loadAllprofilsNew(context, new MyFirestore.MyCallbackEdit() {
                @Override
                public void callBack(String error) {
                    HomeFragment.this.reloadUsersLocals();
                }
            });
            this.appSingleton.loadAllprofilsVideos(context, new MyFirestore.MyCallbackEdit() {
                @Override
                public void callBack(String error) {
                    HomeFragment.this.reloadVideosLocals();
                }
            });
        }
    }

    /**
     * Rebuilds the deck from Realm while keeping the card on screen. The current first entry of
     * arrayHome is held back, left out of the scored list if it is a profile, and put back at
     * index 0 by reloadUsers2. A promotional card has no user id, so nothing is excluded for it,
     * but it is still put back first.
     */
    private void reloadUsersLocals(){

        Map<String, Object> holder = null;

        if(this.arrayHome != null && this.arrayHome.size() > 0 ){
            holder = this.arrayHome.get(0);
        }

        // Defaults used when userMap is null or lacks the field: the exception is caught and
        // France and the male value stay in place.
        String user_country = "France";
        try {
            user_country = this.appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_COUNTRY).toString();
        }catch (Exception e){

        }
        String user_sex     =FirebaseConstants.DATABASE_USER_SEX_MAL;
        try {
            user_sex = this.appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_SEX).toString();
        }catch (Exception e){

        }

        // A stored flag is used as it is, and a missing flag means false. If reading fails, for
        // example because userMap is null, a non-male user is assumed to search for men. The same
        // rule below assumes a non-female user searches for women.
        boolean search_mal = false;
        try {
            if(this.appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_SEARCH_MAL) != null){
                search_mal = (boolean)this.appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_SEARCH_MAL);
            }

        }catch (Exception e){
            if (!user_sex.equals(FirebaseConstants.DATABASE_USER_SEX_MAL)){
                search_mal = true;
            }
        }

        boolean search_femal = false;
        try {
            if(this.appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_SEARCH_FEMAL) != null){
                search_femal = (boolean)this.appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_SEARCH_FEMAL);
            }

        }catch (Exception e){
            if (!user_sex.equals(FirebaseConstants.DATABASE_USER_SEX_FEMAL)){
                search_femal = true;
            }
        }


        // Only active, image-validated, non-forbidden profiles from the user's country are
        // considered.
        RealmQuery<DBProfil> realmQuery = this.appSingleton.realmGeneral.where(DBProfil.class).equalTo("country", user_country)
                .equalTo("user_actif", true).equalTo("image_validate", true)
                .equalTo("user_forbiden", false);

        // The sex filter applies only when exactly one search flag is set. When both or neither
        // are set, profiles of both sexes are kept.
        if(!search_femal && search_mal){
            realmQuery = realmQuery.equalTo(FirebaseConstants.DATABASE_USER_SEX, FirebaseConstants.DATABASE_USER_SEX_MAL);
        }
        else if(search_femal && !search_mal){
            realmQuery = realmQuery.equalTo(FirebaseConstants.DATABASE_USER_SEX, FirebaseConstants.DATABASE_USER_SEX_FEMAL);
        }

        // Keeps only profiles whose own search preference includes the current user's sex. Any sex
        // value other than male is treated as female here.
        if (user_sex.equals(FirebaseConstants.DATABASE_USER_SEX_MAL)){
            realmQuery = realmQuery.equalTo(FirebaseConstants.DATABASE_USER_SEARCH_MAL, true);
        }else{
            realmQuery = realmQuery.equalTo(FirebaseConstants.DATABASE_USER_SEARCH_FEMAL, true);
        }

        // Realm orders by the stored user_note, but the computed score and the sort below decide
        // the final order. Because Collections.sort is stable, profiles with equal computed scores
        // keep this stored-note order.
        RealmResults<DBProfil> dbProfils = realmQuery.sort("user_note", Sort.DESCENDING).findAll();



        arrayUsers = new ArrayList<>();
        ArrayList<Map<String, Object>> arrayUserSelected = new ArrayList<>();

        for (DBProfil dbProfil: dbProfils) {



            String id = dbProfil.user_id;


            // The computed score replaces user_note only in the map built for display. The Realm
            // object keeps its stored value, which getNoteForUser itself adds as a bonus.
            long note = getNoteForUser(dbProfil);

            Map<String, Object> map1 = dbProfil.toMap();
            map1.put("user_note", note);

            String id_holder = null;
            if(holder != null && holder.get(FirebaseConstants.DATABASE_USER_ID) != null){
                id_holder = (String) holder.get(FirebaseConstants.DATABASE_USER_ID) ;
            }
            boolean hold = false;
            if(id_holder != null){
                if(id_holder.equals(id)){
                    hold = true;
                }
            }

            // The signed-in user never appears in their own deck, and the held card is skipped so
            // it appears only once after reloadUsers2 puts it back first.
            if(!id.equals(MyFirebaseLogin.getUserId()) && !hold) {
                arrayUsers.add(map1);
            }else{
            }
        }

        //List Sort Note
        Collections.sort(arrayUsers, new Comparator<Map<String, Object>>() {
            // Sorts by computed user_note, highest first. Missing or non-long values count as 0.
            // For notes 700,000 and 500,000 this returns -1, so the 700,000 profile comes first.
            @Override
            public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
                // -1 - less than, 1 - greater than, 0 - equal, all inversed for descending

                long note1 = 0;
                long note2 = 0;

                try {
                    note1 = (long)lhs.get("user_note");
                }catch (Exception e){}

                try {
                    note2 = (long)rhs.get("user_note");
                }catch (Exception e){}

                if(note1 < note2){
                    return 1;
                }else if(note1 > note2){
                    return -1;
                }else{
                    return 0;
                }
            }
        });

        arrayUsers.addAll(arrayUserSelected);

        // The held entry is passed on so reloadUsers2 can put it back at the top after rebuilding.
        this.reloadUsers2(holder);
    }


    /**
     * Builds the deck: before each profile at a nonzero index i, one promotional card may be
     * inserted. The checks run in order 30, 20, 10, so i=10 gets platinum, i=20 gets add-video,
     * i=30 gets complete-profile, i=40 gets add-video and i=60 gets complete-profile. The
     * complete-profile card is left out entirely when getCatToEdit returns null.
     */
    private void reloadUsers2(Map<String, Object> holder){
        arrayHome = new ArrayList<>();
        for (int i = 0; i < arrayUsers.size(); i++) {

            if(i > 0) {
                if ((i % 30) == 0) {

                    if(this.getCatToEdit() != null) {
                        Map<String, Object> mapHome = new HashMap<>();
                        mapHome.put(TYPE_HOLDER, TYPE_COMPLETE);

                        arrayHome.add(mapHome);
                    }

                } else if ((i % 20) == 0) {

                    Map<String, Object> mapHome = new HashMap<>();
                    mapHome.put(TYPE_HOLDER, TYPE_ADD_VIDEO);

                    arrayHome.add(mapHome);


                } else if ((i % 10) == 0) {

                    Map<String, Object> mapHome = new HashMap<>();
                    mapHome.put(TYPE_HOLDER, TYPE_PLATINIUM);

                    arrayHome.add(mapHome);

                }
            }


            Map<String, Object> map = arrayUsers.get(i);
            // The type tag is written into the profile map itself, which getItemViewType then
            // reads.
            map.put(TYPE_HOLDER, TYPE_USER);
            arrayHome.add(map);

        }

        if(holder != null){

            // The held entry goes back at the top so the card on screen stays the same after a
            // rebuild.
            arrayHome.add(0, holder);
        }

        // The singleton now shares this list. Removals through arrayHome are visible there until
        // the next rebuild replaces the reference.
        this.appSingleton.arrayHome = arrayHome;

        // Going back to index 0 shows the held card again, or the best-scored profile when nothing
        // was held.
        recyclerView.scrollToPosition(0);
        adapter.notifyDataSetChanged();
    }




















    /**
     * Fills the video strip using the same country, activity and sex filters as the deck, plus a
     * requirement for both a video and a thumbnail reference. Scores come from getNoteForUser with
     * a penalty for videos already watched, and no held card is kept here. The context fallbacks
     * serve MyFunctions.getValue, which reads the stored viewing times.
     */
    private void reloadVideosLocals(){

        String user_country = "France";
        try {
            user_country = this.appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_COUNTRY).toString();
        }catch (Exception e){

        }
        String user_sex     =FirebaseConstants.DATABASE_USER_SEX_MAL;
        try {
            user_sex = this.appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_SEX).toString();
        }catch (Exception e){

        }

        boolean search_mal = false;
        try {
            if(this.appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_SEARCH_MAL) != null){
                search_mal = (boolean)this.appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_SEARCH_MAL);
            }

        }catch (Exception e){
            if (!user_sex.equals(FirebaseConstants.DATABASE_USER_SEX_MAL)){
                search_mal = true;
            }
        }

        boolean search_femal = false;
        try {
            if(this.appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_SEARCH_FEMAL) != null){
                search_femal = (boolean)this.appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_SEARCH_FEMAL);
            }

        }catch (Exception e){
            if (!user_sex.equals(FirebaseConstants.DATABASE_USER_SEX_FEMAL)){
                search_femal = true;
            }
        }

        RealmQuery<DBProfil> realmQuery = this.appSingleton.realmGeneral.where(DBProfil.class).equalTo("country", user_country)
                .equalTo("user_actif", true).equalTo("image_validate", true)
                .equalTo("user_forbiden", false).isNotNull("video_ref").isNotNull("tumbnail_ref");

        if(!search_femal && search_mal){
            realmQuery = realmQuery.equalTo(FirebaseConstants.DATABASE_USER_SEX, FirebaseConstants.DATABASE_USER_SEX_MAL);
        }
        else if(search_femal && !search_mal){
            realmQuery = realmQuery.equalTo(FirebaseConstants.DATABASE_USER_SEX, FirebaseConstants.DATABASE_USER_SEX_FEMAL);
        }

        if (user_sex.equals(FirebaseConstants.DATABASE_USER_SEX_MAL)){
            realmQuery = realmQuery.equalTo(FirebaseConstants.DATABASE_USER_SEARCH_MAL, true);
        }else{
            realmQuery = realmQuery.equalTo(FirebaseConstants.DATABASE_USER_SEARCH_FEMAL, true);
        }

        RealmResults<DBProfil> dbProfils = realmQuery.sort("user_note", Sort.DESCENDING).findAll();

        Context context = getContext();
        if (context == null){
            context =    mContext;
        }
        if (context == null){
            context =    getActivity();
        }


        arrayVideos = new ArrayList<>();
        long currentTime = ((new Date().getTime()) / 1000);

        for (DBProfil dbProfil: dbProfils) {

            String id = dbProfil.user_id;


            long note = getNoteForUser(dbProfil);

            // timeSelected is the stored time this profile's video was last viewed, or 0 if it
            // never was. The penalty applies only when that viewing came after the video's own
            // timestamp and at least 86,400 seconds ago. For a video stamped 1,000 and viewed at
            // 5,000, with now at 95,000, the gap of 90,000 gets the penalty; with now at 50,000 it
            // does not yet.
            long timeSelected = MyFunctions.getValue(context,"visite_video_" + dbProfil.user_id, 0L);
            if((timeSelected > dbProfil.time_seconds_video) && ((currentTime - timeSelected) >= 86400)){
                note += NOTE_ALREADY_VIDEO;

            }

            Map<String, Object> map1 = dbProfil.toMap();
            map1.put("user_note", note);

            // Only the signed-in user's own profile is excluded from the strip.
            if(!id.equals(MyFirebaseLogin.getUserId())) {
                arrayVideos.add(map1);
            }
        }

        //List Sort Note
        Collections.sort(arrayVideos, new Comparator<Map<String, Object>>() {
            // Same descending order by computed note as the deck. Missing or non-long values count
            // as 0, and ties keep Realm's stored-note order.
            @Override
            public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
                // -1 - less than, 1 - greater than, 0 - equal, all inversed for descending

                long note1 = 0;
                long note2 = 0;

                try {
                    note1 = (long)lhs.get("user_note");
                }catch (Exception e){}

                try {
                    note2 = (long)rhs.get("user_note");
                }catch (Exception e){}

                if(note1 < note2){
                    return 1;
                }else if(note1 > note2){
                    return -1;
                }else{
                    return 0;
                }
            }
        });
        // The sorted list is handed to the strip adapter, which takes it from here.
        this.homeVideosAdapter.reload(arrayVideos);

    }












    /**
     * Adds up the section scores and the stored bonus. For example, a profile in distance band 1
     * (500,000) with no past interaction (0), age band 1 (300,000), signed up 3 days ago (50,000),
     * not popular (0), stored note 0, 10 likes, 2 dislikes, 20 visits (+1,800) and a video
     * (50,000) totals 901,800.
     */
    private long getNoteForUser(DBProfil dbProfil){
        final String id = dbProfil.user_id;
        long total = 0;
        total += this.getNoteLocalisation(dbProfil);
        total += this.getNoteInteraction(id);
        total += this.getNoteAge(dbProfil);
        total += this.getNoteForConnexionInscription(dbProfil);
        total += this.getNotePopularite(dbProfil);

        //Bonus
        total += dbProfil.user_note;

        total += (dbProfil.nb_likes * NOTE_ONE_LIKE_USER);
        total += (dbProfil.nb_dislikes * NOTE_ONE_DISLIKE_USER);
        total += (dbProfil.nb_visites * NOTE_ONE_VISITE_USER);

        if(dbProfil.video_ref != null){
            total += NOTE_VIDEO;
        }

        return total;
    }


    /**
     * Distance banding is used when the current user has both coordinates and the profile's
     * longitude and latitude are both above 0. Otherwise a profile scores only if its city equals
     * the user's city, which defaults to Paris when missing. When the distance path is taken, the
     * city is ignored even for a far profile.
     */
    private long getNoteLocalisation(DBProfil dbProfil){

        String user_city = "Paris";
        try {
            user_city = this.appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_CITY).toString();
        }catch (Exception e){

        }

        String city = dbProfil.city;
        double lon = dbProfil.user_longitude;
        double lat = dbProfil.user_latitude;
        long note = 0;

        if(this.appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_LOCATION_LONGITUDE) != null &&
                this.appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_LOCATION_LATITUDE) != null
                && lon > 0 && lat > 0) {
            //distance

            double current_user_lon = (double) this.appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_LOCATION_LONGITUDE);
            double current_user_lat = (double) this.appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_LOCATION_LATITUDE);

            double distance = MyFunctions.distance(lat, lon, current_user_lat, current_user_lon);


            // The first band whose bound the distance falls under wins. A distance of 45 is not
            // below 10 or 30 but is below 60, so it scores NOTE_DISTANCE_3 (200,000). 240 or more
            // scores 0.
            if (distance < DISTANCE_KM_1) {
                note = NOTE_DISTANCE_1;
            } else if (distance < DISTANCE_KM_2) {
                note = NOTE_DISTANCE_2;
            } else if (distance < DISTANCE_KM_3) {
                note = NOTE_DISTANCE_3;
            } else if (distance < DISTANCE_KM_4) {
                note = NOTE_DISTANCE_4;
            } else if (distance < DISTANCE_KM_5) {
                note = NOTE_DISTANCE_5;
            }else {
                note = 0;
            }

        }
        else if(user_city.equals(city)){
            note = NOTE_CITY;

        }

        return note;
    }

    /**
     * Returns the popularity bonus while either the "populaire" end time or the head-of-list end
     * time is later than now in epoch seconds. Having both active gives the same bonus as one.
     */
    private long getNotePopularite(DBProfil dbProfil){
        long currentTime = ((new Date().getTime()) / 1000);
        long timePopulaire = dbProfil.user_time_end_populaire;
        long timeendTete = dbProfil.user_time_end_tete_liste;

        if((timePopulaire > currentTime) || (timeendTete > currentTime)){
            return NOTE_POPULARITE;
        }
        return 0;
    }


    /**
     * Only the first matching branch counts, and signup age is checked before last connection. An
     * account created within the last 7 days therefore never gets a connection bonus. With abs,
     * times in the future are measured by distance too. Example: created 108,000 seconds ago,
     * which is not under 86,400 but is under 172,800, gives NOTE_INSCRIPTION_48.
     */
    private long getNoteForConnexionInscription(DBProfil dbProfil){
        long totalInscription = 0;


        long currentTime = ((new Date().getTime()) / 1000);
        long user_create_time = dbProfil.user_create_time;
        long user_last_connect = dbProfil.last_connexion;

        if((Math.abs(currentTime - user_create_time)) < 86400){
            totalInscription += NOTE_INSCRIPTION_24;
        }
        else if((Math.abs(currentTime - user_create_time)) < 172800){
            totalInscription += NOTE_INSCRIPTION_48;
        }
        else if((Math.abs(currentTime - user_create_time)) < 604800){
            totalInscription += NOTE_INSCRIPTION_7_JOURS;
        }
        else if((Math.abs(currentTime - user_last_connect)) < 86400){
            totalInscription += NOTE_CONNEXION_24;

        }
        else if((Math.abs(currentTime - user_last_connect)) < 172800){
            totalInscription += NOTE_CONNEXION_48;
        }
        else if((Math.abs(currentTime - user_last_connect)) < 604800){
            totalInscription += NOTE_CONNEXION_7_JOURS;
        }

        return totalInscription;
    }


    /**
     * Scores how close the profile's birthdate is to the current user's, using years of 365 days.
     * For a male (the default) the tightest window runs from the user's birthdate to 5 years
     * later, which favours younger profiles. For a female it runs from 5 years earlier, favouring
     * older ones. The bounds are exclusive and the first matching window wins.
     */
    private long getNoteAge(DBProfil dbProfil){

        String user_sex     =FirebaseConstants.DATABASE_USER_SEX_MAL;
        try {
            user_sex = this.appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_SEX).toString();
        }catch (Exception e){

        }

        // The birthdate must be present and stored as a Long, because the cast unboxes it.
        long birthdate_seconds = (long) this.appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_BIRTHDATE_SECONDS);

        // Birthdate ranges, from the closest to the widest
        long min_birthdate_1 = birthdate_seconds;
        // Each product is computed in int and stays in range (15 years is 473,040,000 seconds)
        // before being added to the long.
        long max_birthdate_1 = birthdate_seconds + (5 * 365*24*60*60);
        long min_birthdate_2 = birthdate_seconds - (1 * 365*24*60*60);
        long max_birthdate_2 = birthdate_seconds + (7 * 365*24*60*60);
        long min_birthdate_3 = birthdate_seconds - (3 * 365*24*60*60);
        long max_birthdate_3 = birthdate_seconds + (9 * 365*24*60*60);
        long min_birthdate_4 = birthdate_seconds - (5 * 365*24*60*60);
        long max_birthdate_4 = birthdate_seconds + (15 * 365*24*60*60);

        if(user_sex.equals(FirebaseConstants.DATABASE_USER_SEX_FEMAL)) {
            min_birthdate_1 = birthdate_seconds - (5 * 365 * 24 * 60 * 60);
            max_birthdate_1 = birthdate_seconds;
            min_birthdate_2 = birthdate_seconds - (7 * 365 * 24 * 60 * 60);
            max_birthdate_2 = birthdate_seconds + (1 * 365 * 24 * 60 * 60);
            min_birthdate_3 = birthdate_seconds - (9 * 365 * 24 * 60 * 60);
            max_birthdate_3 = birthdate_seconds + (3 * 365 * 24 * 60 * 60);
            min_birthdate_4 = birthdate_seconds - (15 * 365 * 24 * 60 * 60);
            max_birthdate_4 = birthdate_seconds + (5 * 365 * 24 * 60 * 60);
        }

        // Example for a male user born at B: a profile born at B + 3 years is in window 1
        // (300,000). One born at B - 2 years fails windows 1 and 2 but is inside window 3 (above B
        // - 3 years, below B + 9 years), scoring 200,000.
        long user_birthdate_second = dbProfil.birthdate_seconds;
        long totalAge = 0;

        if(user_birthdate_second > min_birthdate_1 && user_birthdate_second < max_birthdate_1){
            totalAge += NOTE_AGE_1;
        }
        else if(user_birthdate_second  > min_birthdate_2 && user_birthdate_second  < max_birthdate_2){
            totalAge += NOTE_AGE_2;

        }
        else if(user_birthdate_second  > min_birthdate_3 && user_birthdate_second  < max_birthdate_3){
            totalAge += NOTE_AGE_3;
        }
        else if(user_birthdate_second  > min_birthdate_4 && user_birthdate_second  < max_birthdate_4){
            totalAge += NOTE_AGE_4;
        }

        return totalAge;
    }

    /**
     * A profile the user already acted on is pushed down hard: -100,000,000 for a dislike,
     * -50,000,000 for any other action. Otherwise a like or Click'N'Love received from that
     * profile scores 50,000 or 100,000. The click value is assigned after the like, so it wins
     * when both are present. Nothing is scored while userActions is null.
     */
    private long getNoteInteraction(String id){
        long totalInteractions = 0;
        if(this.appSingleton.userActions != null) {
            //User has already seen user
            if (this.appSingleton.userActions.get(id) != null) {
                Map<String, Object> map = (Map<String, Object>) this.appSingleton.userActions.get(id);
                // The stored action type is cast to String and compared with the dislike value.
                // Every other action type counts as "already seen".
                if (((String) map.get(FirebaseConstants.DATABASE_USER_ACTION_TYPE)).equals(FirebaseConstants.DATABASE_USER_ACTION_TYPE_DISLIKE)) {
                    totalInteractions += NOTE_DISLIKE;
                } else {
                    totalInteractions += NOTE_ALREADY;
                }

            }
            else if (this.appSingleton.allInteractionsRecus.get(id) != null) {
                Map<String, Object> map = (Map<String, Object>)   this.appSingleton.allInteractionsRecus.get(id);
                if(map != null){
                    Map<String, Object> likes = (Map<String, Object>) map.get(FirebaseConstants.DATABASE_DISCUSSION_LIKES);
                    // Inside the received-interactions map for this profile, the like and click
                    // sub-maps are themselves keyed by the profile's id.
                    if(likes != null && likes.get(id) != null ){
                        totalInteractions = NOTE_LIKE_RECU;
                    }
                    Map<String, Object> click = (Map<String, Object>) map.get(FirebaseConstants.DATABASE_DISCUSSION_CLICK_N_LOVE);
                    if(click != null && click.get(id) != null){
                        totalInteractions = NOTE_CLICK_RECU;
                    }
                }


            }
        }
        return totalInteractions;
    }





    /**
     * First tries to grab a video frame as the thumbnail. If that fails, the user's profile image
     * reference is used instead. The video always goes to the same presentation.mp4 path under the
     * user, so a new upload takes the same storage path, while each thumbnail gets a fresh unique
     * id. The spinner shown here is dismissed on every error path and at the end of uploadVideo3.
     */
    private void uploadVideo(String path){

        String photoId = MyFunctions.getUniqueId();
        Bitmap bmp = null;

        try{

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Any failure while reading the file or grabbing the frame is caught and only printed,
            // leaving bmp null so the fallback branch below runs.
            retriever.setDataSource(getActivity(), Uri.fromFile(new File(path)));
            // With no time argument, getFrameAtTime returns a representative frame chosen by the
            // retriever.
            Bitmap b = retriever.getFrameAtTime();
            retriever.release();
            bmp = MyFunctions.getBitmabCompressed(b);
        }catch (Exception ex){
            ex.printStackTrace();
        }

        final String videoRef = FirebaseConstants.DATABASE_PATH_USERS + "/" + MyFirebaseLogin.getUserId() + "/videos/"  + FirebaseConstants.DATABASE_VIDEO_PRESENTATION + ".mp4";
        final String thumbRef = FirebaseConstants.DATABASE_PATH_USERS + "/" + MyFirebaseLogin.getUserId() + "/videos/"  + photoId + ".jpg";

        final Map<String, Object> map = new HashMap<>();
        map.put(FirebaseConstants.DATABASE_VIDEO_QUESTION, "Présente toi en 20 secondes");
        map.put(FirebaseConstants.DATABASE_VIDEO_ID, FirebaseConstants.DATABASE_VIDEO_PRESENTATION);
        map.put(FirebaseConstants.DATABASE_VIDEO_REF, videoRef);
        map.put(FirebaseConstants.DATABASE_VIDEO_TUBMNAIL, thumbRef);


        final KProgressHUD progressHUD = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

        if (bmp != null) {
            // The video upload starts only after the thumbnail upload succeeds. On an error the
            // spinner is dismissed and the error text is shown.
            MyFirebaseStorage.uploadImage(bmp, thumbRef, new MyFirebaseStorage.MyCallback() {
                @Override
                public void callBack(String error) {
                    if (error == null) {
                        uploadVideo2(path, videoRef, map, progressHUD);

                    } else {

                        progressHUD.dismiss();

                        Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }else{
            // No frame available: use the user's profile image as thumbnail
            String imageRefUser = (String)this.appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_IMAGE_REF);
            // Replaces the unique thumbnail path put into the map above, since no thumbnail file
            // is uploaded in this branch.
            map.put(FirebaseConstants.DATABASE_VIDEO_TUBMNAIL, imageRefUser);
            uploadVideo2(path, videoRef, map, progressHUD);

        }
    }

    /**
     * Uploads the video file, then saves the metadata map with MyFirestore.uploadVideoMap, then
     * passes on to uploadVideo3. A failure at either step dismisses the spinner and shows the
     * error.
     */
    private void uploadVideo2(String finalPath, String videoRef, Map<String, Object> map, KProgressHUD progressHUD){

        MyFirebaseStorage.uploadVideo(getActivity(), finalPath, videoRef, new MyFirebaseStorage.MyCallback() {
            @Override
            public void callBack(String error) {
                if (error == null) {
                    MyFirestore.uploadVideoMap(map, new MyFirestore.MyCallbackEdit() {
                        @Override
                        public void callBack(String error) {
                            if (error == null) {

                                // The chain continues once the user is loaded; if loading does not
                                // give the user, the spinner goes and the error is shown.
                                if (HomeFragment.this.appSingleton.userMap != null) {
                                    uploadVideo3(map, progressHUD);
                                } else {
                                    HomeFragment.this.appSingleton.loadCurrentUser(getActivity(), new AppSingleton.LoadCallback2() {
                                        @Override
                                        public void callBack(String error) {
                                            if (HomeFragment.this.appSingleton.userMap != null) {
                                                uploadVideo3(map, progressHUD);
                                            } else {
                                                progressHUD.dismiss();
                                                Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });

                                }

                            } else {

                                progressHUD.dismiss();

                                Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                            }
                        }
                    });


                } else {

                    progressHUD.dismiss();

                    Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Saves the metadata under the presentation key in the user's local videos map, replacing any
     * earlier presentation entry. It then adds AppSingleton.NB_FREE_CLICKS_VIDEO to the stored
     * Click'N'Love count and writes the new total to Firestore. The bonus is added on every upload
     * that reaches this point.
     */
    private void uploadVideo3(Map<String, Object> map, KProgressHUD progressHUD){

        // A missing videos map is created here so the presentation entry can still be stored.
        Map<String, Object> videos = (Map<String, Object>) HomeFragment.this.appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_PATH_VIDEOS);
        if (videos == null) {
            videos = new HashMap<>();
        }
        videos.put(FirebaseConstants.DATABASE_VIDEO_PRESENTATION, map);

        //InUerMap
        HomeFragment.this.appSingleton.userMap.put(FirebaseConstants.DATABASE_USER_PATH_VIDEOS, videos);

        //User validate video
        Toast.makeText(getContext(), "Vidéo enregistré avec succés, rendez sur espace profil pour la modifier", Toast.LENGTH_LONG).show();

        //Click Loves
        long click_loves = 0;
        if(this.appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_NB_CLICK_LOVE) != null){
            // The count must be stored as a Long for this cast. A missing count starts from 0, so
            // a user with no count ends up with exactly the bonus.
            click_loves = (long)this.appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_NB_CLICK_LOVE);
        }
        click_loves += AppSingleton.NB_FREE_CLICKS_VIDEO;

        Map<String, Object> map1 = new HashMap<>();
        map1.put(FirebaseConstants.DATABASE_USER_NB_CLICK_LOVE, click_loves);

        MyFirestore.updateUserData(getContext(), map1, new MyFirestore.MyCallbackEdit() {
            @Override
            public void callBack(String error) {
                // The spinner is dismissed when the update returns, whether or not it reported an
                // error.
                progressHUD.dismiss();
            }
        });
    }

    /**
     * Returns the first unanswered profile category, checked in this fixed order: silhouette,
     * alcohol, relation, children, sexuality, tobacco. It returns null when all are answered or
     * when the user has no info map at all, because reading it then throws and the exception is
     * caught. reloadUsers2 uses this to decide whether to insert complete-profile cards.
     */
    private String getCatToEdit(){
        String currentCat = null;
        try {


            Map<String, Object> map = (Map<String, Object>)this.appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_MES_INFOS);

            if(map.get(EditMesInfosActivity.info_cat_Silhouette) == null){
                currentCat = EditMesInfosActivity.info_cat_Silhouette;
            }
            else if(map.get(EditMesInfosActivity.info_cat_alcool) == null){
                currentCat = EditMesInfosActivity.info_cat_alcool;
            }

            else if(map.get(EditMesInfosActivity.info_cat_relation) == null){
                currentCat = EditMesInfosActivity.info_cat_relation;
            }
            else if(map.get(EditMesInfosActivity.info_cat_enfants) == null){
                currentCat = EditMesInfosActivity.info_cat_enfants;
            }
            else if(map.get(EditMesInfosActivity.info_cat_sexualite) == null){
                currentCat = EditMesInfosActivity.info_cat_sexualite;
            }
            else if(map.get(EditMesInfosActivity.info_cat_tabac) == null){
                currentCat = EditMesInfosActivity.info_cat_tabac;
            }

        }catch (Exception e){

        }
        return currentCat;
    }

    /**
     * Horizontal layout manager for the deck. It reports no horizontal scrolling unless
     * AppSingleton.IS_TESTING is set, so swipe gestures do not move between cards.
     */
    private class MylayoutManager extends LinearLayoutManager {

        private MylayoutManager(Context context) {
            super(context, LinearLayoutManager.HORIZONTAL, false);
        }

        @Override
        public boolean canScrollHorizontally() {
            if(AppSingleton.IS_TESTING){
                return true;
            }else{
                return false;
            }
        }
    }

    /**
     * Deck adapter reading arrayHome directly. Every entry must carry an Integer under
     * TYPE_HOLDER.
     */
    class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            if(viewType == TYPE_USER) {
                // With a null parent, the layout's root parameters are not applied. Card size is
                // set later in onBindViewHolder through rlAux.setLayoutParams.
                LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_home, null);
                return new MyHolder(linearLayout);
            }
            if(viewType == TYPE_ADD_VIDEO) {
                LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_home_add_video, null);
                return new HolderAjouterVideo(linearLayout);
            }
            if(viewType == TYPE_PLATINIUM) {
                LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_home_platinium, null);
                return new HolderPlatinuim(linearLayout);
            }
            // Reached for TYPE_COMPLETE and any other code not handled above.
            LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_home_complete_profil, null);
            return new HolderPreference(linearLayout);

        }

        /**
         * Records which card just appeared, both here and in the singleton. For a profile card it
         * also sets is_disaplyed on the Realm record inside a write transaction. Any exception
         * from the lookup or the write is swallowed.
         */
        @Override
        public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
            super.onViewAttachedToWindow(holder);

            int position = holder.getAdapterPosition();
            // A holder whose position is no longer known, for example during a removal animation,
            // is ignored.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            HomeFragment.this.currentIndiceHome = position;
            HomeFragment.this.appSingleton.indiceHome = HomeFragment.this.currentIndiceHome;


            if(holder.getItemViewType() == TYPE_USER) {

                Map<String, Object> userCurrent = HomeFragment.this.arrayHome.get(position);

                String user_id = (String) userCurrent.get(FirebaseConstants.DATABASE_USER_ID);
                DBProfil dbProfil = DBProfil.objectForPrimaryKey(user_id, HomeFragment.this.appSingleton.realmGeneral);
                if(dbProfil != null){
                    try{
                        Realm realm = HomeFragment.this.appSingleton.realmGeneral;
                        realm.beginTransaction();
                        dbProfil.is_disaplyed = true;
                        realm.copyToRealmOrUpdate(dbProfil);
                        realm.commitTransaction();
                    }catch (Exception e){

                    }

                }

            }

        }

        /**
         * Each click listener captures the position at bind time. Removals call
         * notifyItemRangeChanged, which rebinds the later cards so their captured positions are
         * refreshed.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            if(holder.getItemViewType() == TYPE_USER) {

                final MyHolder myHolder = (HomeAdapter.MyHolder) holder;

                final  Map<String, Object> map = arrayHome.get(position);
                // Profile maps must have an image reference, first name, id and a Long birthdate,
                // because these are read without null checks.
                String imageRef = map.get(FirebaseConstants.DATABASE_USER_IMAGE_REF).toString();
                String firstName = map.get(FirebaseConstants.DATABASE_USER_FIRST_NAME).toString();
                final String user_id = map.get(FirebaseConstants.DATABASE_USER_ID).toString();
                long birthDateSeconds = (long) map.get(FirebaseConstants.DATABASE_USER_BIRTHDATE_SECONDS);

                long currentTime = ((new Date().getTime()) / 1000);
                long times = currentTime - birthDateSeconds;
                // Age in whole 365-day years. A gap of 788,400,000 seconds divided by 31,536,000
                // gives 25.
                long years = times / (365*24*60*60);


                myHolder.textView.setText(firstName + ", " + String.valueOf(years));

                myHolder.rlAux.setLayoutParams(new LinearLayout.LayoutParams(rlWidth, rlHeight));

                // The image is loaded only after onCreateView has computed a positive image size.
                if(imageWidth > 0) {
                    MyFirebaseStorage.displayImageLight(imageRef, myHolder.imageView, imageWidth, imageHeight, 40);

                }

                final  String videoRef = (String) map.get("video_ref");

                final  Map<String, Object> userVideoMap;


               // A video map is built only when the profile has a video. The card click passes it
               // to ProfilActivity, and the video thumbnail below uses it.
               if(videoRef != null) {
                   String videoTumbnail = (String) map.get(FirebaseConstants.DATABASE_VIDEO_TUBMNAIL);

                   userVideoMap = new HashMap<>();
                   userVideoMap.put(FirebaseConstants.DATABASE_VIDEO_REF, videoRef);
                   userVideoMap.put(FirebaseConstants.DATABASE_VIDEO_TUBMNAIL, videoTumbnail);

               }else {
                   userVideoMap = null;

               }
                myHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Recorded so onActivityResult knows which card to drop when the profile
                        // screen reports an action.
                        currentPositionTouched = position;

                        Intent intent = new Intent(getContext(), ProfilActivity.class);
                        intent.putExtra(FirebaseConstants.DATABASE_USER_ID, user_id);
                        // Copies of the maps are sent as extras, so the profile screen receives
                        // its own HashMap values.
                        intent.putExtra(ProfilActivity.KEY_MAP_USER, new HashMap<>(map));
                        intent.putExtra(ProfilActivity.KEY_IS_FROM_HOME, true);
                        if (videoRef != null) {
                            intent.putExtra("video", new HashMap<>(userVideoMap));

                        }
                        startActivityForResult(intent, RESULT_PROFIL);

                    }
                });


                // Close sends a dislike with no callback, removes the card, and may show the
                // promotion. If the captured position is past the end of the list, the deck is
                // rebuilt instead.
                myHolder.buttonClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (arrayHome.size() > position) {
                            arrayHome.remove(position);
                            HomeAdapter.this.notifyItemRemoved(position);
                            HomeAdapter.this.notifyItemRangeChanged(position, arrayHome.size());
                            MyFirestore.actionToUser(map, FirebaseConstants.DATABASE_USER_ACTION_TYPE_DISLIKE, null);
                            displayPromotionIfNeed();
                        }else{

                            HomeFragment.this.reloadUsers();
                        }
                    }
                });
                // Favourite sends a like after removing the card. On success the singleton reloads
                // the discussions list, and the promotion may then appear.
                myHolder.buttonFavoris.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(arrayHome.size() > position){
                            arrayHome.remove(position);
                            HomeAdapter.this.notifyItemRemoved(position);
                            HomeAdapter.this.notifyItemRangeChanged(position, arrayHome.size());
                            MyFirestore.actionToUser(map, FirebaseConstants.DATABASE_USER_ACTION_TYPE_LIKE, new MyFirestore.MyCallbackEdit() {
                                @Override
                                public void callBack(String error) {
                                    if(error == null){
                                        appSingleton.reloadDiscussions();
                                    }
                                }
                            });

                            displayPromotionIfNeed();

                        }else{

                            HomeFragment.this.reloadUsers();
                        }
                    }
                });
                // buyClickLove decides what happens. A result of 1 removes the card and sends a
                // Click'N'Love. A result of -1 opens a dialog for getting more credits. Any other
                // result does nothing.
                myHolder.buttonClickLove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(arrayHome.size() > position) {

                            int resultBuy = HomeFragment.this.appSingleton.buyClickLove(getContext());
                            if(resultBuy == 1){

                                arrayHome.remove(position);
                                HomeAdapter.this.notifyItemRemoved(position);
                                HomeAdapter.this.notifyItemRangeChanged(position, arrayHome.size());
                                MyFirestore.actionToUser(map, FirebaseConstants.DATABASE_USER_ACTION_TYPE_CLICKNLOVE, new MyFirestore.MyCallbackEdit() {
                                    @Override
                                    public void callBack(String error) {
                                        if(error == null){
                                            appSingleton.reloadDiscussions();
                                        }
                                    }
                                });
                            }else if(resultBuy == -1){
                                //Alert

                                String videoBonus = "Gagnez " + AppSingleton.VIDEO_REWARD + " crédits en regardant une vidéos";
                                // The rewarded-video choice is offered only when a rewarded ad is
                                // already loaded. The click handler compares the label text, so
                                // the labels double as the choice identifiers.
                                CharSequence[] items ;
                                items = new CharSequence[]{"Rechargez vos crédits", "Passez en platinium", "Annuler"};
                                if(HomeFragment.this.appSingleton.myAdmobObject.mRewardedAd != null){
                                    items = new CharSequence[]{"Rechargez vos crédits", "Passez en platinium", videoBonus, "Annuler"};
                                }
                                AlertDialog.Builder builder = new AlertDialog.Builder(HomeFragment.this.getContext());

                                builder.setTitle("Click'N'Love épuisés");
                                final CharSequence[] finalItems = items;
                                builder.setItems(items, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int item) {
                                        if (finalItems[item].equals("Rechargez vos crédits")) {
                                            Intent intent = new Intent(getContext(), CreditsActivity.class);
                                            // Both the credits screen and the premium screen use
                                            // request code 90, which onActivityResult does not
                                            // handle.
                                            startActivityForResult(intent, 90);
                                        } else if (finalItems[item].equals("Passez en platinium")) {
                                            Intent intent = new Intent(getContext(), PremiumActivity.class);
                                            startActivityForResult(intent, 90);
                                        }
                                        else if (finalItems[item].equals(videoBonus)) {
                                            // Shows the loaded rewarded ad. Any credit reward is
                                            // handled by the ad object.
                                            HomeFragment.this.appSingleton.myAdmobObject.displayAd(getActivity(), true);

                                        } else if (finalItems[item].equals("Annuler")) {

                                            dialog.dismiss();
                                        }
                                    }
                                });
                               builder.show();
                            }
                        }else{

                            HomeFragment.this.reloadUsers();
                        }


                    }
                });

                // The blur layer is hidden on every bind, so a recycled view never keeps it.
                myHolder.rlBlur.setVisibility(View.INVISIBLE);

                if(videoRef != null) {
                    myHolder.rlVideo.setVisibility(View.VISIBLE);
                    String videoTumbnail = (String) userVideoMap.get(FirebaseConstants.DATABASE_VIDEO_TUBMNAIL);
                    // An 80dp square thumbnail with a 40dp corner radius, which makes it a circle.
                    int width = MyFunctions.convertDpToPixel(80, getContext());
                    int height = MyFunctions.convertDpToPixel(80, getContext());
                    MyFirebaseStorage.displayImageRadius(videoTumbnail, myHolder.imageVideo, width, height, MyFunctions.convertDpToPixel(40, getContext()));

                }else{
                    myHolder.rlVideo.setVisibility(View.GONE);

                }


                // Shows what this profile has already sent the user. Click'N'Love is checked after
                // the kiss, so it replaces the kiss message when both exist. The pronoun is "Elle"
                // only when the profile's sex equals the female value, and "Il" otherwise.
                String interaction = null;
                int interactionDrawable = 0;

                //RECU
                if(HomeFragment.this.appSingleton.allInteractionsRecus.get(user_id) != null) {
                    Map<String, Object> map2 = (Map<String, Object>) HomeFragment.this.appSingleton.allInteractionsRecus.get(user_id);
                    Map<String, Object> clicks = (Map<String, Object>) map2.get(FirebaseConstants.DATABASE_DISCUSSION_CLICK_N_LOVE);
                    Map<String, Object> kisses = (Map<String, Object>) map2.get(FirebaseConstants.DATABASE_DISCUSSION_LIKES);
                    String cat = "Il";
                    if(((String) map.get(FirebaseConstants.DATABASE_USER_SEX)).equals(FirebaseConstants.DATABASE_USER_SEX_FEMAL)){
                        cat = "Elle";
                    }
                    if((kisses != null) && kisses.get(user_id) != null){
                        interaction = cat + " t'a envoyé un kiss";
                        interactionDrawable = R.drawable.icon_kiss;
                    }
                    if((clicks != null) && clicks.get(user_id) != null){
                        interaction = cat + " t'a envoyé un Click&Love";
                        interactionDrawable = R.drawable.logo_100;
                    }

                }

                if(interaction != null){
                    myHolder.llInteraction.setVisibility(View.VISIBLE);
                    myHolder.tvInteraction.setText(interaction);
                    myHolder.imageInteraction.setImageResource(interactionDrawable);

                }else{
                    myHolder.llInteraction.setVisibility(View.GONE);
                }
                // Up to three hashtag lines built from the profile's "tags" string.
                String tags = getTagDisplay(map);
                myHolder.tvTags.setText(tags);

                // The video area is visible only when videoRef is non-null, so userVideoMap is set
                // whenever this listener can fire. It opens the profile with autoplay requested.
                myHolder.rlVideo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        currentPositionTouched = position;

                        Intent intent = new Intent(getContext(), ProfilActivity.class);
                        intent.putExtra(FirebaseConstants.DATABASE_USER_ID, user_id);
                        intent.putExtra(ProfilActivity.KEY_IS_FROM_HOME, true);
                        intent.putExtra("should_play", true);
                        intent.putExtra("video", new HashMap<>(userVideoMap));

                        startActivityForResult(intent, RESULT_PROFIL);
                    }
                });



            }
            else if(holder.getItemViewType() == TYPE_PLATINIUM) {

                // "Later" removes the card without a bounds check against the captured position.
                // The main button opens the premium screen with request code 60, which
                // onActivityResult ignores.
                HolderPlatinuim myHolder = (HolderPlatinuim) holder;
                myHolder.tvPlusTard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        arrayHome.remove(position);
                        adapter.notifyItemRemoved(position);
                        adapter.notifyItemRangeChanged(position, arrayHome.size());
                    }
                });
                myHolder.rlAux.setLayoutParams(new LinearLayout.LayoutParams(rlWidth, rlHeight));
                myHolder.button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        currentPositionTouched = position;
                        Intent intent = new Intent(getContext(), PremiumActivity.class);
                        startActivityForResult(intent, 60);
                    }
                });
            }
            else if(holder.getItemViewType() == TYPE_ADD_VIDEO) {

                // "Later" drops this card. The main button opens the video screen with request
                // code 693, which onActivityResult does not handle, so the deck stays as it is.
                HolderAjouterVideo myHolder = (HolderAjouterVideo) holder;
                myHolder.tvPlusTard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        arrayHome.remove(position);
                        adapter.notifyItemRemoved(position);
                        adapter.notifyItemRangeChanged(position, arrayHome.size());
                    }
                });
                myHolder.rlAux.setLayoutParams(new LinearLayout.LayoutParams(rlWidth, rlHeight));
                myHolder.button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        currentPositionTouched = position;
                        Intent intent = new Intent(getContext(), AddVideosActivity.class);
                        startActivityForResult(intent, 693);
                        return;

                    }
                });
            }
            else if(holder.getItemViewType() == TYPE_COMPLETE) {

                // The main button opens the info editor at the first unanswered category, with
                // request code 351, which onActivityResult does not handle.
                HolderPreference myHolder = (HolderPreference) holder;
                myHolder.tvPlusTard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        arrayHome.remove(position);
                        adapter.notifyItemRemoved(position);
                        adapter.notifyItemRangeChanged(position, arrayHome.size());
                    }
                });
                myHolder.rlAux.setLayoutParams(new LinearLayout.LayoutParams(rlWidth, rlHeight));
                myHolder.button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        currentPositionTouched = position;
                        String currentCat = getCatToEdit();
                        Intent intent = new Intent(getContext(), EditMesInfosActivity.class);
                        intent.putExtra("currentCat", currentCat);
                        startActivityForResult(intent, 351);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Counts promotional cards as well as profiles, since all live in arrayHome.
            return arrayHome.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The cast needs the Integer that reloadUsers2 wrote under TYPE_HOLDER for every
            // entry.
            Map<String, Object> map = arrayHome.get(position);
            return (int)map.get(TYPE_HOLDER);
        }

        /**
         * The three promotional holders share the layout ids button1, rl1 and buttonPlusTard, so
         * onBindViewHolder handles them the same way.
         */
        private class HolderPreference extends RecyclerView.ViewHolder   {
            Button button1;
            private RelativeLayout rlAux;
            CustomFontTextView tvPlusTard;

            private HolderPreference(@NonNull LinearLayout itemView) {
                super(itemView);
                button1 = (Button) itemView.findViewById(R.id.button1);
                rlAux = itemView.findViewById(R.id.rl1);
                tvPlusTard = itemView.findViewById(R.id.buttonPlusTard);

            }
        }

        private class HolderPlatinuim extends RecyclerView.ViewHolder   {

            Button button1;
            private RelativeLayout rlAux;
            CustomFontTextView tvPlusTard;

            private HolderPlatinuim(@NonNull LinearLayout itemView) {
                super(itemView);
                button1 = (Button) itemView.findViewById(R.id.button1);
                rlAux = itemView.findViewById(R.id.rl1);
                tvPlusTard = itemView.findViewById(R.id.buttonPlusTard);

            }
        }
        private class HolderAjouterVideo extends RecyclerView.ViewHolder   {

            Button button1;
            private RelativeLayout rlAux;
            CustomFontTextView tvPlusTard;

            private HolderAjouterVideo(@NonNull LinearLayout itemView) {
                super(itemView);
                button1 = (Button) itemView.findViewById(R.id.button1);
                rlAux = itemView.findViewById(R.id.rl1);
                tvPlusTard = itemView.findViewById(R.id.buttonPlusTard);
            }
        }


        /**
         * Views of a profile card: photo, name and age, the three action buttons, the video
         * thumbnail, the received-interaction banner and the tags.
         */
        private class MyHolder extends RecyclerView.ViewHolder   {

            private RelativeLayout rlAux;
            private ImageView imageView;
            private TextView textView;

            private ImageButton buttonClose;
            private ImageButton buttonClickLove;
            private ImageButton buttonFavoris;
            private RelativeLayout rlBlur;

            private RelativeLayout rlVideo;
            private ImageView imageVideo;
            LinearLayout llInteraction;
            ImageView imageInteraction;
            TextView tvInteraction;
            TextView tvTags;


            private MyHolder(@NonNull LinearLayout itemView) {
                super(itemView);
                this.rlAux = (RelativeLayout) itemView.findViewById(R.id.rl1);
                this.imageView = (ImageView) itemView.findViewById(R.id.image1);
                this.textView = (TextView) itemView.findViewById(R.id.tv1);
                this.buttonClose = (ImageButton) itemView.findViewById(R.id.button_close);
                this.buttonClickLove = (ImageButton) itemView.findViewById(R.id.button_click_love);
                this.buttonFavoris = (ImageButton) itemView.findViewById(R.id.button_favoris);
                this.rlBlur =  (RelativeLayout) itemView.findViewById(R.id.rlBlur);
                rlVideo = (RelativeLayout) itemView.findViewById(R.id.rlVideo);
                imageVideo = (ImageView) itemView.findViewById(R.id.imageVideo);
                llInteraction = itemView.findViewById(R.id.ll_interaction);
                imageInteraction = itemView.findViewById(R.id.image_intraction);
                tvInteraction = itemView.findViewById(R.id.tv_interaction);
                tvTags = itemView.findViewById(R.id.tv_tags);

            }

        }
    }

    /**
     * Shows the promotion overlay unless the user is already "populaire" or closed it less than
     * the time it sells (4 hours) ago.
     */
    public void displayPromotionIfNeed(){
        // No check can run until the user map is loaded.
        if (appSingleton == null || appSingleton.userMap == null) return;
        long now = ((new Date().getTime()) / 1000);
        Object timeEndPopulaire = appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_TIME_END_POPULAIRE);
        // The stored end time must be a Long for this cast. A time in the future means the user is
        // currently "populaire".
        if (timeEndPopulaire != null && (long) timeEndPopulaire > now) return;
        // Four hours is 14,400 seconds. If the overlay was closed at 10,000 and it is now 20,000,
        // the gap of 10,000 is too short and nothing is shown. lastTimeDisplay changes only in
        // closePromotionView, so while the overlay is open, displayPromotion's null check is what
        // stops a second one.
        if (now - lastTimeDisplay < 4 * 60 * 60) return;
        displayPromotion();
    }
    /**
     * Splits the "tags" string on '#' and, when that gives at least two pieces, prints the first
     * three as lowercase lines prefixed with '#', with spaces turned into underscores. For "#Music
     * #Travel Fun#Food" the pieces are "", "Music ", "Travel Fun", "Food", and the result is "#",
     * "#music_" and "#travel_fun", each followed by a newline. A string without '#' gives an empty
     * result.
     */
    private String getTagDisplay(Map<String, Object> map_user){

        String tagsDisplay = "";

        String tags = (String) map_user.get("tags");
        if(tags != null){
            String[] tagsArray = tags.split("#");
            if(tagsArray.length > 1){
                for (int i = 0; i < tagsArray.length; i++){
                    if(i < 3) {
                        String tag = "#" + tagsArray[i].replace(" ", "_").toLowerCase();
                        tagsDisplay = tagsDisplay + tag + "\n";
                    }

                }


            }
        }
        return tagsDisplay;
    }
}
