/*
 * Shows the signed-in user's profile from appSingleton.userMap and lets them edit it. Buttons
 * either write straight to Firestore through MyFirestore.updateUserData or launch an editor,
 * camera, picker or place search with startActivityForResult, and onActivityResult sorts each
 * result by its request code. Photos pass from a capture or picker result into the bitmap field,
 * through addImage to Storage and Firestore, and into the llImages row via displayImage. Location
 * comes either from a Places autocomplete result or from MyLocationListener and displayLocation,
 * and recorded videos go through uploadVideo. initAux runs only once userMap is loaded, because
 * every display step reads it.
 */
package com.cybetia.kacylove.ui.Tabbar.MonCompte.EditProfil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.firebase.firestore.FieldValue;
import com.cybetia.kacylove.R;
import com.cybetia.kacylove.tools.AppSingleton;
import com.cybetia.kacylove.tools.Divers.MyFunctions;
import com.cybetia.kacylove.tools.Firebase.FirebaseConstants;
import com.cybetia.kacylove.tools.Firebase.MyFirebaseLogin;
import com.cybetia.kacylove.tools.Firebase.MyFirebaseStorage;
import com.cybetia.kacylove.tools.Firebase.MyFirestore;
import com.cybetia.kacylove.ui.GeneralUI.GeneralActiviity1;
import com.cybetia.kacylove.ui.GeneralUI.Profil.ObjectCentresInterets;
import com.cybetia.kacylove.ui.GeneralUI.videos.CameraViewActivity;
import com.cybetia.kacylove.ui.GeneralUI.videos.MyExoPlayerVideorActivity;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Every screen this activity launches reports back through onActivityResult. The literal codes 65,
 * 38, 92, 78 and 351 and the constants below tell those results apart, so a new launch needs a
 * code that no branch already handles.
 */
public class EditProfilActivity extends GeneralActiviity1 {
    /**
     * REQUEST_IMAGE_CAPTURE and REQUEST_EXISTING_IMAGE add a gallery photo. The _PROFIL pair sends
     * the same decoded bitmap to addImage(true), which replaces the profile photo instead.
     * REQUEST_STORAGE_PERMISSION and REQUEST_TAKE_PHOTO_PERMISSION are only passed to
     * requestPermissions.
     */
    static final int REQUEST_IMAGE_CAPTURE = 4;
    static final int REQUEST_STORAGE_PERMISSION = 7;
    static final int REQUEST_EXISTING_IMAGE = 5;
    static final int REQUEST_IMAGE_CAPTURE_PROFIL = 45;
    static final int REQUEST_EXISTING_IMAGE_PROFIL = 55;
    static final int REQUEST_TAKE_PHOTO_PERMISSION = 59;

    TextView tvName;
    TextView tvSex;
    Switch switchHomme;
    Switch switchFemme;
    LinearLayout llImages;
    /**
     * Both are created by requestLocation. MyLocationListener calls removeUpdates on
     * locationManager with itself, so the manager is set before any update can arrive.
     */
    LocationManager locationManager;
    LocationListener locationListener;
    TextView tvDate;
    TextView tvLocalisation;
    TextView tvApropo;
    TextView tvInterets;

    Button buttonAddPhoto;

    Button buttonEditLieu;
    Button buttonEditApropo;
    Button buttonEditInterets;

    /**
     * Created in loadImagesUser's callback and stays null until that callback runs. It is filled
     * from the downloaded profile image, and again by addImage once a new profile photo has been
     * saved.
     */
    private ImageView imageViewProfil;
    /**
     * Pixel size of 100dp, set in loadImagesUser's callback. displayImage and the rounded profile
     * drawables read it, and it is 0 until that callback has run.
     */
    private int sizeImage;

    /**
     * Latest captured or picked photo, decoded in onActivityResult. addImage's upload callbacks
     * read this field rather than a local copy, so they see whatever was decoded last at the
     * moment they run.
     */
    private Bitmap bitmap;
    AppSingleton appSingleton;

