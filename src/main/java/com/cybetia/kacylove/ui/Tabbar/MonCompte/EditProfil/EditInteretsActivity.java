/*
 * Shows every interest, grouped by category, with one switch per interest preset from the user's
 * cached interests. The choices are saved by the callback stored in callbackBack. The catalogue
 * gives categories and per-category interest lists as parallel lists matched by index. The
 * callback replaces the cached interests map and sends one Firestore field update per interest.
 */
package com.cybetia.kacylove.ui.Tabbar.MonCompte.EditProfil;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.google.firebase.firestore.FieldValue;
import com.cybetia.kacylove.R;
import com.cybetia.kacylove.tools.AppSingleton;
import com.cybetia.kacylove.tools.Firebase.FirebaseConstants;
import com.cybetia.kacylove.tools.Firebase.MyFirestore;
import com.cybetia.kacylove.ui.GeneralUI.GeneralActiviity1;
import com.cybetia.kacylove.ui.GeneralUI.Profil.ObjectCentresInterets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EditInteretsActivity extends GeneralActiviity1 {

    AppSingleton appSingleton;

    /**
     * Every interest row in display order. The save callback reads each row's switch and key from
     * this list.
     */
    private ArrayList<InteretView> arrayListInteretsViews = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_interets);

        getSupportActionBar().setTitle("Centres d'intérêt");

        LinearLayout llInterets = findViewById(R.id.llInterets);

        final ObjectCentresInterets objectCentresInterets = new ObjectCentresInterets();

        appSingleton = AppSingleton.getInstance(this);
        final Map<String, Object> userInterets = (Map) appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_CENTRES_INTERETS);

        // Category i's header is followed by the rows of interest list i, which relies on the two
        // catalogue lists being in the same order.
        for (int i = 0; i < objectCentresInterets.arrayInterets.size(); i++) {
            ArrayList<String> arrayInt = objectCentresInterets.arrayInterets.get(i);
            String categorieName = objectCentresInterets.arrayInteretsCategories.get(i);
            llInterets.addView(new InteretCategorieView(EditInteretsActivity.this, categorieName));
            for (int j = 0; j < arrayInt.size(); j++) {
                String centreInteret = arrayInt.get(j);
                InteretView interetView = new InteretView(EditInteretsActivity.this, centreInteret, userInterets);
                llInterets.addView(interetView);
                arrayListInteretsViews.add(interetView);
            }
        }

        callbackBack = new CallbackBack() {
            @Override
            public void callBack() {

                Map<String, Object> updateHashMap = new HashMap<>();
                Map<String, Object> hashpouInterets = new HashMap<>();
                Map<String, Object> arrayInterets = new HashMap<>();
                // Two maps are built. For the server, dotted paths name single fields inside the
                // interests map: a checked interest is set to true and an unchecked one is removed
                // with FieldValue.delete(). For the cache, every key is stored with true or false.
                // For an unchecked key k, the server map gets "<interests field>.k" set to delete
                // and the cache map gets k set to false.
                for (int i = 0; i < arrayListInteretsViews.size(); i++) {
                    InteretView interetView = arrayListInteretsViews.get(i);
                    boolean checked = interetView.switchInteret.isChecked();
                    if (checked) {
                        hashpouInterets.put(FirebaseConstants.DATABASE_USER_CENTRES_INTERETS + "." + interetView.keyInteret, checked);
                    } else {
                        hashpouInterets.put(FirebaseConstants.DATABASE_USER_CENTRES_INTERETS + "." + interetView.keyInteret, FieldValue.delete());
                    }
                    arrayInterets.put(interetView.keyInteret, checked);
                }

                appSingleton.userMap.put(FirebaseConstants.DATABASE_USER_CENTRES_INTERETS, arrayInterets);

                // No callback is passed, so the outcome of the write is not reported here, and the
                // cache has already been replaced before the write starts.
                MyFirestore.updateUserData(getApplicationContext(), hashpouInterets, null);
            }
        };
    }

}
