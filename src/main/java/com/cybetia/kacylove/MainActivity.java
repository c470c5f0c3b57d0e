package com.cybetia.kacylove;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.navigation.ui.AppBarConfiguration;

import com.codemybrainsout.ratingdialog.RatingDialog;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.Timestamp;
import com.cybetia.kacylove.tools.AppSingleton;
import com.cybetia.kacylove.tools.Divers.DeepLinkObject;
import com.cybetia.kacylove.tools.Divers.MyFunctions;
import com.cybetia.kacylove.tools.Firebase.FirebaseConstants;
import com.cybetia.kacylove.tools.Firebase.MyFirebaseLogin;
import com.cybetia.kacylove.tools.Firebase.MyFirebaseStorage;
import com.cybetia.kacylove.tools.Firebase.MyFirestore;
import com.cybetia.kacylove.tools.MyAdmobObject;
import com.cybetia.kacylove.ui.GeneralUI.ForcePhotoProfilActivity;
import com.cybetia.kacylove.ui.GeneralUI.ForcePhotoVerficationActivity;
import com.cybetia.kacylove.ui.GeneralUI.MatchActivity;
import com.cybetia.kacylove.ui.GeneralUI.ProposeVideoActivity;
import com.cybetia.kacylove.ui.GeneralUI.videos.CameraViewActivity;
import com.cybetia.kacylove.ui.GeneralUI.videos.MyExoPlayerVideorActivity;
import com.cybetia.kacylove.ui.Login.LoginActivity;
import com.cybetia.kacylove.ui.Tabbar.Home.HomeFragment;
import com.cybetia.kacylove.ui.Tabbar.MonCompte.AccountFragment;
import com.cybetia.kacylove.ui.Tabbar.messages.ChatActivity;
import com.cybetia.kacylove.ui.Tabbar.messages.MessagesFragment;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.File;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends AppCompatActivity {
    private static int PERMISSION_REQUEST_LOCATION = 550;
    BottomNavigationView navView;
    AppSingleton appSingleton;
    private LocationListener locationListener;
    private LocationManager locationManager;
    boolean isVisible = true;

    ArrayList<String> usersMatch= new ArrayList<>();
    Map<String,String> mapMatchs = new HashMap<>();

    final Fragment homeFragment = HomeFragment.newInstance();
    final Fragment messagesFragment = MessagesFragment.newInstance();
    final AccountFragment accountFragment = AccountFragment.newInstance();
    Fragment active = homeFragment;
    final FragmentManager fm = getSupportFragmentManager();

    private boolean isDisplayAutorisationToast=false;
    private String currentVideoId;
    private String currentQuestion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        navView = findViewById(R.id.nav_view);
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_home, R.id.navigation_dashboard, R.id.navigation_notifications)
                .build();

        MobileAds.initialize(this);
        appSingleton=AppSingleton.getInstance(this);
        appSingleton.myAdmobObject = new MyAdmobObject();
        appSingleton.myAdmobObject.loadAddIfNeed(this);

        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        // Each fragment is added once and from then on only shown or hidden, so it keeps its state
        // across tab switches. Home is added last and is the only one left visible, matching the
        // initial value of active.
        fm.beginTransaction().add(R.id.nav_host_fragment, accountFragment, "3").hide(accountFragment).commit();
        fm.beginTransaction().add(R.id.nav_host_fragment, messagesFragment, "2").hide(messagesFragment).commit();
        fm.beginTransaction().add(R.id.nav_host_fragment,homeFragment, "1").commit();

        // The first child of the BottomNavigationView is taken as its menu view, with one child
        // per menu item, each holding an R.id.icon view.
        BottomNavigationMenuView bnmv = (BottomNavigationMenuView) navView.getChildAt(0);
        for (int i = 0; i < bnmv.getChildCount(); i++) {
            View item = bnmv.getChildAt(i).findViewById(R.id.icon);
            // change the height and width here
            ViewGroup.LayoutParams layoutParams = item.getLayoutParams();
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            if(i==0){
                // The first tab icon is enlarged to 36dp and the others are 24dp. At density 3.0
                // that is 108 and 72 pixels; the int cast truncates fractions.
                layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, displayMetrics);
                layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, displayMetrics);
            }else{
                layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, displayMetrics);
                layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, displayMetrics);
            }
            item.setLayoutParams(layoutParams);
        }

        // The layout and fragments are set up before this check. The return keeps the rest of
        // onCreate, which needs a signed-in user id, from running.
        if (MyFirebaseLogin.getUserId() == null) {
            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        // A discussion is queued as a match unless its flag "<display match key>_<userId>" is true
        // for this user; a missing flag means show it. The other participant is users[0], or
        // users[1] when users[0] is the current user, so exactly two entries are expected.
        // usersMatch is only appended to here.
        appSingleton.callBackDiscussionsTab=new AppSingleton.MyCallBackDiscussions() {
            @Override
            public void call() {
                if(appSingleton.allDiscussions != null) {
                    for (int i = 0; i < appSingleton.allDiscussions.size(); i++) {
                        Map map = appSingleton.allDiscussions.get(i);
                        boolean displayMatch = true;
                        if(map.get(FirebaseConstants.DATABASE_DISCUSSION_DISPLAY_MATCH + "_" + MyFirebaseLogin.getUserId()) !=null) {
                            displayMatch=!(Boolean) map.get(FirebaseConstants.DATABASE_DISCUSSION_DISPLAY_MATCH + "_" + MyFirebaseLogin.getUserId());
                        }
                        if (displayMatch){
                            ArrayList users = (ArrayList) map.get(FirebaseConstants.DATABASE_DISCUSSION_USERS);
                            String secondUser = (String) users.get(0);
                            if(secondUser.equals(MyFirebaseLogin.getUserId())){
                                secondUser = (String) users.get(1);
                            }
                            usersMatch.add(secondUser);
                        }

                    }
                    displayMatch();
                    reloadBadges();
                }
            }
        };


        // The result of the last-connection update is ignored.
        MyFirestore.updateLastConnexion(new MyFirestore.MyCallbackEdit() {
            @Override
            public void callBack(String error) {
            }
        });

        String intentMesssage=getIntent().getStringExtra(FirebaseConstants.DATABASE_NOTIFICATIONS_TYPE);

        // Marks that the app has already gone past its first launch.
        MyFunctions.setObjectSharedPreferences(this,"IS_FIRST",false);


        // Form feedback from the rating dialog is discarded; show() is called on every onCreate
        // that gets this far.
        final RatingDialog ratingDialog = new RatingDialog.Builder(this)
                .threshold(3).session(7)
                .onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {
                    @Override
                    public void onFormSubmitted(String feedback) {

                    }
                }).build();

        ratingDialog.show();


        // initAux reads userMap, so the user is loaded first when not cached. On a load error
        // initAux is skipped for this onCreate.
        if(appSingleton.userMap==null){
            appSingleton.loadCurrentUser(this, new AppSingleton.LoadCallback2() {
                @Override
                public void callBack(String error) {
                    if(error==null){
                        initAux();
                    }
                }
            });
        }else{
            initAux();
        }

    }

    /**
     * Only one gate screen is opened, in priority order. A user hidden by an admin must add a
     * profile photo. Otherwise a user without a verification image must add one. Otherwise a user
     * without a presentation video is offered to record one. MainActivity stays underneath in
     * every case.
     */
    private void initAux(){
        DeepLinkObject.generatedIfNeed(this);
        handleParrainages();
        boolean isHidden=false;
        if(appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_ADMIN_HIDDEN)!=null){
            isHidden = (Boolean) appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_ADMIN_HIDDEN);
        }
        boolean hasPhotoVerification=false;
        if(appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_IMAGE_VERIFICATION_REF)!=null){
            hasPhotoVerification=true;
        }
        if(isHidden==true){
            Intent intent = new Intent(MainActivity.this, ForcePhotoProfilActivity.class);
            startActivity(intent);
        }else if(hasPhotoVerification==false){
            Intent intent = new Intent(MainActivity.this, ForcePhotoVerficationActivity.class);
            startActivity(intent);
        } else{
            Map presentationMap=null;
            Map map=null;
            // A videos entry that is not a Map fails the cast silently and is treated as having no
            // videos, which leads to the propose-video screen.
            try{
                map =(Map)appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_PATH_VIDEOS);
            }catch (Exception e){

            }
            if(map!=null) {
                presentationMap= (Map) map.get(FirebaseConstants.DATABASE_VIDEO_PRESENTATION);
            }
            if(presentationMap==null){
                Intent intent = new Intent(MainActivity.this, ProposeVideoActivity.class);

                startActivity(intent);
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        requestLocation1();
    }


    @Override
    protected void onStop() {
        super.onStop();
        stopLocation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
        // The singleton is fetched again on every resume. When the user is not cached, it is
        // loaded first and reloadData runs only on success.
        appSingleton=AppSingleton.getInstance(getApplicationContext());
        if(appSingleton.userMap !=null) {
            reloadData();
        }
        else{
            appSingleton.loadCurrentUser(getApplicationContext(), new AppSingleton.LoadCallback2() {
                @Override
                public void callBack(String error) {
                    if(error==null){
                        reloadData();
                    }
                }
            });
        }
    }

    /**
     * displayMatch and reloadBadges work on whatever discussions and click-and-loves appSingleton
     * currently holds.
     */
    private void reloadData(){
        appSingleton.reloadDiscussions();
        displayMatch();
        reloadBadges();
    }

    private void stopLocation() {
        locationManager.removeUpdates(locationListener);
    }

    /**
     * The manager and listener are created once and reused on every onStart. That way stopLocation
     * removes the same listener that was registered.
     */
    public void requestLocation1() {
        if (locationManager == null)
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (locationListener == null) {
            locationListener = new MainActivity.MyLocationListener();
        }
        requestLocation2();
    }

    public void requestLocation2() {
        // Only fine location is checked and requested, while the rationale check also accepts
        // coarse. The settings toast appears at most once per activity instance.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                if (!isDisplayAutorisationToast) {
                    isDisplayAutorisationToast = true;
                    Toast.makeText(this, "Veuillez autoriser l’accès à la géolocalisation dans les réglages du téléphone", Toast.LENGTH_LONG).show();
                }
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_LOCATION);
                // PERMISSION_REQUEST_LOCATION is an
                // app-defined int constant. The callback method gets the
                // result of the request.
            }
            return;
        }

        // Request location updates
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 0, locationListener);
        // GPS and network both feed the same listener, with a 100 ms minimum interval and a 0 m
        // minimum distance. Updates requested here arrive on this thread's looper, and each fix
        // may trigger a blocking geocoder lookup.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 100, 0, locationListener);

    }


    private class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(final Location loc) {
            // When the user is not loaded yet, the fix is kept until loading finishes so the
            // stored city can be compared. On a load error the fix is dropped.
            if(appSingleton.userMap==null){
                appSingleton.loadCurrentUser(MainActivity.this, new AppSingleton.LoadCallback2() {
                    @Override
                    public void callBack(String error) {
                        if(error==null){
                            updateLocationIfNeed(loc.getLatitude(),loc.getLongitude());
                        }
                    }
                });
            }else{
                updateLocationIfNeed(loc.getLatitude(), loc.getLongitude());
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    }

    /**
     * Firestore is written only when the geocoded locality differs from the stored city, so moving
     * within one city never updates the saved coordinates. If the city or country is null, or
     * there are no addresses, nothing is written. An IOException is only logged.
     */
    private void updateLocationIfNeed(double latitude,double longitude){
        Geocoder geocoder = new Geocoder(MainActivity.this, Locale.ENGLISH);
        List<Address> addresses = null;
        String currentCity= (String) appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_CITY);
        try {
            addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if(addresses==null||addresses.isEmpty()){
                return;
            }
            String country = addresses.get(0).getCountryName();
            String city = addresses.get(0).getLocality();
            if(city!=null&&country!=null){
                // NFD splits accented letters into base plus mark, and the regex drops the
                // non-ASCII marks, so "Côte" becomes "Cote". Only the country is stripped; the
                // city keeps its accents.
                country = Normalizer.normalize(country, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");

                if(!city.equals(currentCity)){

                    // Update firebase DATABASE
                    Map newMap = new HashMap();
                    newMap.put(FirebaseConstants.DATABASE_USER_COUNTRY,country);
                    if(AppSingleton.IS_DEBUG){
                        newMap.put(FirebaseConstants.DATABASE_USER_COUNTRY,AppSingleton.COUNTRY_DEBUG);
                    }
                    newMap.put(FirebaseConstants.DATABASE_USER_CITY,city);
                    // The city code joins the accent-stripped country and the city, e.g.
                    // "France_Paris". In debug the country field is overridden, but this code
                    // still uses the geocoded country.
                    newMap.put(FirebaseConstants.DATABASE_USER_CODE_CITY,country+"_"+city);
                    newMap.put(FirebaseConstants.DATABASE_USER_LOCATION_LONGITUDE, longitude);
                    newMap.put(FirebaseConstants.DATABASE_USER_LOCATION_LATITUDE, latitude);
                    MyFirestore.updateUserData(this, newMap, new MyFirestore.MyCallbackEdit() {
                        @Override
                        public void callBack(String error) {
                        }
                    });
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }



    private void handleParrainages(){
        MyFirestore.handleUserParrainage(getApplicationContext());

    }


    /**
     * Each branch hides whichever fragment is active, shows the target, records it as active, then
     * asks it to refresh. Returning false leaves the selection unchanged for unknown items.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            int itemId = item.getItemId();
            if (itemId == R.id.navigation_home) {
                fm.beginTransaction().hide(active).show(homeFragment).commit();
                active= homeFragment;
                HomeFragment hf = (HomeFragment) homeFragment;
                hf.myResume();
                return true;
            }
            if (itemId == R.id.navigation_dashboard) {
                fm.beginTransaction().hide(active).show(messagesFragment).commit();
                active = messagesFragment;
                MessagesFragment mf = (MessagesFragment )messagesFragment;
                mf.reloadLocal();
                return true;
            }
            if (itemId == R.id.navigation_notifications) {
                fm.beginTransaction().hide(active).show(accountFragment).commit();
                active = accountFragment;
                accountFragment.reloadDisplay();
                return true;
            }
            return false;
        }
    };

    /**
     * The badge count adds two things. First, each discussion whose timestamp in seconds is later
     * than the stored "last_time_<discussion id>" value, which defaults to 0. Second, each
     * click-and-love whose other user has no entry in userActions. For example, a stored 1700 and
     * a discussion at 1750 adds one. A missing or non-Timestamp value counts as 0 and is never
     * counted.
     */
    private void reloadBadges(){
        int numberBadges=0;
        //count pushs:
        for (int i = 0; i < appSingleton.allDiscussions.size(); i++) {            Map currentDiscussionMap = appSingleton.allDiscussions.get(i);            long markedTime = MyFunctions.getValue(this,"last_time_"+(String)currentDiscussionMap.get(FirebaseConstants.DATABASE_DISCUSSION_ID),0l);            long discTime=0;            try{                Timestamp timestamp= (com.google.firebase.Timestamp)currentDiscussionMap.get(FirebaseConstants.DATABASE_TIMESTAMP);                discTime=timestamp.getSeconds();            }catch(Exception e){            }            if(discTime>markedTime){                numberBadges=numberBadges+1;            }       }

        // The other participant is chosen as in the discussions callback; a failed userActions
        // lookup adds nothing.
        for (int i = 0; i < appSingleton.allClickAndLoves.size(); i++) {
            ArrayList users = (ArrayList) appSingleton.allClickAndLoves.get(i).get(FirebaseConstants.DATABASE_DISCUSSION_USERS);
            String secondUser = (String) users.get(0);
            if(secondUser.equals(MyFirebaseLogin.getUserId())){
                secondUser = (String) users.get(1);
            }
            try {
                if(appSingleton.userActions.get(secondUser)==null){
                    numberBadges=numberBadges+1;
                }
            }catch(Exception e){
            }
        }
        // The badge always goes on the second menu item and is hidden when the count is 0.
        // Failures are only logged.
        try {
            if(numberBadges>0){
                int id=navView.getMenu().getItem(1).getItemId();
                BadgeDrawable badgeDrawable = navView.getOrCreateBadge(id);
                badgeDrawable.setBadgeTextColor(Color.WHITE);
                badgeDrawable.setVisible(true);
                badgeDrawable.setNumber(numberBadges);

            }else{
                int id=navView.getMenu().getItem(1).getItemId();
                navView.getOrCreateBadge(id).setVisible(false);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Both camera and microphone must be granted. Without them, a settings toast is shown for
     * whichever permission has a rationale, camera first; otherwise both are requested with code
     * 23.
     */
    private void dispatchMyVideoRecord(){
        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED){

            Intent camera=new Intent(this, CameraViewActivity.class);

            camera.putExtra(FirebaseConstants.DATABASE_VIDEO_ID,FirebaseConstants.DATABASE_VIDEO_PRESENTATION);
            camera.putExtra(FirebaseConstants.DATABASE_VIDEO_QUESTION,"Présente toi en 20 secondes");

            startActivityForResult(camera, CameraViewActivity.REQUEST_MY_VIDEO_CAPTURE);
        }else{
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {
                Toast.makeText(this,"Veuillez autoriser l’accès à l\'appareil photo dans les réglages du téléphone",Toast.LENGTH_LONG).show();
            }else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.RECORD_AUDIO)) {
                Toast.makeText(this,"Veuillez autoriser l’accès au micro dans les réglages du téléphone",Toast.LENGTH_LONG).show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO},
                        23);
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 23 is the request code passed by dispatchMyVideoRecord for camera plus microphone.
        if (requestCode == 23) {
            boolean allGranted=true;
            for(int i=0;i<grantResults.length;i++){
                if(grantResults[i]!=PackageManager.PERMISSION_GRANTED){
                    allGranted=false;
                    break;
                }
            }
            if(allGranted==true){
                dispatchMyVideoRecord();
            }
        }else if (requestCode == PERMISSION_REQUEST_LOCATION) {
            boolean allGranted=true;
            for(int i=0;i<grantResults.length;i++){
                if(grantResults[i]!=PackageManager.PERMISSION_GRANTED){
                    allGranted=false;
                    break;
                }
            }
            if(allGranted==true){
                requestLocation2();
            }else{
                if (!isDisplayAutorisationToast) {
                    isDisplayAutorisationToast = true;
                    Toast.makeText(this, "Veuillez autoriser l’accès à la géolocalisation dans les réglages du téléphone", Toast.LENGTH_LONG).show();
                }
            }
        }

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // With RESULT_OK the camera screen is expected to return the video path, id and question
        // in data.
        if (requestCode == CameraViewActivity.REQUEST_MY_VIDEO_CAPTURE) {
            if (resultCode == RESULT_OK) {
                String fileVideo = data.getStringExtra(MyExoPlayerVideorActivity.VIDEO_PATH);
                currentVideoId = data.getStringExtra(FirebaseConstants.DATABASE_VIDEO_ID);
                currentQuestion = data.getStringExtra(FirebaseConstants.DATABASE_VIDEO_QUESTION);
                uploadVideo(fileVideo);
            }
        }else if(requestCode== MatchActivity.REQUEST_CODE_CHAT){
            if (resultCode == RESULT_OK) {
                String userId = data.getExtras().getString(FirebaseConstants.DATABASE_USER_ID);
                Intent intent=new Intent(MainActivity.this, ChatActivity.class);
                intent.putExtra(FirebaseConstants.DATABASE_USER_ID,userId);
                startActivity(intent);
            }
        }

    }


    /**
     * This shows at most one match per call, and only while the activity is visible. mapMatchs
     * remembers users already shown by this instance, so a user queued again is not shown twice:
     * such a head of the queue is dropped and the next one is looked at. The head is also removed
     * when its screen is launched.
     */
    private void displayMatch(){
        if(isVisible&&(usersMatch.size()>0)){
            String user = usersMatch.get(0);
            if(mapMatchs.get(user)==null){
                mapMatchs.put(user,user);
                Intent intent=new Intent(MainActivity.this, MatchActivity.class);
                intent.putExtra(FirebaseConstants.DATABASE_USER_ID,user);
                startActivityForResult(intent, MatchActivity.REQUEST_CODE_CHAT);
                usersMatch.remove(0);
            }else{
                usersMatch.remove(0);
                displayMatch();
            }
        }
    }


    /**
     * Uploads run strictly in sequence: thumbnail, then video, then the Firestore video map. Each
     * step starts only after the previous one succeeds, and the HUD is dismissed on every success
     * and error path. The cached userMap is updated only after the Firestore write succeeds.
     */
    private void uploadVideo(String fileVideo){
        String uuid = MyFunctions.getUniqueId();
        final String videoId=FirebaseConstants.DATABASE_VIDEO_PRESENTATION;
        final String question="Présente toi en 20 secondes";
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(this, Uri.fromFile(new File(fileVideo)));
        // The thumbnail is a frame taken from the recorded file, compressed before upload.
        Bitmap bmp = mediaMetadataRetriever.getFrameAtTime();
        try {
            mediaMetadataRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        bmp=MyFunctions.getBitmabCompressed(bmp);
        // The video path is fixed by videoId, so a new presentation video replaces the same
        // storage object. The thumbnail name uses a fresh unique id, so every upload writes a new
        // image file.
        final String videoRef= FirebaseConstants.DATABASE_PATH_USERS+"/"+MyFirebaseLogin.getUserId()+"/videos/"+videoId+".mp4";
        final String videoTumbnailRef=FirebaseConstants.DATABASE_PATH_USERS+"/"+MyFirebaseLogin.getUserId()+"/videos/"+uuid+".jpg";

        final Map videoMap = new HashMap();
        videoMap.put(FirebaseConstants.DATABASE_VIDEO_QUESTION,question);
        videoMap.put(FirebaseConstants.DATABASE_VIDEO_ID,videoId);
        videoMap.put(FirebaseConstants.DATABASE_VIDEO_REF,videoRef);
        videoMap.put(FirebaseConstants.DATABASE_VIDEO_TUBMNAIL,videoTumbnailRef);

        final KProgressHUD progressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

        //Upload tumbnail
        MyFirebaseStorage.uploadImage(bmp, videoTumbnailRef, new MyFirebaseStorage.MyCallback() {
            @Override
            public void callBack(String error) {
                if(error==null){
                    MyFirebaseStorage.uploadVideo(MainActivity.this, fileVideo, videoRef, new MyFirebaseStorage.MyCallback() {
                        @Override
                        public void callBack(String error) {
                            if(error==null){
                                MyFirestore.uploadVideoMap(videoMap, new MyFirestore.MyCallbackEdit() {
                                    @Override
                                    public void callBack(String error) {
                                        if (error == null) {
                                            progressHUD.dismiss();
                                            Map map = (Map) appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_PATH_VIDEOS);
                                            if(map==null){
                                                map = new HashMap();
                                            }
                                            map.put(videoId,videoMap);
                                            appSingleton.userMap.put(FirebaseConstants.DATABASE_USER_PATH_VIDEOS,map);
                                            Toast.makeText(MainActivity.this, "Vidéo enregistré avec succés, rendez sur espace profil pour la modifier", Toast.LENGTH_LONG).show();
                                        } else {
                                            progressHUD.dismiss();
                                            Toast.makeText(MainActivity.this, error, Toast.LENGTH_LONG).show();

                                        }
                                    }
                                });

                            }else{
                                progressHUD.dismiss();
                                Toast.makeText(MainActivity.this, error, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }else{
                    progressHUD.dismiss();
                    Toast.makeText(MainActivity.this, error, Toast.LENGTH_LONG).show();
                }
            }
        });

    }

}