    /**
     * True while GPS and network updates are registered. requestLocation returns early while it is
     * set, so a second tap cannot register the listener again. Only onLocationChanged clears it.
     */
    private boolean isLocating = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profil);


        // These views are bound once here. The six mes-infos labels and buttons are not bound
        // here; displayUser looks them up each time it runs.
        llImages = findViewById(R.id.llImages);
        tvName = findViewById(R.id.tvName);
        tvSex = findViewById(R.id.tvSex);
        switchHomme = findViewById(R.id.switchHome);
        switchFemme = findViewById(R.id.switchFemme);
        tvDate = findViewById(R.id.tvDate);
        tvLocalisation = findViewById(R.id.tvLieu);
        tvApropo = findViewById(R.id.tvApropo);
        tvInterets = findViewById(R.id.tvInterets);
        buttonEditLieu = findViewById(R.id.buttonEditLieu);
        buttonEditApropo = findViewById(R.id.buttonEditApropo);
        buttonEditInterets = findViewById(R.id.buttonEditInterets);
        buttonAddPhoto = findViewById(R.id.buttonAddPhoto);

        // Shared holder of userMap and of the shouldReloadHome flag, which the two search switches
        // and both location paths set to true after a change.
        appSingleton = AppSingleton.getInstance(this);


        // Initialize the SDK
        Places.initialize(getApplicationContext(), "YOUR_PLACES_API_KEY");
        // The Places SDK is initialised on the line above and a client is created here. Both
        // happen before the place button can build an Autocomplete intent on the admin path.
        Places.createClient(this);



        //=============================== DATE DE NAISSANCE
        Button buttonEditDate = findViewById(R.id.buttonEditDateNaissance);
        // Result 65 re-renders every field from appSingleton.userMap whatever the result code. A
        // new birth date therefore shows only if the date screen has already put it into that map.
        buttonEditDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EditProfilActivity.this, EditDateNaissanceActivity.class);
                startActivityForResult(intent, 65);
            }
        });

        //=============================== EDIT LIEU
        buttonEditLieu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When AppSingleton.IS_ADMIN is set, any place can be searched and chosen, and the
                // result is handled as request 78. Everyone else gets the device's own position
                // through requestLocation.
                if (AppSingleton.IS_ADMIN){
                    // LAT_LNG must stay in this list because the handler for request 78 reads
                    // place.getLatLng() and geocodes those coordinates.
                    List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG, Place.Field.ADDRESS_COMPONENTS, Place.Field.ADDRESS);

                    Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields).build(EditProfilActivity.this);
                    startActivityForResult(intent, 78);
                }else{
                    requestLocation();
                }


            }
        });

        //=============================== SEARCH HOMME
        switchHomme.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes only this one flag to Firestore, and any write error is ignored.
                // appSingleton.userMap is not updated here. setChecked in displayUser also fires
                // this listener when the stored value differs from the switch's current state, and
                // that writes the same value back.
                Map<String, Object> map = new HashMap<String, Object>();
                map.put(FirebaseConstants.DATABASE_USER_SEARCH_MAL, isChecked);
                MyFirestore.updateUserData(getApplicationContext(), map, new MyFirestore.MyCallbackEdit() {
                    @Override
                    public void callBack(String error) {
                    }
                });
                // Set as soon as the write has been started; it does not wait for the callback, so
                // it is set even if the write later fails.
                appSingleton.shouldReloadHome = true;
            }
        });

        //=============================== SEACH FEMME
        switchFemme.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same pattern as the men switch, but for DATABASE_USER_SEARCH_FEMAL. Both
                // switches can be on at once, because neither handler touches the other.
                Map<String, Object> map = new HashMap<String, Object>();
                map.put(FirebaseConstants.DATABASE_USER_SEARCH_FEMAL, isChecked);
                MyFirestore.updateUserData(getApplicationContext(), map, new MyFirestore.MyCallbackEdit() {
                    @Override
                    public void callBack(String error) {
                    }
                });
                appSingleton.shouldReloadHome = true;

            }
        });


        //=============================== APROPOS
        buttonEditApropo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EditProfilActivity.this, EditDescriptionActivity.class);
                // The current label text prefills the editor. Result 92 reads the new text back
                // from the extras under the same key.
                intent.putExtra(FirebaseConstants.DATABASE_USER_A_PROPO, tvApropo.getText().toString());
                startActivityForResult(intent, 92);
            }
        });

        //=============================== MES INTERETS
        buttonEditInterets.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EditProfilActivity.this, EditInteretsActivity.class);
                // Result 38 rebuilds the interests label from userMap whatever the result code.
                startActivityForResult(intent, 38);
            }
        });

        //=============================== MES PHOTOS
        buttonAddPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chosen entry is found by comparing label text, so renaming an entry means
                // renaming it in the comparisons too. Passing false sends the result to a gallery
                // photo rather than to the profile photo.
                final CharSequence[] items = {"Appareil photo", "Bibliothèque photo", "Annuler"};
                AlertDialog.Builder builder = new AlertDialog.Builder(EditProfilActivity.this);
                builder.setTitle("Ajouter une photo");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (items[item].equals("Appareil photo")) {
                            dispatchTakePictureIntent(false);
                        } else if (items[item].equals("Bibliothèque photo")) {
                            dispatchExistingPictureIntent(false);
                        } else if (items[item].equals("Annuler")) {
                            dialog.dismiss();
                        }
                    }
                });
                builder.show();
            }
        });


        //=============================== VOIR VIDEOS
        TextView tvVoirVideos = findViewById(R.id.tvVoirVideos);
        tvVoirVideos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EditProfilActivity.this, AddVideosActivity.class);
                startActivityForResult(intent, 693);
            }
        });


        // When the singleton has no user yet, a non-cancellable HUD blocks the screen while
        // loadCurrentUser runs. initAux follows only on success, so after an error the HUD closes
        // and the fields stay empty.
        if (appSingleton.userMap == null) {

            KProgressHUD hud = KProgressHUD.create(EditProfilActivity.this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false).setAnimationSpeed(2).setDimAmount(0.5f).show();

            appSingleton.loadCurrentUser(this, new AppSingleton.LoadCallback2() {
                @Override
                public void callBack(String error) {
                    hud.dismiss();
                    if (error == null) {
                        initAux();
                    }
                }
            });
        } else {
            initAux();
        }


    }

    /**
     * displayUser reads userMap without a null check, so this runs only once the map is non-null.
     * loadImagesUser adds the profile tile to llImages first, and displayImage relies on that tile
     * before it inserts gallery tiles.
     */
    private void initAux() {
        displayUser(appSingleton.userMap);
        loadImagesUser();
        displayVideos();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Codes 65, video capture and 38 form a single else-if chain. The blocks below are
        // separate ifs, each testing its own code, so only one of them matches any given result.
        if (requestCode == 65) {
            displayUser(appSingleton.userMap);
        }else if (requestCode == CameraViewActivity.REQUEST_MY_VIDEO_CAPTURE) {
            // currentVideoId is taken from the result before uploadVideo runs, because uploadVideo
            // names the stored video file after it.
            if (resultCode == RESULT_OK) {
                String videoPath = data.getStringExtra(MyExoPlayerVideorActivity.VIDEO_PATH);
                currentVideoId = data.getStringExtra(FirebaseConstants.DATABASE_VIDEO_ID);
                uploadVideo(videoPath);
            }
        }else if (requestCode == 38) {
            // Any exception, such as an absent or mistyped interests entry, is caught and leaves
            // the label unchanged.
            try {
                Map interets = (Map) appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_CENTRES_INTERETS);
                ObjectCentresInterets objectCentresInterets = new ObjectCentresInterets();
                String insteretsString = objectCentresInterets.getInteretsString(this, interets);
                tvInterets.setText(insteretsString);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //=========================================      CAPTURE IMAGE
        if (requestCode == REQUEST_IMAGE_CAPTURE || requestCode == REQUEST_IMAGE_CAPTURE_PROFIL) {
            if (resultCode == RESULT_OK) {
                bitmap = getPicTakePicture(700);
                if (requestCode == REQUEST_IMAGE_CAPTURE) {
                    addImage(false);
                } else {
                    addImage(true);
                }
            }
        }

        //=========================================      SELCTION IMAGE
        if (requestCode == REQUEST_EXISTING_IMAGE || requestCode == REQUEST_EXISTING_IMAGE_PROFIL) {
            if (resultCode == RESULT_OK) {
                Uri uriImage = data.getData();
                try {
                    String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
                    Cursor cur = this.managedQuery(uriImage, orientationColumn, null, null, null);
                    // Stays -1 when the provider returns no row for the orientation column. That
                    // value is passed to getBitmabCompressed together with the 700 size.
                    int orientation = -1;
                    if (cur != null && cur.moveToFirst()) {
                        orientation = cur.getInt(cur.getColumnIndex(orientationColumn[0]));
                    }
                    // The whole image is decoded from the stream, and the stream is closed before
                    // the bitmap is compressed.
                    InputStream stream = getContentResolver().openInputStream(uriImage);
                    Bitmap bitmap1 = BitmapFactory.decodeStream(stream, null, null);
                    stream.close();
                    bitmap = MyFunctions.getBitmabCompressed(bitmap1, orientation, 700);
                    if (requestCode == REQUEST_EXISTING_IMAGE) {
                        addImage(false);
                    } else {
                        addImage(true);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        //=========================================      SELECT A PROPO
        if (requestCode == 92) {
            if (resultCode == RESULT_OK) {
                // getExtras() is read without a null check, so the description editor returns its
                // extras along with RESULT_OK.
                String description = data.getExtras().getString(FirebaseConstants.DATABASE_USER_A_PROPO);
                Map<String, Object> map = new HashMap<String, Object>();
                map.put(FirebaseConstants.DATABASE_USER_A_PROPO, description);
                // The new text goes to the label and to Firestore, while appSingleton.userMap
                // keeps the old text.
                tvApropo.setText(description);
                MyFirestore.updateUserData(getApplicationContext(), map, new MyFirestore.MyCallbackEdit() {
                    @Override
                    public void callBack(String error) {
                    }
                });
            }
        }
        //=========================================    LOCATION
        if (requestCode == 78) {
            if (resultCode == RESULT_OK) {
                Place place = Autocomplete.getPlaceFromIntent(data);
                place.getLatLng();

                // An English locale with Latin script is built with Locale.Builder on API 21 and
                // up. Older versions fall back to the plain language constructor.
                Locale localeEN;
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    localeEN = new Locale.Builder().setLanguage("EN").setScript("Latn").build();
                } else {
                    localeEN = new Locale("EN");
                }

                Geocoder geocoder = new Geocoder(this, localeEN);
                try {
                    // getLatLng is filled in only because LAT_LNG was in the field list requested
                    // when the search was launched.
                    double latitude = place.getLatLng().latitude;
                    double longitude = place.getLatLng().longitude;

                    // An IOException from the geocoder is only logged and a place without an
                    // address is skipped, so nothing is saved and the label keeps its old text.
                    List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1); // at most 1 result
                    if (addresses == null || addresses.isEmpty()) return;
                    String country = addresses.get(0).getCountryName(); // country name in English
                    String city = addresses.get(0).getLocality();

                    // NFD splits each accented letter into a base letter plus combining marks, and
                    // the regex then drops every non-ASCII character. For example Côte d'Ivoire
                    // becomes Cote d'Ivoire.
                    String normalisedCountry = Normalizer
                            .normalize(country, Normalizer.Form.NFD)
                            .replaceAll("[^\\p{ASCII}]", "");


                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put(FirebaseConstants.DATABASE_USER_COUNTRY, normalisedCountry);
                    // When AppSingleton.IS_DEBUG is set, the stored country field is replaced with
                    // AppSingleton.COUNTRY_DEBUG. The code city and the label below still use the
                    // geocoded country.
                    if (AppSingleton.IS_DEBUG){
                        map.put(FirebaseConstants.DATABASE_USER_COUNTRY, AppSingleton.COUNTRY_DEBUG);
                    }
                    map.put(FirebaseConstants.DATABASE_USER_LOCATION_LONGITUDE, longitude);
                    map.put(FirebaseConstants.DATABASE_USER_LOCATION_LATITUDE, latitude);
                    map.put(FirebaseConstants.DATABASE_USER_CITY, city);
                    // Country and city joined by an underscore. With the example above and a city
                    // of Abidjan, the code is Cote d'Ivoire_Abidjan.
                    map.put(FirebaseConstants.DATABASE_USER_CODE_CITY, normalisedCountry + "_" + city);

                    MyFirestore.updateUserData(getApplicationContext(), map, new MyFirestore.MyCallbackEdit() {
                        @Override
                        public void callBack(String error) {
                        }
                    });
                    // The label and shouldReloadHome change right after the write is started,
                    // without waiting for its callback.
                    tvLocalisation.setText(city + ", " + normalisedCountry);
                    appSingleton.shouldReloadHome = true;

                } catch (IOException e) {
                    e.printStackTrace();
                }

            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                Autocomplete.getStatusFromIntent(data);
            }

        }

        // Result 351 comes from EditMesInfosActivity. The screen is always re-rendered from
        // userMap first. On RESULT_OK the editor then reopens for the first category still unset,
        // checked in this fixed order: info_cat_Silhouette, info_cat_alcool, info_cat_relation,
        // info_cat_enfants, info_cat_sexualite, info_cat_tabac.
        if (requestCode == 351) {

            AppSingleton appSingleton = AppSingleton.getInstance(this);
            Map userMap = appSingleton.userMap;
            displayUser(userMap);

            // Each OK result moves on to the next empty category, so the user steps through all
            // six until every one is set or an editor returns without RESULT_OK. For example, with
            // Silhouette and alcool set but relation null, the editor opens on info_cat_relation.
            if (resultCode == RESULT_OK){
                Map mesinfosMap = (Map) userMap.get( FirebaseConstants.DATABASE_USER_MES_INFOS );
                if (mesinfosMap.get(EditMesInfosActivity.info_cat_Silhouette) == null){
                    Intent intent = new Intent(this, EditMesInfosActivity.class);
                    intent.putExtra("currentCat", EditMesInfosActivity.info_cat_Silhouette);
                    startActivityForResult(intent, 351);
                }else if (mesinfosMap.get(EditMesInfosActivity.info_cat_alcool) == null){
                    Intent intent = new Intent(this, EditMesInfosActivity.class);
                    intent.putExtra("currentCat", EditMesInfosActivity.info_cat_alcool);
                    startActivityForResult(intent, 351);
                }else if (mesinfosMap.get(EditMesInfosActivity.info_cat_relation) == null){
                    Intent intent = new Intent(this, EditMesInfosActivity.class);
                    intent.putExtra("currentCat", EditMesInfosActivity.info_cat_relation);
                    startActivityForResult(intent, 351);
                }else if (mesinfosMap.get(EditMesInfosActivity.info_cat_enfants) == null){
                    Intent intent = new Intent(this, EditMesInfosActivity.class);
                    intent.putExtra("currentCat", EditMesInfosActivity.info_cat_enfants);
                    startActivityForResult(intent, 351);
                }else if (mesinfosMap.get(EditMesInfosActivity.info_cat_sexualite) == null){
                    Intent intent = new Intent(this, EditMesInfosActivity.class);
                    intent.putExtra("currentCat", EditMesInfosActivity.info_cat_sexualite);
                    startActivityForResult(intent, 351);
                }else if (mesinfosMap.get(EditMesInfosActivity.info_cat_tabac) == null){
                    Intent intent = new Intent(this, EditMesInfosActivity.class);
                    intent.putExtra("currentCat", EditMesInfosActivity.info_cat_tabac);
                    startActivityForResult(intent, 351);
                }
            }
        }

    }


    /**
     * Fills every label and switch from the given map and binds the six mes-infos edit buttons.
     * The birth date and sex are read without a guard, so the map needs
     * DATABASE_USER_BIRTHDATE_SECONDS as a Long and a non-null DATABASE_USER_SEX, or the cast or
     * equals throws. The search switches and the mes-infos rows are read inside try blocks, so an
     * absent or mistyped value leaves its view as it was.
     */
    public void displayUser(Map<String, Object> userMap) {

        String nom = (String) userMap.get(FirebaseConstants.DATABASE_USER_FIRST_NAME);
        long dateSeconds = (long) userMap.get(FirebaseConstants.DATABASE_USER_BIRTHDATE_SECONDS);
        // DATABASE_USER_BIRTHDATE_SECONDS_NEW, when present, overrides the original birth date.
        if (userMap.get(FirebaseConstants.DATABASE_USER_BIRTHDATE_SECONDS_NEW) != null){
            dateSeconds = (long) userMap.get(FirebaseConstants.DATABASE_USER_BIRTHDATE_SECONDS_NEW);
        }

        tvName.setText(nom);

        try {
            boolean searchMen = (boolean) userMap.get(FirebaseConstants.DATABASE_USER_SEARCH_MAL);
            switchHomme.setChecked(searchMen);
        } catch (Exception e) {

        }

        String sex = (String) userMap.get(FirebaseConstants.DATABASE_USER_SEX);
        // Any value other than DATABASE_USER_SEX_MAL shows Femme.
        if (sex.equals(FirebaseConstants.DATABASE_USER_SEX_MAL)) {
            tvSex.setText("Homme");
        } else {
            tvSex.setText("Femme");
        }

        try {
            boolean searchWomen = (boolean) userMap.get(FirebaseConstants.DATABASE_USER_SEARCH_FEMAL);
            switchFemme.setChecked(searchWomen);
        } catch (Exception e) {

        }

        String dateString = MyFunctions.convertDateSecondsToString(dateSeconds, "dd MMM yyyy");
        tvDate.setText(dateString);

        //================================== lOCALISATION
        try {
            String city = (String) userMap.get(FirebaseConstants.DATABASE_USER_CITY);
            String country = (String) userMap.get(FirebaseConstants.DATABASE_USER_COUNTRY);
            tvLocalisation.setText(city + ", " + country);
        } catch (Exception e) {

        }
        //================================== APROPOS
        try {
            String aPropos = (String) userMap.get(FirebaseConstants.DATABASE_USER_A_PROPO);
            tvApropo.setText(aPropos);
        } catch (Exception e) {

        }

        //================================== CENTRES INTERETS
        try {
            // ObjectCentresInterets turns the interests map into display text. The result 38
            // handler runs the same steps.
            Map interets = (Map) userMap.get(FirebaseConstants.DATABASE_USER_CENTRES_INTERETS);
            ObjectCentresInterets objectCentresInterets = new ObjectCentresInterets();
            String insteretsString = objectCentresInterets.getInteretsString(this, interets);
            tvInterets.setText(insteretsString);
        } catch (Exception e) {
            e.printStackTrace();
        }



        //================================== MES INFOS
        Map mesinfosMap = (Map) userMap.get(FirebaseConstants.DATABASE_USER_MES_INFOS);

        // Each of the six rows pairs a label with a category key from EditMesInfosActivity, in the
        // same order the result 351 chain checks them. When mesinfosMap is null the labels keep
        // their text, but the edit buttons still get their listeners.
        TextView tvMesInfo1 = findViewById(R.id.tvMesInfo1);
        Button buttonEditMesInfos1 = findViewById(R.id.buttonEditMesInfos1);
        if (mesinfosMap != null){
            try {
                // The stored choice under DATABASE_USER_INFO_CHOICE is passed through
                // MyFunctions.getLocalizedString. An unset category throws inside the try, and
                // that row is skipped.
                Map map = (Map) mesinfosMap.get(EditMesInfosActivity.info_cat_Silhouette);
                tvMesInfo1.setText ( MyFunctions.getLocalizedString(this, (String)map.get(FirebaseConstants.DATABASE_USER_INFO_CHOICE) ) );
            }catch (Exception e){
            }
        }
        // setOnClickListener replaces the previous listener, so calling displayUser again after
        // result 65 or 351 does not stack handlers. Every edit button uses request 351, so its
        // result joins the chain in onActivityResult.
        buttonEditMesInfos1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EditProfilActivity.this, EditMesInfosActivity.class);
                intent.putExtra("currentCat", EditMesInfosActivity.info_cat_Silhouette);
                startActivityForResult(intent, 351);
            }
        });


        // Row 2 follows row 1's pattern for info_cat_alcool.
        TextView tvMesInfo2 = findViewById(R.id.tvMesInfo2);
        Button buttonEditMesInfos2 = findViewById(R.id.buttonEditMesInfos2);
        if (mesinfosMap != null){
            try {
                Map map = (Map) mesinfosMap.get(EditMesInfosActivity.info_cat_alcool);
                tvMesInfo2.setText ( MyFunctions.getLocalizedString(this, (String)map.get(FirebaseConstants.DATABASE_USER_INFO_CHOICE) ) );
            }catch (Exception e){
            }
        }
        buttonEditMesInfos2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EditProfilActivity.this, EditMesInfosActivity.class);
                intent.putExtra("currentCat", EditMesInfosActivity.info_cat_alcool);
                startActivityForResult(intent, 351);
            }
        });


        // Row 3 follows the same pattern for info_cat_relation.
        TextView tvMesInfo3 = findViewById(R.id.tvMesInfo3);
        Button buttonEditMesInfos3 = findViewById(R.id.buttonEditMesInfos3);
        if (mesinfosMap != null){
            try {
                Map map = (Map) mesinfosMap.get(EditMesInfosActivity.info_cat_relation);
                tvMesInfo3.setText ( MyFunctions.getLocalizedString(this, (String)map.get(FirebaseConstants.DATABASE_USER_INFO_CHOICE) ) );
            }catch (Exception e){
            }
        }
        buttonEditMesInfos3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EditProfilActivity.this, EditMesInfosActivity.class);
                intent.putExtra("currentCat", EditMesInfosActivity.info_cat_relation);
                startActivityForResult(intent, 351);
            }
        });


        // Row 4 follows the same pattern for info_cat_enfants.
        TextView tvMesInfo4 = findViewById(R.id.tvMesInfo4);
        Button buttonEditMesInfos4 = findViewById(R.id.buttonEditMesInfos4);
        if (mesinfosMap != null){
            try {
                Map map = (Map) mesinfosMap.get(EditMesInfosActivity.info_cat_enfants);
                tvMesInfo4.setText ( MyFunctions.getLocalizedString(this, (String)map.get(FirebaseConstants.DATABASE_USER_INFO_CHOICE) ) );
            }catch (Exception e){
            }
        }
        buttonEditMesInfos4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EditProfilActivity.this, EditMesInfosActivity.class);
                intent.putExtra("currentCat", EditMesInfosActivity.info_cat_enfants);
                startActivityForResult(intent, 351);
            }
        });


        // Row 5 follows the same pattern for info_cat_sexualite.
        TextView tvMesInfo5 = findViewById(R.id.tvMesInfo5);
        Button buttonEditMesInfos5 = findViewById(R.id.buttonEditMesInfos5);
        if (mesinfosMap != null){
            try {
                Map map = (Map) mesinfosMap.get(EditMesInfosActivity.info_cat_sexualite);
                tvMesInfo5.setText ( MyFunctions.getLocalizedString(this, (String)map.get(FirebaseConstants.DATABASE_USER_INFO_CHOICE) ) );
            }catch (Exception e){
            }
        }
        buttonEditMesInfos5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EditProfilActivity.this, EditMesInfosActivity.class);
                intent.putExtra("currentCat", EditMesInfosActivity.info_cat_sexualite);
                startActivityForResult(intent, 351);
            }
        });


        // Row 6 follows the same pattern for info_cat_tabac, the last category the result 351
        // chain checks.
        TextView tvMesInfo6 = findViewById(R.id.tvMesInfo6);
        Button buttonEditMesInfos6 = findViewById(R.id.buttonEditMesInfos6);
        if (mesinfosMap != null){
            try {
                Map map = (Map) mesinfosMap.get(EditMesInfosActivity.info_cat_tabac);
                tvMesInfo6.setText ( MyFunctions.getLocalizedString(this, (String)map.get(FirebaseConstants.DATABASE_USER_INFO_CHOICE) ) );
            }catch (Exception e){
            }
        }
        buttonEditMesInfos6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EditProfilActivity.this, EditMesInfosActivity.class);
                intent.putExtra("currentCat", EditMesInfosActivity.info_cat_tabac);
                startActivityForResult(intent, 351);
            }
        });

    }

    private ArrayList<Map<String, Object>> arrayVideos;
    /**
     * currentQuestion and currentVideoId are set by a VideoView's answer button just before
     * recording starts. uploadVideo reads both after the recording returns.
     */
    private String currentQuestion;
    private String currentVideoId;
    /**
     * Plays the local copy, whose name is built from the user id and videoId. With user id u1 and
     * video id v7 the file is u1_v7.mp4 inside the VIDEOS_FOLDER directory under internal files. A
     * VideoView cell checks for the same name before calling this.
     */
    private void playVideo(String videoId){
        File directory = new File(getFilesDir(), MyFirebaseStorage.VIDEOS_FOLDER);
        File videoFile = new File(directory, MyFirebaseLogin.getUserId() + "_" + videoId + ".mp4");
        Intent intent = new Intent(EditProfilActivity.this, MyExoPlayerVideorActivity.class);
        intent.putExtra(MyExoPlayerVideorActivity.VIDEO_PATH, videoFile.getAbsolutePath());
        startActivity(intent);
    }

    /**
     * Rebuilt from scratch on each call: removeAllViews runs first, then a single AddVideoView is
     * added for the presentation video, keyed by DATABASE_VIDEO_PRESENTATION. uploadVideo calls
     * this again after a successful upload.
     */
    private void displayVideos() {
        LinearLayout llVideos = findViewById(R.id.llVideos);
        llVideos.removeAllViews();

        Map<String, Object> mapPrez = new HashMap<>();
        mapPrez.put(FirebaseConstants.DATABASE_VIDEO_ID, FirebaseConstants.DATABASE_VIDEO_PRESENTATION);
        mapPrez.put(FirebaseConstants.DATABASE_VIDEO_QUESTION, "Présente toi en 20 secondes");
        AddVideoView addVideoView = new AddVideoView(EditProfilActivity.this, mapPrez);
        llVideos.addView(addVideoView);
    }

    /**
     * Loads the user's gallery image list. In the callback it builds the profile tile first and
     * then adds each gallery image after it.
     */
    public void loadImagesUser() {
        MyFirestore.getUserImages(MyFirebaseLogin.getUserId(), new MyFirestore.MyCallbackArray() {
            @Override
            public void callBack(ArrayList<Map<String, Object>> arrayMap, String information) {
                AppSingleton appSingleton = AppSingleton.getInstance(getApplicationContext());

                //===============  PROFIL IMAGE ============================
                RelativeLayout relativeLayout = new RelativeLayout(getApplicationContext());
                // The profile tile is built in code: a RelativeLayout holding the 100dp square
                // image and a 48dp edit button.
                imageViewProfil = new ImageView(getApplicationContext());
                int width = MyFunctions.convertDpToPixel(110, getApplicationContext());
                int height = MyFunctions.convertDpToPixel(100, getApplicationContext());
                // The tile is 110dp wide and 100dp tall. The 100dp square image leaves a 10dp gap,
                // matching displayImage's width of sizeImage + 10dp.
                relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(width, height));
                int rImageButton = MyFunctions.convertDpToPixel(48, getApplicationContext());
                sizeImage = MyFunctions.convertDpToPixel(100, getApplicationContext());
                imageViewProfil.setLayoutParams(new RelativeLayout.LayoutParams(sizeImage, sizeImage));
                imageViewProfil.setScaleType(ImageView.ScaleType.CENTER_CROP);
                relativeLayout.addView(imageViewProfil);

                ImageButton imageButton = new ImageButton(EditProfilActivity.this);
                int p = MyFunctions.convertDpToPixel(4, getApplicationContext());
                // Padding of p on the left and top and 3p on the right and bottom pushes the icon
                // toward the top-left corner. With p = 4dp the icon gets 48 - 4 - 12 = 32dp in
                // each direction.
                imageButton.setPadding(p, p, p * 3, p * 3);
                imageButton.setLayoutParams(new RelativeLayout.LayoutParams(rImageButton, rImageButton));
                imageButton.setImageResource(R.drawable.edit_2);
                imageButton.setBackgroundColor(Color.TRANSPARENT);
                imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Opens the same three-item dialog as buttonAddPhoto, but with photoProfil true.
                // The result therefore arrives with a _PROFIL request code and goes to
                // addImage(true).
                imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final CharSequence[] items = {"Appareil photo", "Bibliothèque photo", "Annuler"};
                        AlertDialog.Builder builder = new AlertDialog.Builder(EditProfilActivity.this);
                        builder.setTitle("Modifier votre photo de profil");
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                if (items[item].equals("Appareil photo")) {
                                    dispatchTakePictureIntent(true);
                                } else if (items[item].equals("Bibliothèque photo")) {
                                    dispatchExistingPictureIntent(true);
                                } else if (items[item].equals("Annuler")) {
                                    dialog.dismiss();
                                }
                            }
                        });
                        builder.show();

                    }
                });
                relativeLayout.addView(imageButton);
                // This tile must be the first child of llImages. displayImage inserts every
                // gallery tile at index 1, right after it, and finishes the activity if llImages
                // has no child yet.
                llImages.addView(relativeLayout);


                // The profile image ref is read from userMap. On success the bitmap is copied to a
                // mutable ARGB_8888 bitmap and drawn rounded at sizeImage with a radius argument
                // of 10. A null bitmap leaves the tile empty.
                MyFirebaseStorage.downloadRef((String) appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_IMAGE_REF), new MyFirebaseStorage.CallbackDownload() {
                    @Override
                    public void callBack(String fileName, Bitmap bitmap1) {
                        if (bitmap1 != null) {
                            Bitmap mutableBitmap = bitmap1.copy(Bitmap.Config.ARGB_8888, true);
                            RoundedBitmapDrawable roundedBitmapDrawable = MyFunctions.getRoundedDrawable(EditProfilActivity.this, mutableBitmap, sizeImage, sizeImage, 10);
                            imageViewProfil.setImageDrawable(roundedBitmapDrawable);
                        }
                    }
                });


                // Each displayImage call inserts at index 1, so tiles come out in reverse order:
                // images A, B, C give profile, C, B, A.
                for (int i = 0; i < arrayMap.size(); i++) {
                    Map<String, Object> imageMap = arrayMap.get(i);
                    String idImage = (String) imageMap.get(FirebaseConstants.DATABASE_IMAGE_ID);
                    displayImage((String) imageMap.get(FirebaseConstants.DATABASE_USER_IMAGE_REF), idImage);
                }

            }
        });

    }








    /**
     * Absolute path of the file made by createImageFile for the camera app to write into.
     * getPicTakePicture reads the photo back from this path.
     */
    String mCurrentPhotoPath;

    /**
     * Uploads the bitmap field to Storage under images/users/<user id>/<unique id>.jpg. A profile
     * photo also gets a 300 thumbnail under the mini__ name, and both refs are written to the user
     * document. A gallery photo is registered with addUserImage and shown via displayImage. The
     * HUD is non-cancellable, and each end of the chain dismisses it exactly once.
     */
    private void addImage(boolean photoProfil) {




        // The same unique id names the full image and its thumbnail, so the two can be matched: id
        // x gives x.jpg and mini__x.jpg.
        String uniqueId = MyFunctions.getUniqueId();
        String imageRef = "images/users/" + MyFirebaseLogin.getUserId() + "/" + uniqueId + ".jpg";

        // Built in both cases but uploaded only for a profile photo.
        String imageRefMini = "images/users/" + MyFirebaseLogin.getUserId() + "/" + "mini__" + uniqueId + ".jpg";

        KProgressHUD hud = KProgressHUD.create(EditProfilActivity.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false).setAnimationSpeed(2).setDimAmount(0.5f).show();

        MyFirebaseStorage.uploadImage(bitmap, imageRef, new MyFirebaseStorage.MyCallback() {
            @Override
            public void callBack(String error) {
                if (error == null) {
                    if (photoProfil) {
                        // getResizedBitmap with 300 makes the thumbnail from the same full bitmap
                        // that was just uploaded.
                        Bitmap miniature = MyFunctions.getResizedBitmap(bitmap, 300);
                        MyFirebaseStorage.uploadImage(miniature, imageRefMini, new MyFirebaseStorage.MyCallback() {
                            @Override
                            public void callBack(String error) {
                                if (error == null) {
                                    Map<String, Object> map = new HashMap<>();
                                    map.put(FirebaseConstants.DATABASE_USER_IMAGE_REF, imageRef);
                                    map.put(FirebaseConstants.DATABASE_USER_IMAGE_REF_MINI, imageRefMini);
                                    // DATABASE_IMAGE_VALIDATE and DATABASE_USER_ADMIN_HIDDEN are
                                    // reset to false with each new profile photo. The timestamp is
                                    // filled in by the Firestore server rather than by the device
                                    // clock.
                                    map.put(FirebaseConstants.DATABASE_IMAGE_VALIDATE, false);
                                    map.put(FirebaseConstants.DATABASE_USER_ADMIN_HIDDEN, false);
                                    map.put(FirebaseConstants.DATABASE_TIMESTAMP_IMAGE, FieldValue.serverTimestamp());

                                    MyFirestore.updateUserData(EditProfilActivity.this, map, new MyFirestore.MyCallbackEdit() {
                                        @Override
                                        public void callBack(String error) {
                                            // The HUD is dismissed before the outcome is checked,
                                            // so it closes on success and on error alike.
                                            hud.dismiss();
                                            if (error == null) {
                                                // The new photo is shown locally only after the user
                                                // document has been updated. appSingleton.userMap
                                                // keeps the old image refs.
                                                if (imageViewProfil != null) {
                                                    Bitmap mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                                                    RoundedBitmapDrawable roundedBitmapDrawable = MyFunctions.getRoundedDrawable(EditProfilActivity.this, mutableBitmap, sizeImage, sizeImage, 10);
                                                    imageViewProfil.setImageDrawable(roundedBitmapDrawable);
                                                }
                                                Toast.makeText(EditProfilActivity.this, "Votre photo a bien été envoyé, elle sera traitée dans les plus brefs délais", Toast.LENGTH_LONG).show();
                                            } else {
                                                MyFunctions.myAlertMessage(EditProfilActivity.this, error, "Erreur");
                                            }
                                        }
                                    });
                                } else {
                                    hud.dismiss();
                                    MyFunctions.myAlertMessage(EditProfilActivity.this, error, "Erreur");
                                }
                            }
                        });
                    } else {
                        // addUserImage reports the id of the new image record. The delete button
                        // on the new tile needs that id.
                        MyFirestore.addUserImage(imageRef, new MyFirestore.MyCallbackEdit2() {
                            @Override
                            public void callBack(String error, String idImage) {
                                hud.dismiss();
                                if (error == null) {
                                    // The new tile goes in at index 1, just after the profile
                                    // tile, so the newest photo appears first.
                                    displayImage(imageRef, idImage);
                                } else {
                                    MyFunctions.myAlertMessage(EditProfilActivity.this, error, "Erreur");
                                }
                            }
                        });
                    }
                } else {
                    hud.dismiss();
                    MyFunctions.myAlertMessage(EditProfilActivity.this, error, "Erreur");
                }
            }
        });
    }

    /**
     * Image button that carries the Firestore id of its image and the tile that holds it. With
     * both, the delete handler knows which record to delete and which view to remove.
     */
    private class ButtonAux extends AppCompatImageButton {
        String idImage;
        RelativeLayout rlImage;

        private ButtonAux(String idImage, RelativeLayout rlImage) {
            super(EditProfilActivity.this);
            this.idImage = idImage;
            this.rlImage = rlImage;
        }
    }

    //=========================================================
    //============================================================== DISPLAY IMAGES
    private void displayImage(String imageRef, String idImage) {
        // Builds a gallery tile 10dp wider than sizeImage, holding the image and a delete button.
        // It inserts the tile after the profile tile, then loads the image with 10dp rounded
        // corners. sizeImage must already have been set by loadImagesUser.
        int width = sizeImage + MyFunctions.convertDpToPixel(10, getApplicationContext());
        int height = sizeImage;
        RelativeLayout rlImage = new RelativeLayout(getApplicationContext());
        ImageView imageView = new ImageView(getApplicationContext());
        rlImage.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(sizeImage, sizeImage));
        rlImage.addView(imageView);


        ButtonAux buttonDelete = new ButtonAux(idImage, rlImage);
        // A 48dp button with the same 4dp and 12dp padding as the profile edit button, so its icon
        // sits in the tile's top-left corner.
        buttonDelete.setLayoutParams(new RelativeLayout.LayoutParams(MyFunctions.convertDpToPixel(48, this), MyFunctions.convertDpToPixel(48, this)));
        int p = MyFunctions.convertDpToPixel(4, getApplicationContext());
        buttonDelete.setPadding(p, p, p * 3, p * 3);
        buttonDelete.setImageResource(R.drawable.closetab);
        buttonDelete.setBackgroundColor(Color.TRANSPARENT);
        buttonDelete.setScaleType(ImageView.ScaleType.FIT_CENTER);
        rlImage.addView(buttonDelete);

        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion runs only when the confirmation's positive button is pressed. On
                // success the whole tile is removed from llImages. On an error the HUD closes and
                // the tile stays.
                MyFunctions.mypopMessage(EditProfilActivity.this, "Es-tu certaine de vouloir supprimer cette photo", "Attention", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        KProgressHUD hud = KProgressHUD.create(EditProfilActivity.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setAnimationSpeed(2).setDimAmount(0.5f).show();

                        // buttonDelete.idImage is the id that was passed into displayImage, taken
                        // either from the Firestore list or from addUserImage.
                        MyFirestore.deleteUserImage(buttonDelete.idImage, new MyFirestore.MyCallbackEdit() {
                            @Override
                            public void callBack(String error) {
                                hud.dismiss();
                                if (error == null) {
                                    llImages.removeView(buttonDelete.rlImage);
                                }
                            }
                        });
                    }
                });
            }
        });

        // Index 1 keeps the profile tile, which loadImagesUser added first, at the front of the
        // row.
        if (llImages.getChildCount() > 0) {
            llImages.addView(rlImage, 1);
        } else {
            finish();
        }

        MyFirebaseStorage.displayImageRadius(imageRef, imageView, sizeImage, sizeImage, MyFunctions.convertDpToPixel(10, getApplicationContext()));
    }

    //======================================================= CAMERA INTENT
    private void dispatchTakePictureIntent(boolean photoProfil) {

        // Without camera permission, no picture is taken on this call. If a rationale is due, only
        // a toast is shown and nothing is requested. Otherwise the system permission request runs
        // with REQUEST_TAKE_PHOTO_PERMISSION.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.CAMERA)) {
                // Explain why the permission is needed

                Toast.makeText(this, "Veuillez autoriser l'accès à l'appareil photo dans les réglages du téléphone", Toast.LENGTH_LONG).show();
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.CAMERA},
                        REQUEST_TAKE_PHOTO_PERMISSION);
            }
        } else {
            // If no app handles ACTION_IMAGE_CAPTURE, or createImageFile throws, nothing is
            // launched and the user sees no message.
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // EXTRA_OUTPUT gives the camera app a FileProvider content Uri for the new
                    // file, so the full-size photo lands in that file. The authority string must
                    // match the provider declared in the app manifest.
                    Uri photoURI = FileProvider.getUriForFile(this,
                            "com.cybetia.kacylove.fileprovider",
                            photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    // The request code alone records whether this is a profile photo;
                    // onActivityResult turns it back into the addImage argument.
                    if (photoProfil) {
                        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE_PROFIL);
                    } else {
                        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                    }
                }
            }
        }
    }

    //======================================================== SELECT INTENT
    private void dispatchExistingPictureIntent(boolean photoProfil) {

        // Same permission flow as the camera, but for READ_EXTERNAL_STORAGE with
        // REQUEST_STORAGE_PERMISSION. Once granted, ACTION_PICK on the external images collection
        // returns the chosen image's Uri in data.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Toast.makeText(this, "Veuillez autoriser l'accès à votre bibliothèque photos dans les réglages du téléphone", Toast.LENGTH_LONG).show();
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_STORAGE_PERMISSION);
            }
        } else {


            Intent pickPictureIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            if (photoProfil) {
                startActivityForResult(pickPictureIntent, REQUEST_EXISTING_IMAGE_PROFIL);
            } else {
                startActivityForResult(pickPictureIntent, REQUEST_EXISTING_IMAGE);
            }
        }
    }

    //======================================================= CROP PHOTO
    private Bitmap getPicTakePicture(int size) {
        // Reads the EXIF orientation of the captured file and turns it into a rotation angle. If
        // the file can't be read the string stays 0, and an absent tag also gives 0, so no
        // rotation is applied.
        ExifInterface exif = null;
        String orientString = "0";
        try {
            exif = new ExifInterface(mCurrentPhotoPath);
            orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
        } catch (IOException e) {
        }

        // Only the three rotate values map to an angle. Every other orientation, mirrored ones
        // included, gives 0.
        int orientation = orientString == null ? 0 : Integer.parseInt(orientString);
        int rotationAngle = 0;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
            rotationAngle = 90;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
            rotationAngle = 180;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
            rotationAngle = 270;

        // Get the dimensions of the bitmap
        int targetW = size;
        int targetH = size;
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;
        // The shorter side is aimed at size, and the longer side is scaled to keep the aspect
        // ratio. For a 4000x3000 photo and size 700, targetW = 700*4000/3000 = 933 and targetH =
        // 700, so scaleFactor = min(4000/933, 3000/700) = min(4, 4) = 4.
        if (photoW > photoH) {
            targetW = size * photoW / photoH;
        } else {
            targetH = size * photoH / photoW;
        }
        // Determine how much to scale down the image
        int scaleFactor = Math.min(photoW / targetW, photoH / targetH);
        // Decode the image file at the reduced size
        bmOptions.inJustDecodeBounds = false;
        // An inSampleSize of 4 decodes the 4000x3000 example at 1000x750. BitmapFactory treats any
        // value of 1 or less as 1, so a photo smaller than size decodes at full size: 600x400
        // gives min(0, 0) = 0. Other values are rounded down to a power of two.
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);

        return MyFunctions.rotate(bitmap, rotationAngle);
    }


    /**
     * Creates an empty .jpg in the app's external Pictures folder with a JPEG_<yyyyMMdd_HHmmss>_
     * prefix. createTempFile adds random characters, so two shots in the same second get different
     * names. An IOException goes back to dispatchTakePictureIntent, which then launches nothing.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // getExternalFilesDir is the app's own folder, so writing there needs no storage
        // permission.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the path to read the captured photo back
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Uploads a recorded answer in three steps, each started only after the previous one succeeds:
     * a thumbnail frame as JPEG, then the video file, then the video's record via uploadVideoMap.
     * Any failure closes the HUD and shows the error in a toast. On success the record is also put
     * into userMap's videos map under currentVideoId, and the list is rebuilt.
     */
    private void uploadVideo(String videoPath) {
        String uniqueId = MyFunctions.getUniqueId();

        MediaMetadataRetriever media = new MediaMetadataRetriever();
        media.setDataSource(this, Uri.fromFile(new File(videoPath)));
        // getFrameAtTime with no argument returns a frame that the retriever picks as
        // representative. The retriever is released right after.
        Bitmap image = media.getFrameAtTime();
        try {
            media.release();
        } catch (IOException e) {
        }
        image = MyFunctions.getBitmabCompressed(image);

        // The video and its thumbnail share the users path and the videos folder. The video is
        // named after currentVideoId, so a new recording for the same id reuses the same ref,
        // while the thumbnail gets a fresh unique id each time. With user u1 and id v7 the video
        // ref ends in u1/videos/v7.mp4.
        String refVideo = FirebaseConstants.DATABASE_PATH_USERS + "/" + MyFirebaseLogin.getUserId() + "/videos/" + currentVideoId + ".mp4";

        String imageRef = FirebaseConstants.DATABASE_PATH_USERS + "/" + MyFirebaseLogin.getUserId() + "/videos/" + uniqueId + ".jpg";

        // The same map goes to Firestore and, on success, into userMap, so the cells and the
        // stored record show the same question and refs.
        Map mapVideo = new HashMap();
        mapVideo.put(FirebaseConstants.DATABASE_VIDEO_QUESTION, currentQuestion);
        mapVideo.put(FirebaseConstants.DATABASE_VIDEO_ID, FirebaseConstants.DATABASE_VIDEO_PRESENTATION);
        mapVideo.put(FirebaseConstants.DATABASE_VIDEO_REF, refVideo);
        mapVideo.put(FirebaseConstants.DATABASE_VIDEO_TUBMNAIL, imageRef);


        KProgressHUD hud = KProgressHUD.create(EditProfilActivity.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setAnimationSpeed(2).setDimAmount(0.5f).show();

        MyFirebaseStorage.uploadImage(image, imageRef, new MyFirebaseStorage.MyCallback() {
            @Override
            public void callBack(String errorImage) {
                if (errorImage == null){

                    MyFirebaseStorage.uploadVideo(EditProfilActivity.this, videoPath, refVideo, new MyFirebaseStorage.MyCallback() {
                        @Override
                        public void callBack(String error) {
                            if (error == null){
                                MyFirestore.uploadVideoMap(mapVideo, new MyFirestore.MyCallbackEdit() {
                                    @Override
                                    public void callBack(String error) {
                                        if (error == null){
                                            hud.dismiss();

                                            // The videos map inside userMap may not exist yet. In
                                            // that case a new one is created and put back, so
                                            // later reads of userMap find the new entry.
                                            Map map = (Map) appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_PATH_VIDEOS);
                                            if (map == null){
                                                map = new HashMap();
                                            }
                                            map.put(currentVideoId, mapVideo);
                                            appSingleton.userMap.put(FirebaseConstants.DATABASE_USER_PATH_VIDEOS, map);
                                            displayVideos();


                                        }else{
                                            hud.dismiss();
                                            Toast.makeText(EditProfilActivity.this, error, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }else{
                                hud.dismiss();
                                Toast.makeText(EditProfilActivity.this, error, Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                }else{
                    hud.dismiss();
                    Toast.makeText(EditProfilActivity.this, errorImage, Toast.LENGTH_LONG).show();
                }
            }
        });
    }


    //=========================================== LOCATION


    private class MyLocationListener implements LocationListener {
        /**
         * The first fix stops the updates, clears isLocating, restores the button and geocodes the
         * position.
         */
        @Override
        public void onLocationChanged(Location location) {
            // removeUpdates with this listener cancels both the GPS and the network registrations,
            // so only the first fix from either provider is used.
            locationManager.removeUpdates(this);
            isLocating = false;
            buttonEditLieu.setVisibility(View.VISIBLE);
            ((ProgressBar) findViewById(R.id.progressBar2)).setVisibility(View.GONE);
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            displayLocation(latitude, longitude);

        }

        /**
         * These three callbacks only hide the spinner. buttonEditLieu stays hidden and isLocating
         * stays true, so requestLocation keeps returning early until a fix reaches
         * onLocationChanged.
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            try {
                ((ProgressBar) findViewById(R.id.progressBar2)).setVisibility(View.GONE);
            } catch (Exception e) {
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            try {
                ((ProgressBar) findViewById(R.id.progressBar2)).setVisibility(View.GONE);
            } catch (Exception e) {
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            try {
                ((ProgressBar) findViewById(R.id.progressBar2)).setVisibility(View.GONE);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Asks for the device's position unless a request is already running. Without fine location
     * permission it either shows a dialog that can open this app's settings or requests the
     * permission with code 23; in both cases no position is requested on this call. With
     * permission it hides the button, shows the spinner and registers the listener with the GPS
     * and network providers.
     */
    public void requestLocation() {

        if (isLocating){
            return;
        }

        // The manager and listener are replaced only after the isLocating check, so a registration
        // that is still running keeps the listener it was made with.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationListener = new MyLocationListener();


        if (ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION)) {


                // The dialog's positive button opens this app's details settings screen with
                // request 33. Its negative button does nothing.
                MyFunctions.mypopMessage(EditProfilActivity.this, "Veuillez autoriser l'accès à votre position dans les réglages de votre appareil", "Autorisation requise", "Acceder aux réglages", "Annuler", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivityForResult(intent, 33);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }, true);

            } else {

                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        23);
            }
        } else {

            buttonEditLieu.setVisibility(View.GONE);
            ((ProgressBar) findViewById(R.id.progressBar2)).setVisibility(View.VISIBLE);

            isLocating = true;
            // A minimum time and distance of 0 asks for every update. The listener removes itself
            // on the first one.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        }
    }

    /**
     * Writes the same fields as the autocomplete path for result 78. Locale.ENGLISH keeps country
     * names in the same English form. An IOException from the geocoder is only logged, and a
     * position without an address is skipped, so nothing is saved and the label keeps its old text.
     */
    private void displayLocation(double latitude, double longitude) {

        Geocoder geocoder = new Geocoder(this, Locale.ENGLISH);
        try {
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1); // at most 1 result
            if (addresses == null || addresses.isEmpty()) return;
            String country = addresses.get(0).getCountryName(); // country name in English
            String city = addresses.get(0).getLocality();


            // Same normalisation as the autocomplete path, so both paths store the country in the
            // same form.
            String normalisedCountry = Normalizer
                    .normalize(country, Normalizer.Form.NFD)
                    .replaceAll("[^\\p{ASCII}]", "");


            Map<String, Object> map = new HashMap<String, Object>();
            map.put(FirebaseConstants.DATABASE_USER_COUNTRY, normalisedCountry);
            if (AppSingleton.IS_DEBUG){
                map.put(FirebaseConstants.DATABASE_USER_COUNTRY, AppSingleton.COUNTRY_DEBUG);
            }
            map.put(FirebaseConstants.DATABASE_USER_CITY, city);
            map.put(FirebaseConstants.DATABASE_USER_CODE_CITY, normalisedCountry + "_" + city);
            map.put(FirebaseConstants.DATABASE_USER_LOCATION_LONGITUDE, longitude);
            map.put(FirebaseConstants.DATABASE_USER_LOCATION_LATITUDE, latitude);
            // The label changes before the write starts, and whether or not the write succeeds.
            // userMap is not updated.
            tvLocalisation.setText(city + ", " + normalisedCountry);
            MyFirestore.updateUserData(getApplicationContext(), map, new MyFirestore.MyCallbackEdit() {
                @Override
                public void callBack(String error) {
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //=========================================== VIDEO CELL
    private class VideoView extends LinearLayout {
        /**
         * Video entry for this cell; the constructor reads its question and id.
         */
        private Map<String, Object> mapvideo;

        /**
         * Inflates one video cell and fills it from mapvideo and from the user's own videos map in
         * appSingleton.userMap. With an answer recorded, it shows the thumbnail, a status and the
         * edit label; otherwise only the answer button shows. Tapping the thumbnail plays the
         * video, downloading it first when no local copy exists.
         */
        public VideoView(Map<String, Object> mapvideo) {
            super(EditProfilActivity.this);
            this.mapvideo = mapvideo;
            LayoutInflater inflater = (LayoutInflater) EditProfilActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.cell_video_edit_profil, this, true);

            TextView tvTitle = findViewById(R.id.tvtitle);
            RelativeLayout rlVideo = findViewById(R.id.rlVideo);
            ImageView imageVideo = findViewById(R.id.imageVideo);
            Button buttonRepondre = findViewById(R.id.buttonRepondre);
            TextView tvStatus = findViewById(R.id.video_status);

            String question = (String) mapvideo.get(FirebaseConstants.DATABASE_VIDEO_QUESTION);
            String videoId = (String) mapvideo.get(FirebaseConstants.DATABASE_VIDEO_ID);
            tvTitle.setText(question);

            // The user's answers are keyed by video id, the same key that uploadVideo writes under
            // currentVideoId.
            Map mapUserVideos = (Map) appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_PATH_VIDEOS);
            Map mapUserVideo = null;
            if (mapUserVideos != null) {
                mapUserVideo = (Map) mapUserVideos.get(videoId);
            }

            if (mapUserVideo != null) {
                rlVideo.setVisibility(View.VISIBLE);
                tvStatus.setVisibility(View.VISIBLE);
                buttonRepondre.setText("Modifier la vidéo");
                String thumbnailRef = (String) mapUserVideo.get(FirebaseConstants.DATABASE_VIDEO_TUBMNAIL);
                int sizeThumbnail = MyFunctions.convertDpToPixel(80, EditProfilActivity.this.getApplicationContext());
                // The thumbnail is 80dp with a radius of 40dp, half its size.
                MyFirebaseStorage.displayImageRadius(thumbnailRef, imageVideo, sizeThumbnail, sizeThumbnail, MyFunctions.convertDpToPixel(40, EditProfilActivity.this.getApplicationContext()));

                // DATABASE_VIDEO_VALIDATE is cast without a null check, so every recorded entry
                // must carry it, while DATABASE_VIDEO_REJECTED is checked for null first.
                // Validation takes precedence over rejection, and with neither set the video shows
                // as pending.
                if ((Boolean) mapUserVideo.get(FirebaseConstants.DATABASE_VIDEO_VALIDATE)) {
                    tvStatus.setText("Vidéo validée");
                    tvStatus.setTextColor(ContextCompat.getColor(EditProfilActivity.this, R.color.my_green));
                } else if (mapUserVideo.get(FirebaseConstants.DATABASE_VIDEO_REJECTED) != null
                        && (Boolean) mapUserVideo.get(FirebaseConstants.DATABASE_VIDEO_REJECTED)) {
                    tvStatus.setText("Vidéo rejeté par l'équipe de validation !");
                    tvStatus.setTextColor(Color.RED);
                } else {
                    tvStatus.setText("Vidéo en attente de validation");
                    tvStatus.setTextColor(ContextCompat.getColor(EditProfilActivity.this, R.color.dark_gray));
                }
            } else {
                tvStatus.setVisibility(View.GONE);
                rlVideo.setVisibility(View.GONE);
                buttonRepondre.setText("Répondre en vidéo");
            }

            buttonRepondre.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both camera and microphone permission must be granted. currentQuestion and
                    // currentVideoId are stored before launching, because the capture result
                    // handler and uploadVideo read them after the recording returns.
                    if (ContextCompat.checkSelfPermission(EditProfilActivity.this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(EditProfilActivity.this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(EditProfilActivity.this, CameraViewActivity.class);
                        currentQuestion = question;
                        currentVideoId = videoId;
                        intent.putExtra(FirebaseConstants.DATABASE_VIDEO_ID, currentVideoId);
                        intent.putExtra(FirebaseConstants.DATABASE_VIDEO_QUESTION, currentQuestion);
                        EditProfilActivity.this.startActivityForResult(intent, CameraViewActivity.REQUEST_MY_VIDEO_CAPTURE);
                    } else if (ActivityCompat.shouldShowRequestPermissionRationale(EditProfilActivity.this, android.Manifest.permission.CAMERA)) {
                        Toast.makeText(EditProfilActivity.this, "Veuillez autoriser l’accès à l'appareil photo dans les réglages du téléphone", Toast.LENGTH_LONG).show();
                    } else if (ActivityCompat.shouldShowRequestPermissionRationale(EditProfilActivity.this, android.Manifest.permission.RECORD_AUDIO)) {
                        Toast.makeText(EditProfilActivity.this, "Veuillez autoriser l’accès au micro dans les réglages du téléphone", Toast.LENGTH_LONG).show();
                    } else {
                        // When neither permission needs a rationale, both are requested together
                        // with code 23. This tap does not start recording.
                        ActivityCompat.requestPermissions(EditProfilActivity.this,
                                new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO},
                                23);
                    }
                }
            });

            // The thumbnail is visible only when mapUserVideo exists, so mapUserVideos is non-null
            // whenever this can be tapped.
            rlVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String videoRef = (String) ((Map) mapUserVideos.get(videoId)).get(FirebaseConstants.DATABASE_VIDEO_REF);
                    File directory = new File(EditProfilActivity.this.getFilesDir(), MyFirebaseStorage.VIDEOS_FOLDER);
                    // A local file named <user id>_<video id>.mp4 in VIDEOS_FOLDER is played
                    // directly. Otherwise downloadVideoRef receives the ref, the video id and the
                    // user id, and playVideo runs in its callback once the HUD closes.
                    if (new File(directory, MyFirebaseLogin.getUserId() + "_" + videoId + ".mp4").exists()) {
                        EditProfilActivity.this.playVideo(videoId);
                    } else {
                        KProgressHUD hud = KProgressHUD.create(EditProfilActivity.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setAnimationSpeed(2).setDimAmount(0.5f).show();
                        MyFirebaseStorage.downloadVideoRef(EditProfilActivity.this, videoRef, videoId, MyFirebaseLogin.getUserId(), new MyFirebaseStorage.MyCallback() {
                            @Override
                            public void callBack(String error) {
                                hud.dismiss();
                                EditProfilActivity.this.playVideo(videoId);
                            }
                        });
                    }
                }
            });
        }
    }


}
