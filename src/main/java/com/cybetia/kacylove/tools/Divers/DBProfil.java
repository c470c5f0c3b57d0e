package com.cybetia.kacylove.tools.Divers;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_cybetia_kacylove_tools_Divers_DBProfilRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.HashMap;
import java.util.Map;

/**
 * Realm-persisted user profile. Code in this class reads through the realmGet$ accessors rather
 * than the fields. On a managed object the generated proxy overrides these accessors to read
 * stored data, while on an unmanaged instance they return the plain fields.
 */
public class DBProfil extends RealmObject implements com_cybetia_kacylove_tools_Divers_DBProfilRealmProxyInterface {
    /**
     * Primary key, so at most one stored profile exists per user_id. Both lookup helpers query
     * this column.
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

    /**
     * Injects the Realm object context only when this instance is a generated proxy, which means a
     * managed object. Plain instances created with new skip this step.
     */
    public DBProfil() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Finds the profile with this id in the default Realm, or returns null when no row matches.
     * The result belongs to that Realm instance and the thread that opened it.
     */
    public  static  DBProfil objectForPrimaryKey(String userId){
        return Realm.getDefaultInstance() .where(DBProfil.class).equalTo("user_id", userId).findFirst();
    }

    /**
     * Same lookup in a Realm supplied by the caller, so the caller chooses which instance and
     * thread own the result.
     */
    public static DBProfil objectForPrimaryKey(String userId, Realm realm) {
        return realm.where(DBProfil.class).equalTo("user_id", userId).findFirst();
    }

    /**
     * Builds a map keyed by column names. Latitude, longitude, user_forbiden, user_actif and both
     * end times are never included.
     */
    public Map<String,Object> toMap(){
        Map<String,Object> map = new HashMap<>();

        // Values are read through the accessors, so a managed object yields its stored values
        // instead of the unset Java fields.
        map.put("user_id", realmGet$user_id());
        map.put("first_name", realmGet$first_name());
        map.put("image_ref", realmGet$image_ref());
        map.put("sex", realmGet$sex());
        map.put("country", realmGet$country());
        map.put("city", realmGet$city());
        map.put("birthdate_seconds", realmGet$birthdate_seconds());
        map.put("search_femal", realmGet$search_femal());
        map.put("search_mal", realmGet$search_mal());
        map.put("nb_visites", realmGet$nb_visites());
        map.put("nb_likes", realmGet$nb_likes());
        map.put("nb_dislikes", realmGet$nb_dislikes());
        map.put("user_note", realmGet$user_note());
        map.put("is_disaplyed", realmGet$is_disaplyed());
        map.put("image_validate", realmGet$image_validate());
        map.put("user_create_time", realmGet$user_create_time());
        map.put("last_connexion", realmGet$last_connexion());
        map.put("time_seconds_video", realmGet$time_seconds_video());

        // Optional values are added only when present. tumbnail_ref is added only together with
        // video_ref, and it may itself be null in that case.
        if (realmGet$video_ref() != null) {
            map.put("video_ref", realmGet$video_ref());
            map.put("tumbnail_ref", realmGet$tumbnail_ref());
        }
        // Absent text fields are left out of the map entirely instead of being written as null.
        if (realmGet$user_a_propo() != null) {
            map.put("user_a_propo", realmGet$user_a_propo());
        }
        if (realmGet$tags() != null) {
            map.put("tags", realmGet$tags());
        }
        return map;
    }

    /**
     * Accessor overrides that read and write the public fields directly. For managed objects the
     * generated proxy replaces them, so callers should use these rather than the fields.
     */
    @Override
    public long realmGet$birthdate_seconds() {
        return birthdate_seconds;
    }

    @Override
    public String realmGet$city() {
        return city;
    }

    @Override
    public String realmGet$country() {
        return country;
    }

    @Override
    public String realmGet$first_name() {
        return first_name;
    }

    @Override
    public String realmGet$image_ref() {
        return image_ref;
    }

    @Override
    public boolean realmGet$image_validate() {
        return image_validate;
    }

    @Override
    public boolean realmGet$is_disaplyed() {
        return is_disaplyed;
    }

    @Override
    public long realmGet$last_connexion() {
        return last_connexion;
    }

    @Override
    public long realmGet$nb_dislikes() {
        return nb_dislikes;
    }

    @Override
    public long realmGet$nb_likes() {
        return nb_likes;
    }

    @Override
    public long realmGet$nb_visites() {
        return nb_visites;
    }

    @Override
    public boolean realmGet$search_femal() {
        return search_femal;
    }

    @Override
    public boolean realmGet$search_mal() {
        return search_mal;
    }

