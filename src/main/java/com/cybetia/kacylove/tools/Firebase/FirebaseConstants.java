/*
 * Declares fixed strings that name storage paths, record keys and the allowed values of some keys.
 * The inline comments group them into notifications, discussions, messages, reports, videos,
 * images and user profile data. The class holds no logic, and every member is a public static
 * String. Other code reads these exact texts, so changing a value changes which stored key or
 * value is read and written, while renaming a field changes nothing stored.
 */
package com.cybetia.kacylove.tools.Firebase;

/**
 * Every member is static, so no instance is needed; callers read the fields as
 * FirebaseConstants.NAME.
 */
public class FirebaseConstants {
    /**
     * The same text "users" is also the value of DATABASE_DISCUSSION_USERS and
     * DATABASE_PARRAINAGES_USERS, so a string equal to "users" cannot tell the three apart, and
     * editing one value does not change the others.
     */
    public static String DATABASE_PATH_USERS = "users";
    public static String DATABASE_PATH_VISITES_USERS = "visites_users";
    public static String DATABASE_PATH_CREDITS_PARRAINAGE = "credits_parrainage";
    public static String DATABASE_PATH_IMAGES = "images";
    public static String DATABASE_PATH_NOTIFICATIONS = "notifications";
    /**
     * The three DATABASE_NOTIFICATIONS_TYPE_ constants that follow are the values listed for this
     * key; a new notification kind needs a new value beside them.
     */
    public static String DATABASE_NOTIFICATIONS_TYPE = "notif_type";
    public static String DATABASE_NOTIFICATIONS_TYPE_CLICK_LOVE = "type_click_love";
    public static String DATABASE_NOTIFICATIONS_TYPE_CHAT = "type_chat";
    public static String DATABASE_NOTIFICATIONS_TYPE_ADMIN = "type_admin";
    /**
     * The notification field keys from here to DATABASE_NOTIFICATIONS_KEY are camelCase, while
     * most other keys are snake_case; the exact letter case is part of the key text.
     */
    public static String DATABASE_NOTIFICATIONS_TITLE = "notifTitle";
    public static String DATABASE_NOTIFICATIONS_BODY = "notifBody";
    public static String DATABASE_NOTIFICATIONS_DATE = "notifDate";
    public static String DATABASE_NOTIFICATIONS_ID_DEST = "notifDest";
    public static String DATABASE_NOTIFICATIONS_ID_SOURCE = "notifSource";
    public static String DATABASE_NOTIFICATIONS_KEY = "notifKey";
    /**
     * The value "messages_groups" does not follow the field name, so match stored data by the
     * value, not the name.
     */
    public static String DATABASE_PATH_DISCUSSIONS = "messages_groups";
    public static String DATABASE_PATH_SIGNALEMENTS = "signalements";

    //USERS DISCUSSIONS
    public static String DATABASE_DISCUSSION_USERS = "users";
    public static String DATABASE_DISCUSSION_DISPLAY_MATCH = "display_match";
    public static String DATABASE_DISCUSSION_LIKES = "discussion_likes";
    public static String DATABASE_DISCUSSION_CLICK_N_LOVE = "discussion_click_n_love";
    public static String DATABASE_DISCUSSION_ID = "discussion_id";
    public static String DATABASE_DISCUSSION_LAST_MESSAGE = "last_message";
    public static String DATABASE_DISCUSSION_LAST_MESSAGE_USER = "last_message_user";
    public static String DATABASE_DISCUSSION_BLOCKED_USERS = "blocked_users";

    //MESSAGES DISCUSSIONS
    public static String DATABASE_DISCUSSIONS_MESSAGES = "messages";
    public static String DATABASE_TIMESTAMP = "timestamp";
    public static String DATABASE_MESSAGE_ID = "message_id";
    public static String DATABASE_TIMESTAMP_VISITES = "timestamp_visites";
    /**
     * Another constant whose value is "users"; see DATABASE_PATH_USERS.
     */
    public static String DATABASE_PARRAINAGES_USERS = "users";
    /**
     * Message type key; DATABASE_MESSSAGE_TYPE_TEXT, _IMAGE and _AUDIO are its listed values, each
     * paired by name with one content key below: text, image_ref or audio_ref.
     */
    public static String DATABASE_MESSSAGE_TYPE = "type";
    public static String DATABASE_MESSSAGE_TYPE_TEXT = "type_text";
    public static String DATABASE_MESSSAGE_TYPE_IMAGE = "type_image";
    public static String DATABASE_MESSSAGE_TYPE_AUDIO = "type_audio";
    public static String DATABASE_MESSSAGE_TEXT = "text";
    /**
     * Same text "image_ref" as DATABASE_USER_IMAGE_REF, so both constants name an identical key.
     */
    public static String DATABASE_MESSSAGE_IMAGE_REF = "image_ref";
    public static String DATABASE_MESSSAGE_AUDIO_REF = "audio_ref";

