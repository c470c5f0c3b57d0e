/*
 * Shows the signed-in user's account tab: name and age, profile thumbnail, either credit balance
 * or subscription end date, click count, and whether two timed boosts are active, all read from
 * the user map held by AppSingleton. onCreateView binds the views, draws once and wires the
 * buttons; every screen opened with startActivityForResult causes a redraw from the shared map in
 * onActivityResult. The three inner listeners spend credits: each computes new values locally,
 * writes them through MyFirestore.updateUserData, and copies them into the shared map and redraws
 * only when the callback reports no error, so the cached map follows the server write rather than
 * leading it.
 */
package com.cybetia.kacylove.ui.Tabbar.MonCompte;

import static com.cybetia.kacylove.tools.Firebase.FirebaseConstants.DATABASE_USER_BIRTHDATE_SECONDS;
import static com.cybetia.kacylove.tools.Firebase.FirebaseConstants.DATABASE_USER_FIRST_NAME;
import static com.cybetia.kacylove.tools.Firebase.FirebaseConstants.DATABASE_USER_NB_CLICK_LOVE;
import static com.cybetia.kacylove.tools.Firebase.FirebaseConstants.DATABASE_USER_NB_CREDITS;
import static com.cybetia.kacylove.tools.Firebase.FirebaseConstants.DATABASE_USER_TIME_END_POPULAIRE;
import static com.cybetia.kacylove.tools.Firebase.FirebaseConstants.DATABASE_USER_TIME_END_TETE_LISTE;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cybetia.kacylove.R;
import com.cybetia.kacylove.tools.AppSingleton;
import com.cybetia.kacylove.tools.Divers.MyFunctions;
import com.cybetia.kacylove.tools.Firebase.FirebaseConstants;
import com.cybetia.kacylove.tools.Firebase.MyFirebaseStorage;
import com.cybetia.kacylove.tools.Firebase.MyFirestore;
import com.cybetia.kacylove.ui.Tabbar.MonCompte.EditProfil.EditProfilActivity;
import com.cybetia.kacylove.ui.Tabbar.MonCompte.Reglages.ReglagesActivity;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AccountFragment extends Fragment {

    private ImageButton buttonSettings;
    private ImageView imageUser;
    private TextView tvName;
    private TextView tvCredits;
    private TextView tvCreditsOrAbonnement;
    private TextView tvNbclicks;
    private TextView tvPopulaire;
    private TextView tvPopulaireActive;
    private TextView tvTete;
    private TextView tvTeteActive;
    private LinearLayout llClickLove;
    private LinearLayout llPopulaire;
    private LinearLayout llTeteListe;
    /**
     * Assigned in onCreateView; it must be set before any call to displayUser, which uses it to
     * load the user when the map is null.
     */
    private AppSingleton appSingleton;

    /**
     * Attaches an empty argument Bundle; nothing in this class reads fragment arguments.
     */
    public static AccountFragment newInstance() {
        Bundle args = new Bundle();
        AccountFragment fragment = new AccountFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_account, container, false);

        // Init
        tvName = v.findViewById(R.id.tvName);
        imageUser = v.findViewById(R.id.imageUser);
        buttonSettings = v.findViewById(R.id.buttonSettings);
        tvCredits = v.findViewById(R.id.tvCredits);
        tvCreditsOrAbonnement = v.findViewById(R.id.tvCreditsOrAbonnement);
        llClickLove = v.findViewById(R.id.llClickLove);
        llPopulaire = v.findViewById(R.id.llPopulaire);
        llTeteListe = v.findViewById(R.id.llTeteliste);
        tvNbclicks = v.findViewById(R.id.tvNbclicks);
        tvPopulaire = v.findViewById(R.id.tvPopulaire);
        tvPopulaireActive = v.findViewById(R.id.tvPopulaireActive);
        tvTete = v.findViewById(R.id.tvTete);
        tvTeteActive = v.findViewById(R.id.tvTeteActive);

        // Assigned before displayUser runs because displayUser falls back to
        // appSingleton.loadCurrentUser when the cached map is null.
        appSingleton = AppSingleton.getInstance(getContext());
        displayUser(appSingleton.userMap);

        //*** Boutons ***//
        Button buttonEditProfil = v.findViewById(R.id.buttonEdit);
        buttonEditProfil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), EditProfilActivity.class);
                // Request code 5 only matters for routing the result; onActivityResult here
                // ignores both codes and always redraws.
                startActivityForResult(i, 5);
            }
        });

        buttonSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), ReglagesActivity.class);
                // Started without a result request, so returning from settings does not pass
                // through onActivityResult and causes no redraw here.
                startActivity(i);
            }
        });

        Button buttonCredits = v.findViewById(R.id.buttonCredits);
        buttonCredits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), CreditsActivity.class);
                startActivityForResult(i, 90);
            }
        });

        Button buttonPremium = v.findViewById(R.id.buttonPremium);
        buttonPremium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), PremiumActivity.class);
                startActivityForResult(i, 60);
            }
        });

        // Each of the three rows spends credits through its own inner listener class below.
        llClickLove.setOnClickListener(new ListenerCLickLoves());
        llPopulaire.setOnClickListener(new ListenerPopulaire());
        llTeteListe.setOnClickListener(new ListenerTeteListe());

        return v;
    }


    /**
     * Adds nothing to the base behaviour; redraws happen only through onActivityResult,
     * reloadDisplay or the listeners' callbacks.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Guards against being called before onCreateView has set appSingleton or before the user
     * exists; unlike displayUser it never starts a load when the map is null.
     */
    public void reloadDisplay(){
        if (appSingleton != null && appSingleton.userMap != null){
            displayUser(appSingleton.userMap);
        }
    }

    /**
     * Sets both credits and clicks to zero on the server, then mirrors the change in the cache and
     * redraws.
     */
    private void resetCreditsTest(){

        Map<String, Object> userMapUpdated = new HashMap<>();
        userMapUpdated.put(FirebaseConstants.DATABASE_USER_NB_CREDITS, 0);
        userMapUpdated.put(FirebaseConstants.DATABASE_USER_NB_CLICK_LOVE, 0);

        MyFirestore.updateUserData(getContext(), userMapUpdated, new MyFirestore.MyCallbackEdit() {
            @Override
            public void callBack(@org.jetbrains.annotations.Nullable String errorMessage) {
                if (errorMessage == null){
                   // Values go into the cache as 0L because displayUser2 casts entries with
                   // (long), which unboxes from Long; an Integer stored here would throw
                   // ClassCastException on the next draw.
                   appSingleton.userMap.put(FirebaseConstants.DATABASE_USER_NB_CREDITS, 0L);
                   appSingleton.userMap.put(FirebaseConstants.DATABASE_USER_NB_CLICK_LOVE, 0L);
                   displayUser(appSingleton.userMap);
                }else{
                    MyFunctions.myAlertMessage(getContext(), errorMessage, "Erreur");
                }
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Redraws for every request code and result, including a cancelled screen; reads the
        // singleton afresh, and a null map makes displayUser load the user first.
        displayUser(AppSingleton.getInstance(getContext()).userMap);

    }

    /**
     * With a non-null map it draws at once; with a null map it loads the current user
     * asynchronously and draws from the singleton's map only when the load reports no error,
     * otherwise it shows the error in an alert.
     */
    public void displayUser(Map<String, Object> userMap){

        if (userMap == null){
            appSingleton.loadCurrentUser(getContext(), new AppSingleton.LoadCallback2() {
                @Override
                public void callBack(@org.jetbrains.annotations.Nullable String errorMessage) {
                    if (errorMessage == null){
                        displayUser2(appSingleton.userMap);
                    }else{
                        MyFunctions.myAlertMessage(getContext(), errorMessage, "Erreur");
                    }
                }
            });
        }else{
            displayUser2(userMap);
        }
    }

    /**
     * Expects a map holding a first name and a birthdate in seconds; the (long) cast unboxes, so a
     * missing birthdate throws NullPointerException before anything is drawn.
     */
    public void displayUser2(Map<String, Object> userMap){

        String name = (String) userMap.get(DATABASE_USER_FIRST_NAME);
        long birthDateLong = (long) userMap.get(DATABASE_USER_BIRTHDATE_SECONDS);
        Date todayDate = new Date();
        long todayDateTime = todayDate.getTime() / 1000;
        long time = todayDateTime - birthDateLong;
        // Divides by 365-day years, ignoring leap days: someone 30 calendar years old has lived
        // about 10957 days, and 10950 days already gives 30, so the shown age goes up about a week
        // before the birthday.
        long age = time / (3600*24*365);
        tvName.setText(name + ", " + String.valueOf(age));

        // Any exception while reading the image references or starting the thumbnail load is
        // caught and dropped, so the credit and boost fields below are still filled.
        try {

            String storageRef = (String) userMap.get(FirebaseConstants.DATABASE_USER_IMAGE_REF);
            // Prefers the small image reference and falls back to the full one when the small one
            // is absent.
            String storageRefMini = (userMap.get(FirebaseConstants.DATABASE_USER_IMAGE_REF_MINI) != null) ? (String) userMap.get(FirebaseConstants.DATABASE_USER_IMAGE_REF_MINI) : storageRef;
            // Thumbnail is requested as a 100dp square converted to pixels for this device, at
            // compression quality 50.
            int w = MyFunctions.convertDpToPixel(100, getContext());
            int h = w;
            int qualityCompression = 50;
            boolean profil = true;
            MyFirebaseStorage.displayImageLight(storageRefMini, imageUser, w, h, qualityCompression, profil);

        }catch (Exception e){

        }


        //Crédits ou abonnement ?
        long todayDateSeconds = new Date().getTime() / 1000;
        long subscriptionEnd = (userMap.get(FirebaseConstants.DATABASE_USER_SUBSCRIPTION_END) != null) ? (long) userMap.get(FirebaseConstants.DATABASE_USER_SUBSCRIPTION_END) : 0;
        // Both values are in seconds; an absent end date becomes 0, so users without one get the
        // credits branch. The subscription counts only while its end is strictly after now.
        if (subscriptionEnd > todayDateSeconds){
            String subscriptionEndStr = MyFunctions.convertDateSecondsToString(subscriptionEnd, "dd/MM/yyyy");
            tvCredits.setText("Jusqu'au " + subscriptionEndStr);
            tvCreditsOrAbonnement.setText("Abonnement");
        }else {
            long nbCredits = (userMap.get(FirebaseConstants.DATABASE_USER_NB_CREDITS) != null) ? (long) userMap.get(FirebaseConstants.DATABASE_USER_NB_CREDITS) : 0L;
            tvCredits.setText(String.valueOf(nbCredits));
            tvCreditsOrAbonnement.setText("Crédits");
        }

        // The click count is shown in both the subscription and the credits case; a missing value
        // shows 0.
        long nbClicks = (userMap.get(FirebaseConstants.DATABASE_USER_NB_CLICK_LOVE) != null) ? (long) userMap.get(FirebaseConstants.DATABASE_USER_NB_CLICK_LOVE) : 0L;
        tvNbclicks.setText(String.valueOf(nbClicks));

        long finPopulaire    = (userMap.get(FirebaseConstants.DATABASE_USER_TIME_END_POPULAIRE) != null) ? (long) userMap.get(FirebaseConstants.DATABASE_USER_TIME_END_POPULAIRE) : 0;

        // The boost counts as active only while its end time is strictly after now; exactly one of
        // the two labels is visible at a time.
        if (finPopulaire > todayDateSeconds){
            tvPopulaireActive.setVisibility(View.VISIBLE);
            tvPopulaire.setVisibility(View.GONE);

        }else{
            tvPopulaire.setVisibility(View.VISIBLE);
            tvPopulaireActive.setVisibility(View.GONE);
        }

        long finTeteListe = (userMap.get(FirebaseConstants.DATABASE_USER_TIME_END_TETE_LISTE) != null) ? (long) userMap.get(FirebaseConstants.DATABASE_USER_TIME_END_TETE_LISTE) : 0;

        // Same rule as the popularity boost, applied to the head-of-list boost and its two labels.
        if (finTeteListe > todayDateSeconds){
            tvTeteActive.setVisibility(View.VISIBLE);
            tvTete.setVisibility(View.GONE);
        }else{
            tvTete.setVisibility(View.VISIBLE);
            tvTeteActive.setVisibility(View.GONE);
        }
    }

    /**
     * Converts credits into clicks at ten credits per click, spending at most 100 credits per tap.
     * With 250 credits it spends 100 for 10 clicks, leaving 150; with 73 it spends 50 for 5; with
     * 37 it spends 30 for 3, leaving 7; with 9 it writes nothing and opens the credits screen
     * instead.
     */
    private class ListenerCLickLoves implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // Does nothing until the user map has been loaded.
            if (appSingleton.userMap == null) return;

            long nbClickLove = (appSingleton.userMap.get(DATABASE_USER_NB_CLICK_LOVE) != null) ? (long) appSingleton.userMap.get(DATABASE_USER_NB_CLICK_LOVE) : 0;
            long nbCredits = (appSingleton.userMap.get(DATABASE_USER_NB_CREDITS) != null) ? (long) appSingleton.userMap.get(DATABASE_USER_NB_CREDITS) : 0;
            long creditOut = 0;
            long nbClickIn = 0;
            Map<String, Object> userMapUpdated = null;
            if (nbCredits >= 100){
                creditOut = 100;
                nbClickIn = 10;
                userMapUpdated = new HashMap<>();
            }else if (nbCredits >= 50){
                creditOut = 50;
                nbClickIn = 5;
                userMapUpdated = new HashMap<>();
            }else if (nbCredits >= 10){
                // Integer division rounds down to a multiple of ten, so balances from 10 to 49
                // give 1 to 4 clicks and keep the remainder below ten.
                creditOut = (nbCredits / 10) * 10;
                nbClickIn = (nbCredits / 10);
                userMapUpdated = new HashMap<>();
            }

            long nbCreditsFinal = nbCredits - creditOut;
            long nbClicksFinal = nbClickLove + nbClickIn;

            // A null map means the balance was under ten credits and none of the branches applied.
            if (userMapUpdated != null){
                userMapUpdated.put(FirebaseConstants.DATABASE_USER_NB_CREDITS,     nbCreditsFinal);
                userMapUpdated.put(FirebaseConstants.DATABASE_USER_NB_CLICK_LOVE,     nbClicksFinal);

                // The progress overlay stays up until the Firestore callback, which dismisses it
                // on both success and error.
                KProgressHUD progressHUD = KProgressHUD.create(v.getContext())
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setAnimationSpeed(2)
                        .setDimAmount(0.5f)
                        .show();
                MyFirestore.updateUserData(v.getContext(), userMapUpdated, new MyFirestore.MyCallbackEdit() {
                    @Override
                    public void callBack(@org.jetbrains.annotations.Nullable String errorMessage) {
                        progressHUD.dismiss();
                        if (errorMessage == null){
                            // The cache is changed only after the server write succeeds, and the
                            // values are boxed as Long to match the casts used when reading.
                            appSingleton.userMap.put(DATABASE_USER_NB_CREDITS, nbCreditsFinal);
                            appSingleton.userMap.put(DATABASE_USER_NB_CLICK_LOVE, nbClicksFinal);
                            displayUser(appSingleton.userMap);
                        }else{
                            MyFunctions.myAlertMessage(getContext(), errorMessage, "Erreur");
                        }
                    }
                });
            }else {
                Intent i = new Intent(getContext(), CreditsActivity.class);
                // Request code 90 routes back through onActivityResult, which redraws with
                // whatever balance the cache then holds.
                startActivityForResult(i, 90);
            }
        }
    }


    /**
     * Buys a four-hour popularity boost for 80 credits after the user confirms in a dialog; below
     * 80 credits it opens the credits screen instead.
     */
    private class ListenerPopulaire implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            if (appSingleton.userMap == null) return;

            long todayDateSeconds = new Date().getTime() / 1000;
            long finPopulaire     = (appSingleton.userMap.get(DATABASE_USER_TIME_END_POPULAIRE) != null) ? (long) appSingleton.userMap.get(DATABASE_USER_TIME_END_POPULAIRE) : 0;

            // A tap while the boost is still running returns without a dialog, so an active boost
            // cannot be extended or stacked.
            if (finPopulaire > todayDateSeconds){
                return;
            }

            long nbCredits = (appSingleton.userMap.get(DATABASE_USER_NB_CREDITS) != null) ? (long) appSingleton.userMap.get(DATABASE_USER_NB_CREDITS) : 0;

            if (nbCredits >= 80){
                // The new balance and the current time are both taken at tap time and captured by
                // the dialog's listener, so they are what gets written even if the user confirms
                // later.
                long nbCreditsFinal   = nbCredits - 80;

                MyFunctions.mypopMessage(getContext(), "Devenez populaire pendant 4 heures pour recevoir un maximum de Click&Love", "Popularité", "OK", "Annuler",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                Map<String, Object> userMapUpdated = new HashMap<>();
                                // Adds 14400 seconds (4 × 3600) to the time read at tap, so the
                                // boost ends four hours after the tap rather than after the
                                // confirmation.
                                final long finPopulaireUpdated = (todayDateSeconds + (3600 * 4));
                                userMapUpdated.put(FirebaseConstants.DATABASE_USER_NB_CREDITS,     nbCreditsFinal);
                                userMapUpdated.put(FirebaseConstants.DATABASE_USER_TIME_END_POPULAIRE,  finPopulaireUpdated);

                                KProgressHUD progressHUD = KProgressHUD.create(getContext())
                                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                        .setAnimationSpeed(2)
                                        .setDimAmount(0.5f)
                                        .show();
                                // Sends only the two changed fields; the cache and the display are
                                // updated only when the callback reports no error.
                                MyFirestore.updateUserData(getContext(), userMapUpdated, new MyFirestore.MyCallbackEdit() {
                                    @Override
                                    public void callBack(@org.jetbrains.annotations.Nullable String errorMessage) {
                                        progressHUD.dismiss();
                                        if (errorMessage == null){
                                            appSingleton.userMap.put(DATABASE_USER_NB_CREDITS, nbCreditsFinal);
                                            appSingleton.userMap.put(DATABASE_USER_TIME_END_POPULAIRE, finPopulaireUpdated);
                                            displayUser(appSingleton.userMap);
                                        }else{
                                            MyFunctions.myAlertMessage(getContext(), errorMessage, "Erreur");
                                        }
                                    }
                                });
                            }

                        }, new DialogInterface.OnClickListener() {
                            // Cancelling the dialog changes nothing on the server or in the cache.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

            }else {
                // Fewer than 80 credits: no dialog, the credits screen opens with request code 90
                // so the display is refreshed on return.
                Intent i = new Intent(getContext(), CreditsActivity.class);
                startActivityForResult(i, 90);
            }
        }
    }

    /**
     * Buys a four-hour head-of-list boost for 100 credits, following the same confirm, write, then
     * cache-update order as the popularity listener.
     */
    private class ListenerTeteListe implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            if (appSingleton.userMap == null) return;

            long todayDateSeconds = new Date().getTime() / 1000;
            long finTeteListe = (appSingleton.userMap.get(DATABASE_USER_TIME_END_TETE_LISTE) != null) ? (long) appSingleton.userMap.get(DATABASE_USER_TIME_END_TETE_LISTE) : 0;

            // A tap while the head-of-list boost is still active returns without showing anything.
            if (finTeteListe > todayDateSeconds){
                return;
            }

            long nbCredits = (appSingleton.userMap.get(DATABASE_USER_NB_CREDITS) != null) ? (long) appSingleton.userMap.get(DATABASE_USER_NB_CREDITS) : 0;

            if (nbCredits >= 100){
                // Computed once at tap; with 130 credits the confirmed write stores 30.
                long nbCreditsFinal   = nbCredits - 100;

                MyFunctions.mypopMessage(getContext(), "Passer en tête en liste pendant 4 heures pour gagner au maximum de visibilité", "Tête de liste", "OK", "Annuler",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                Map<String, Object> userMapUpdated = new HashMap<>();
                                // Ends 14400 seconds after the time read at tap, the same window
                                // as the popularity boost.
                                final long finTeteListeUpdated = (todayDateSeconds + (3600 * 4));
                                userMapUpdated.put(FirebaseConstants.DATABASE_USER_NB_CREDITS,     nbCreditsFinal);
                                userMapUpdated.put(FirebaseConstants.DATABASE_USER_TIME_END_TETE_LISTE,  finTeteListeUpdated);

                                KProgressHUD progressHUD = KProgressHUD.create(getContext())
                                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                        .setAnimationSpeed(2)
                                        .setDimAmount(0.5f)
                                        .show();
                                // On success the new balance and end time are copied into the
                                // shared map and redrawn, on failure the error is shown and the
                                // cache keeps its old values.
                                MyFirestore.updateUserData(getContext(), userMapUpdated, new MyFirestore.MyCallbackEdit() {
                                    @Override
                                    public void callBack(@org.jetbrains.annotations.Nullable String errorMessage) {
                                        progressHUD.dismiss();
                                        if (errorMessage == null){
                                            appSingleton.userMap.put(DATABASE_USER_NB_CREDITS, nbCreditsFinal);
                                            appSingleton.userMap.put(DATABASE_USER_TIME_END_TETE_LISTE, finTeteListeUpdated);
                                            displayUser(appSingleton.userMap);
                                        }else{
                                            MyFunctions.myAlertMessage(getContext(), errorMessage, "Erreur");
                                        }
                                    }
                                });
                            }
                        }, new DialogInterface.OnClickListener() {
                            // Cancelling leaves credits and the boost untouched.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

            }else {
                // Fewer than 100 credits leads to the credits screen; the redraw happens in
                // onActivityResult when it returns.
                Intent i = new Intent(getContext(), CreditsActivity.class);
                startActivityForResult(i, 90);
            }
        }
    }

}
