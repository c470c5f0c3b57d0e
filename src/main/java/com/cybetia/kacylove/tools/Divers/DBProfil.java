/*
 * Realm object keyed by user_id. Two static lookups return the first match or null: one uses the
 * default Realm and the other uses a Realm supplied by the caller. toMap copies a chosen subset of
 * the fields into a String-keyed map. Optional text fields are added only when they are set.
 */
package com.cybetia.kacylove.tools.Divers;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.HashMap;
import java.util.Map;

/**
 * Realm-persisted user profile.
 */
public class DBProfil extends RealmObject {
    /**
     * Realm keeps this value unique among stored DBProfil objects, and both lookups query it by
     * the name "user_id".
     */
    @PrimaryKey
    public String user_id;
    public String first_name;
    public String image_ref;
    public String video_ref;
    public String tumbnail_ref;
    public String sex;
    public String country;
    public String city;
    public double user_latitude;
    public double user_longitude;
    public long birthdate_seconds;
    public boolean search_femal;
    public boolean search_mal;
    public long nb_visites;
    public long nb_likes;
    public long nb_dislikes;
    public long user_note;
    public boolean is_disaplyed;
    public boolean image_validate;
    public boolean user_forbiden;
    public long time_seconds_video;
    public long user_time_end_tete_liste;
    public long user_time_end_populaire;
    public String user_a_propo;
    public long user_create_time;
    public long last_connexion;
    public boolean user_actif;
    public String tags;

    public  static  DBProfil objectForPrimaryKey(String userId){
        return Realm.getDefaultInstance() .where(DBProfil.class).equalTo("user_id", userId).findFirst();
    }

    /**
     * The result is a managed object of the given realm, so it is usable only while that realm
     * stays open.
     */
    public static DBProfil objectForPrimaryKey(String userId, Realm realm) {
        return realm.where(DBProfil.class).equalTo("user_id", userId).findFirst();
    }

    /**
     * Omits the coordinates, user_forbiden, user_actif and the two user_time_end fields. Primitive
     * fields are boxed, for example a long as Long. Fields put unconditionally appear even when
     * null, because HashMap accepts null values.
     */
    public Map<String,Object> toMap(){
        Map<String,Object> map = new HashMap<>();

        map.put("user_id", user_id);
        map.put("first_name", first_name);
        map.put("image_ref", image_ref);
        map.put("sex", sex);
        map.put("country", country);
        map.put("city", city);
        map.put("birthdate_seconds", birthdate_seconds);
        map.put("search_femal", search_femal);
        map.put("search_mal", search_mal);
        map.put("nb_visites", nb_visites);
        map.put("nb_likes", nb_likes);
        map.put("nb_dislikes", nb_dislikes);
        map.put("user_note", user_note);
        map.put("is_disaplyed", is_disaplyed);
        map.put("image_validate", image_validate);
        map.put("user_create_time", user_create_time);
        map.put("last_connexion", last_connexion);
        map.put("time_seconds_video", time_seconds_video);

        // tumbnail_ref is added only together with video_ref, and then even if it is itself null.
        if (video_ref != null) {
            map.put("video_ref", video_ref);
            map.put("tumbnail_ref", tumbnail_ref);
        }
        // A null about text or tags leaves the key out of the map rather than mapping it to null.
        if (user_a_propo != null) {
            map.put("user_a_propo", user_a_propo);
        }
        if (tags != null) {
            map.put("tags", tags);
        }
        return map;
    }
}