    @Override
    public String realmGet$sex() {
        return sex;
    }

    @Override
    public String realmGet$tags() {
        return tags;
    }

    @Override
    public long realmGet$time_seconds_video() {
        return time_seconds_video;
    }

    @Override
    public String realmGet$tumbnail_ref() {
        return tumbnail_ref;
    }

    @Override
    public String realmGet$user_a_propo() {
        return user_a_propo;
    }

    @Override
    public boolean realmGet$user_actif() {
        return user_actif;
    }

    @Override
    public long realmGet$user_create_time() {
        return user_create_time;
    }

    @Override
    public boolean realmGet$user_forbiden() {
        return user_forbiden;
    }

    @Override
    public String realmGet$user_id() {
        return user_id;
    }

    @Override
    public double realmGet$user_latitude() {
        return user_latitude;
    }

    @Override
    public double realmGet$user_longitude() {
        return user_longitude;
    }

    @Override
    public long realmGet$user_note() {
        return user_note;
    }

    @Override
    public long realmGet$user_time_end_populaire() {
        return user_time_end_populaire;
    }

    @Override
    public long realmGet$user_time_end_tete_liste() {
        return user_time_end_tete_liste;
    }

    @Override
    public String realmGet$video_ref() {
        return video_ref;
    }

    @Override
    public void realmSet$birthdate_seconds(long birthdate_seconds) {
        this.birthdate_seconds = birthdate_seconds;
    }

    @Override
    public void realmSet$city(String city) {
        this.city = city;
    }

    @Override
    public void realmSet$country(String country) {
        this.country = country;
    }

    @Override
    public void realmSet$first_name(String first_name) {
        this.first_name = first_name;
    }

    @Override
    public void realmSet$image_ref(String image_ref) {
        this.image_ref = image_ref;
    }

    @Override
    public void realmSet$image_validate(boolean image_validate) {
        this.image_validate = image_validate;
    }

    @Override
    public void realmSet$is_disaplyed(boolean is_disaplyed) {
        this.is_disaplyed = is_disaplyed;
    }

    @Override
    public void realmSet$last_connexion(long last_connexion) {
        this.last_connexion = last_connexion;
    }

    @Override
    public void realmSet$nb_dislikes(long nb_dislikes) {
        this.nb_dislikes = nb_dislikes;
    }

    @Override
    public void realmSet$nb_likes(long nb_likes) {
        this.nb_likes = nb_likes;
    }

    @Override
    public void realmSet$nb_visites(long nb_visites) {
        this.nb_visites = nb_visites;
    }

    @Override
    public void realmSet$search_femal(boolean search_femal) {
        this.search_femal = search_femal;
    }

    @Override
    public void realmSet$search_mal(boolean search_mal) {
        this.search_mal = search_mal;
    }

    @Override
    public void realmSet$sex(String sex) {
        this.sex = sex;
    }

    @Override
    public void realmSet$tags(String tags) {
        this.tags = tags;
    }

    @Override
    public void realmSet$time_seconds_video(long time_seconds_video) {
        this.time_seconds_video = time_seconds_video;
    }

    @Override
    public void realmSet$tumbnail_ref(String tumbnail_ref) {
        this.tumbnail_ref = tumbnail_ref;
    }

    @Override
    public void realmSet$user_a_propo(String user_a_propo) {
        this.user_a_propo = user_a_propo;
    }

    @Override
    public void realmSet$user_actif(boolean user_actif) {
        this.user_actif = user_actif;
    }

    @Override
    public void realmSet$user_create_time(long user_create_time) {
        this.user_create_time = user_create_time;
    }

    @Override
    public void realmSet$user_forbiden(boolean user_forbiden) {
        this.user_forbiden = user_forbiden;
    }

    @Override
    public void realmSet$user_id(String user_id) {
        this.user_id = user_id;
    }

    @Override
    public void realmSet$user_latitude(double user_latitude) {
        this.user_latitude = user_latitude;
    }

    @Override
    public void realmSet$user_longitude(double user_longitude) {
        this.user_longitude = user_longitude;
    }

    @Override
    public void realmSet$user_note(long user_note) {
        this.user_note = user_note;
    }

    @Override
    public void realmSet$user_time_end_populaire(long user_time_end_populaire) {
        this.user_time_end_populaire = user_time_end_populaire;
    }

    @Override
    public void realmSet$user_time_end_tete_liste(long user_time_end_tete_liste) {
        this.user_time_end_tete_liste = user_time_end_tete_liste;
    }

    @Override
    public void realmSet$video_ref(String video_ref) {
        this.video_ref = video_ref;
    }
}
