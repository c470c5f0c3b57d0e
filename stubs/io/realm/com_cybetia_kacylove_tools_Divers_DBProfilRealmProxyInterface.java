// Stand-in for the interface Realm's annotation processor generates from DBProfil: its realmGet$/realmSet$ accessor pairs.
package io.realm;

public interface com_cybetia_kacylove_tools_Divers_DBProfilRealmProxyInterface {
    long realmGet$birthdate_seconds();

    void realmSet$birthdate_seconds(long value);

    String realmGet$city();

    void realmSet$city(String value);

    String realmGet$country();

    void realmSet$country(String value);

    String realmGet$first_name();

    void realmSet$first_name(String value);

    String realmGet$image_ref();

    void realmSet$image_ref(String value);

    boolean realmGet$image_validate();

    void realmSet$image_validate(boolean value);

    boolean realmGet$is_disaplyed();

    void realmSet$is_disaplyed(boolean value);

    long realmGet$last_connexion();

    void realmSet$last_connexion(long value);

    long realmGet$nb_dislikes();

    void realmSet$nb_dislikes(long value);

    long realmGet$nb_likes();

    void realmSet$nb_likes(long value);

    long realmGet$nb_visites();

    void realmSet$nb_visites(long value);

    boolean realmGet$search_femal();

    void realmSet$search_femal(boolean value);

    boolean realmGet$search_mal();

    void realmSet$search_mal(boolean value);

    String realmGet$sex();

    void realmSet$sex(String value);

    String realmGet$tags();

    void realmSet$tags(String value);

    long realmGet$time_seconds_video();

    void realmSet$time_seconds_video(long value);

    String realmGet$tumbnail_ref();

    void realmSet$tumbnail_ref(String value);

    String realmGet$user_a_propo();

    void realmSet$user_a_propo(String value);

    boolean realmGet$user_actif();

    void realmSet$user_actif(boolean value);

    long realmGet$user_create_time();

    void realmSet$user_create_time(long value);

    boolean realmGet$user_forbiden();

    void realmSet$user_forbiden(boolean value);

    String realmGet$user_id();

    void realmSet$user_id(String value);

    double realmGet$user_latitude();

    void realmSet$user_latitude(double value);

    double realmGet$user_longitude();

    void realmSet$user_longitude(double value);

    long realmGet$user_note();

    void realmSet$user_note(long value);

    long realmGet$user_time_end_populaire();

    void realmSet$user_time_end_populaire(long value);

    long realmGet$user_time_end_tete_liste();

    void realmSet$user_time_end_tete_liste(long value);

    String realmGet$video_ref();

    void realmSet$video_ref(String value);
}