    // FOR VIDEOS_PATH FOR QUESTIONS
    public static String DATABASE_VIDEOS_QUESTIONS_PATH = "videos";


    // FOR SIGNALEMENTS
    public static String DATABASE_USER_ID = "user_id";
    public static String DATABASE_IMAGE_ID = "image_id";
    public static String DATABASE_VIDEO_ID = "video_id";
    public static String DATABASE_DOCUMENT_ID = "document_id";
    public static String DATABASE_SIGNALEMENT_USER_SRC = "signalement_user_src";
    public static String DATABASE_SIGNALEMENT_USER_DEST = "signalement_user_dest";
    public static String DATABASE_SIGNALEMENT_TREATED = "signalement_treated";
    public static String DATABASE_SIGNALEMENT_DESCRIPTION = "signalement_description";

    //FOR VIDEOS
    public static String DATABASE_VIDEO_QUESTION = "question";
    public static String DATABASE_VIDEO_PRESENTATION = "video_presentation";
    public static String DATABASE_VIDEO_REF = "video_ref";
    public static String DATABASE_VIDEO_INDICE = "indice";
    /**
     * The stored text is "tumbnail_ref", spelled differently from the field name; the string, not
     * the field name, is what other code matches.
     */
    public static String DATABASE_VIDEO_TUBMNAIL = "tumbnail_ref";
    public static String DATABASE_TIME_SECONDS_VIDEO = "time_seconds_video";
    /**
     * Same value "video_validate" as DATABASE_VIDEOS_VALIDATE in the VIDEOS VALIDATE group.
     */
    public static String DATABASE_VIDEO_VALIDATE = "video_validate";
    public static String DATABASE_VIDEO_REJECTED = "video_rejected";

    //VIDEOS VALIDATE
    public static String DATABASE_VIDEOS_VALIDATE = "video_validate";

    //FOR USER IMAGES AND VIDEO
    public static String DATABASE_USER_PATH_ACTIONS = "user_actions";
    public static String DATABASE_USER_PATH_VIDEOS = "user_videos";
    public static String DATABASE_USER_IMAGE_REF = "image_ref";
    public static String DATABASE_USER_IMAGE_REF_MINI = "image_ref_mini";
    public static String DATABASE_USER_IMAGE_VERIFICATION_REF = "image_verification_ref";
    public static String DATABASE_TIMESTAMP_VALIDATE = "timestamp_validate";
    public static String DATABASE_USER_ADMIN = "user_admin";
    /**
     * The two hidden-flag keys mix styles, "admin_hiden" in snake_case and "timestampHiden" in
     * camelCase; both are used exactly as written.
     */
    public static String DATABASE_USER_ADMIN_HIDDEN = "admin_hiden";
    public static String DATABASE_USER_ADMIN_HIDDEN_TIMESTAMP = "timestampHiden";
    public static String DATABASE_TIMESTAMP_ADMIN = "timestamp_admin";
    public static String DATABASE_IMAGE_ADMIN_HIDDEN = "image_admin_hidden";
    public static String DATABASE_IMAGE_URL = "image_url";
    public static String DATABASE_IMAGE_VALIDATE = "image_validate";


    // ANDROID OR IOS
    public static String DATABASE_ANDROID = "android";
    public static String DATABASE_IOS = "ios";

