package com.cybetia.kacylove.ui.GeneralUI.Profil;

import android.content.Context;
import android.text.TextUtils;

import com.cybetia.kacylove.tools.Divers.MyFunctions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * The interest catalogue. Each category and each interest key is also the name of a string
 * resource holding its label (values/strings_interets.xml). A user's interests are stored as
 * user_centres_interets.<key> = true.
 */
public class ObjectCentresInterets {

    public ArrayList<String> arrayInteretsCategories = new ArrayList<>();
    /**
     * The interest keys of each category, in the order of arrayInteretsCategories.
     */
    public ArrayList<ArrayList<String>> arrayInterets = new ArrayList<>();

    public ObjectCentresInterets() {
        addCategorie("interet_cat_sport", "interet_football", "interet_course", "interet_natation", "interet_fitness", "interet_danse");
        addCategorie("interet_cat_musique", "interet_afrobeat", "interet_rap", "interet_rnb", "interet_jazz", "interet_gospel");
        addCategorie("interet_cat_sorties", "interet_cinema", "interet_restaurants", "interet_concerts", "interet_soirees", "interet_theatre");
        addCategorie("interet_cat_voyages", "interet_plage", "interet_montagne", "interet_road_trip", "interet_decouverte");
        addCategorie("interet_cat_culture", "interet_lecture", "interet_photographie", "interet_peinture", "interet_mode", "interet_jeux_video");
        addCategorie("interet_cat_maison", "interet_cuisine", "interet_series", "interet_jardinage", "interet_animaux");
    }

    private void addCategorie(String categorie, String... interets) {
        arrayInteretsCategories.add(categorie);
        arrayInterets.add(new ArrayList<>(Arrays.asList(interets)));
    }

    /**
     * Labels of the catalogue keys set to true in the map, in catalogue order. Keys set to false
     * and keys the catalogue does not know are left out.
     */
    public ArrayList<String> getUserArray(Context context, Map<String, Object> centresInterets) {
        ArrayList<String> labels = new ArrayList<>();
        for (ArrayList<String> interets : arrayInterets) {
            for (String key : interets) {
                if (Boolean.TRUE.equals(centresInterets.get(key))) {
                    labels.add(MyFunctions.getLocalizedString(context, key));
                }
            }
        }
        return labels;
    }

    /**
     * The labels joined by '#', e.g. "Football#Jazz#Cinéma" (HomeFragment.getTagDisplay splits
     * on '#').
     */
    public String getTAgsString(Context context, Map<String, Object> centresInterets) {
        return TextUtils.join("#", getUserArray(context, centresInterets));
    }

    /**
     * The labels joined by ", ", for a TextView.
     */
    public String getInteretsString(Context context, Map centresInterets) {
        return TextUtils.join(", ", getUserArray(context, centresInterets));
    }
}