    //FOR USER INFO
    public static String DATABASE_TIMESTAMP_IMAGE = "timestamp_image";
    public static String DATABASE_USER_BASE = "user_base";
    public static String DATABASE_USER_ACTIF = "user_actif";
    public static String DATABASE_USER_DELETED = "user_deleted";
    /**
     * The stored key is "user_forbiden", which is not spelled the way the field name is.
     */
    public static String DATABASE_USER_FORBIDDEN = "user_forbiden";
    public static String DATABASE_USER_INFO_CHOICE = "user_info_choice";
    public static String DATABASE_USER_LOCATION_LATITUDE = "user_latitude";
    public static String DATABASE_USER_LOCATION_LONGITUDE = "user_longitude";
    public static String DATABASE_USER_DEVICE = "user_device";
    public static String DATABASE_USER_CREATE_TIME = "user_create_time";
    public static String DATABASE_USER_FIRST_NAME = "first_name";
    public static String DATABASE_USER_SUBSCRIPTION_END = "user_subscription_end";
    public static String DATABASE_USER_SUBSCRIPTION_START = "user_subscription_start";
    public static String DATABASE_USER_DESCRIPTION_VALIDATE = "description_validate";
    public static String DATABASE_USER_A_PROPO = "user_a_propo";
    public static String DATABASE_USER_MES_INFOS = "user_mes_infos";
    public static String DATABASE_USER_CENTRES_INTERETS = "user_centres_interets";
    public static String DATABASE_USER_SEX = "sex";
    /**
     * Sex codes are single letters, "f" here and "m" in DATABASE_USER_SEX_MAL;
     * DATABASE_USER_NEWSLETTER sits between the two.
     */
    public static String DATABASE_USER_SEX_FEMAL = "f";
    public static String DATABASE_USER_NEWSLETTER = "user_newsletter";
    public static String DATABASE_USER_SEX_MAL = "m";
    /**
     * Search preference keys: "search_sex" plus the two flags "search_femal" and "search_mal".
     */
    public static String DATABASE_USER_SEARCH_SEX = "search_sex";
    public static String DATABASE_USER_SEARCH_FEMAL = "search_femal";
    public static String DATABASE_USER_SEARCH_MAL = "search_mal";
    public static String DATABASE_USER_TRANCHE_AGE = "user_tranche_age";
    public static String DATABASE_USER_MAIL = "mail";
    public static String DATABASE_USER_PHONE = "phone";
    public static String DATABASE_USER_CITY = "city";
    public static String DATABASE_USER_CODE_CITY = "city_code";
    public static String DATABASE_USER_COUNTRY = "country";
    public static String DATABASE_USER_ISO_COUNTRY = "iso_country";
    public static String DATABASE_USER_TOKEN_NOTIF = "token_notif";
    public static String DATABASE_USER_NOTIFICATION = "user_notification";
    public static String DATABASE_USER_NB_VISITES = "nb_visites";
    public static String DATABASE_USER_NB_LIKES = "nb_likes";
    public static String DATABASE_USER_NB_DISLIKES = "nb_dislikes";
    public static String DATABASE_USER_NB_CREDITS = "user_credits";
    /**
     * The three action_type_ values here are listed for the "action_type" key held in
     * DATABASE_USER_ACTION_TYPE.
     */
    public static String DATABASE_USER_ACTION_TYPE_DISLIKE = "action_type_dislike";
    public static String DATABASE_USER_ACTION_TYPE_LIKE = "action_type_like";
    public static String DATABASE_USER_ACTION_TYPE_CLICKNLOVE = "action_type_clicknlove";
    public static String DATABASE_USER_ACTION_TYPE = "action_type";
    public static String DATABASE_USER_NB_CLICK_LOVE = "user_nb_click_loves";
    public static String DATABASE_USER_CONNEXION_TYPE = "type_connexion";
    /**
     * Connection-type values start with a capital letter ("Facebook", "Sms"), unlike the lowercase
     * keys, so case-sensitive comparisons must use these exact strings.
     */
    public static String DATABASE_USER_CONNEXION_TYPE_FACEBOOK = "Facebook";
    public static String DATABASE_USER_CONNEXION_TYPE_SMS = "Sms";
    public static String DATABASE_USER_DEEP_LINK = "user_deep_link";
    public static String DATABASE_TIMESTAMP_CONNEXION = "timestamp_connexion";
    public static String DATABASE_USER_NOTE = "user_note";
    /**
     * "birthdate_seconds" and "birthdate_seconds_new" are two distinct keys, not aliases of one
     * another.
     */
    public static String DATABASE_USER_BIRTHDATE_SECONDS = "birthdate_seconds";
    public static String DATABASE_USER_BIRTHDATE_SECONDS_NEW = "birthdate_seconds_new";
    public static String DATABASE_USER_TIME_END_POPULAIRE = "user_time_end_populaire";
    public static String DATABASE_USER_TIME_END_TETE_LISTE = "user_time_end_tete_liste";
}
