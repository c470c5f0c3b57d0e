/*
 * A process-wide holder for the signed-in user's Firestore document, their per-user actions, and
 * lists of discussions, likes and click&love entries, backed by a local Realm cache of other
 * profiles. Profile loaders query the visits collection by country, sex preference and age
 * bracket, write every result into Realm through insertUserMap inside one transaction, and persist
 * the newest seen timestamp in shared preferences so the next page starts after it.
 * reloadDiscussions sorts each discussion into the lists, fetching a missing profile first, then
 * notifies the two discussion callback fields. buyClickLove and convertirCreditsToCNLove spend
 * subscription time, click&love counts, credits or daily free clicks, changing userMap at once and
 * Firestore asynchronously. userMap must be loaded by loadUserData or loadCurrentUser before any
 * method that reads it.
 */
package com.cybetia.kacylove.tools;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.StorageException;
import com.cybetia.kacylove.tools.Divers.DBProfil;
import com.cybetia.kacylove.tools.Divers.MyFunctions;
import com.cybetia.kacylove.tools.Firebase.MyFirebaseLogin;
import com.cybetia.kacylove.tools.Firebase.MyFirebaseStorage;
import com.cybetia.kacylove.tools.Firebase.MyFirestore;
import com.cybetia.kacylove.ui.GeneralUI.Profil.ObjectCentresInterets;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import static com.cybetia.kacylove.tools.Divers.MyFunctions.convertDateSecondsToString;
import static com.cybetia.kacylove.tools.Firebase.FirebaseConstants.*;

public class AppSingleton {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference to a
     * half-built instance.
     */
    private static volatile AppSingleton instance;
    /**
     * Holds the application context rather than the caller's, so no Activity is kept alive by the
     * singleton; insertUserMap uses it to build tag strings.
     */
    private Context mContext;
    /**
     * Opened once in the constructor and shared by every loader below. A Realm instance is bound
     * to the thread that opened it, so all writes here must run on that thread.
     */
    public Realm realmGeneral;
    /**
     * The current user's Firestore document, null until loadUserData or loadCurrentUser succeeds;
     * the spending, token and profile-loading methods read fields from it directly.
     */
    public Map<String, Object> userMap;
    /**
     * Keyed by the other user's id, each value being an action map carrying
     * DATABASE_USER_ACTION_TYPE; updateUsersActions replaces the whole map, addUserAction adds or
     * overwrites one entry.
     */
    public Map<String,Object> userActions = new HashMap<>();
    /**
     * Creation-time cursor in seconds for loadAllprofilsNew, persisted under
     * "time_profil_inscription" and only ever moved forward.
     */
    private long lastTime=0;

    //ANDROID: DEBUG
    public static boolean IS_TESTING = false;
    public static boolean IS_DEBUG = false;
    public static boolean IS_ADMIN = false;
    public static String COUNTRY_DEBUG = "ROMANTIC_COUNTRY";  //Default: ROMANTIC_COUNTRY // CAMEROUN_COUNTRY

    /**
     * Preference key holding the seconds cursor that loadAllprofilsNew turns into lastDate; the
     * constructor resets it to 0 when IS_TESTING is set.
     */
    public static String KEY_LAST_TIME = "key_lasttime_new2";
    /**
     * Preference key for the video cursor that loadAllprofilsVideos reads before a query and
     * raises after a page with newer video times.
     */
    public static String KEY_LAST_TIME_VIDEO = "key_lasttime_new_videos";
    /**
     * buyClickLove uses this as the starting count the first time a free click is asked for on a
     * given day.
     */
    public static long NB_FREE_CLICKS_DAY = 3; //Nombre de clicks gratuis par jour
    public static long NB_FREE_CLICKS_FIRST = 5;  //Nombre de click organisque, des le premier jour
    public static long NB_FREE_CLICKS_VIDEO = 3; //nb de click graitui pour avoir une video
    public static long NB_CREDITS_PARRAINAGE = 250; //Nb de Credits gagnnees pour un partage
    public static long VIDEO_REWARD = 50;   //Nb de credtis gagnes pour une video validee
    /**
     * Profiles fetched through loadUsersQueue, keyed by user id; any entry, including one flagged
     * "erreur", makes the queue skip fetching that id again.
     */
    public Map<String, Map<String, Object>> mapUsersCache = new HashMap<>();
    /**
     * The four collections below are rebuilt from nothing on each successful reloadDiscussions and
     * filled by addDiscussion.
     */
    public ArrayList<Map<String,Object>> allDiscussions = new ArrayList<>();
    public ArrayList<Map<String,Object>> allLikesRecus = new ArrayList<>();
    public ArrayList<Map<String,Object>> allClickAndLoves = new ArrayList<>();
    /**
     * Unlike the lists, keeps every discussion keyed by the other user's id, before any activity,
     * image or dislike filter.
     */
    public Map<String, Object> allInteractionsRecus = new HashMap<>();
    public ArrayList<Map<String,Object>> allVisites = new ArrayList<>();

    public boolean shouldReloadHome=false;
    /**
     * Guard flags that stop loadAllprofilsNew and loadAllprofilsVideos from starting a second
     * query while one is pending; each is cleared at the top of its completion listener.
     */
    public boolean isLoadingNew = false;
    public boolean isLoadingVideo = false;

    /**
     * Last persisted cursors in seconds, kept in fields so the anonymous completion listeners can
     * compare and advance them.
     */
    public long lastDateTimeSeconds;
    public long lastDateTimeSecondsVideo;

    public MyAdmobObject myAdmobObject;

    //Share
    public static String DYNAMIC_LINK = "https://dating-app.example/link"; //URL for link
    public static String ANDROID_SCHEME = "com.cybetia.kacylove"; //PackageName android
    public static String IOS_SCHEME = "com.cybetia.kacylove"; //PackageName ios
    public static String WEB_SITE_AUTORITY = "dating-app.example"; //Nom du site web
    public static String SHARE_ID_USER = "resu"; //Parametre de link

    public String currentDeepLink; //URL d'invitation

    /**
     * FIFO of user ids for loadUsersQueue; the head is removed only after its fetch finishes, so
     * ids are processed one at a time in arrival order.
     */
    private ArrayList<String> usersToLoad = new ArrayList<>();
    private boolean isLoadingProfils = false;

    /**
     * Turns a user's interests map into the "tags" string that insertUserMap stores with each
     * profile.
     */
    private ObjectCentresInterets objectCentresInterets = new ObjectCentresInterets();

    public ArrayList<Map<String,Object>> arrayHome = new ArrayList<>();
    public int indiceHome = 0;

    public ListenerRegistration registration;
    public ListenerRegistration allusersRegistration;

    /**
     * Private so the only way in is getInstance; the testing branch zeroes the new-profile cursor
     * and empties the whole Realm so every profile is downloaded again.
     */
    private AppSingleton(Context context) {
        mContext = context.getApplicationContext();
        realmGeneral = Realm.getDefaultInstance();

        if (IS_TESTING) {
            MyFunctions.setObjectSharedPreferences(mContext, KEY_LAST_TIME, 0L);

            realmGeneral.beginTransaction();
            realmGeneral.deleteAll();
            realmGeneral.commitTransaction();

        }

    }


    /**
     * The context only matters on the first call, which creates the instance; later calls return
     * the existing one whatever context they pass.
     */
    public static final AppSingleton getInstance(Context context) {
        if (instance == null) {
            synchronized (AppSingleton.class) {
                if (instance == null) {
                    instance = new AppSingleton(context);
                }
            }
        }
        return instance;
    }


    /**
     * Refreshes userMap only when a document comes back; on failure the previous userMap stays in
     * place, and the callback receives the error string in both cases.
     */
    public void loadCurrentUser(Context context, LoadCallback2 callback) {
        MyFirestore.getDataForPath(DATABASE_PATH_USERS + "/" + MyFirebaseLogin.getUserId(), new MyFirestore.MyCallback() {
            @Override
            public void callBack(Map<String, Object> map, String error) {
                if (map != null) {
                    userMap = map;
                    callback.callBack(error);
                } else {
                    callback.callBack(error);
                }

            }
        });
    }


    //------------------------ Gestion des discussions
    public MyCallBackDiscussions callBackDiscussions;
    /**
     * Listeners set by the screens showing discussions; either may be null, and both are called
     * after a reload and after each late-arriving discussion.
     */
    public MyCallBackDiscussions callBackDiscussionsTab;


    /**
     * Reads every discussion once and rebuilds the lists. A discussion whose other profile is
     * already in Realm is classified now; otherwise its profile is fetched first and it is
     * classified when that returns.
     */
    public void reloadDiscussions() {

        MyFirestore.loadAllDiscussionOnce(new MyFirestore.MyCallbackArray() {
            @Override
            public void callBack(ArrayList<Map<String, Object>> array, String error) {

                // On an error or null result nothing is reset and no callback runs, so screens
                // keep showing the previous lists.
                if (error == null && array != null) {

                    // New list objects rather than clear(), so any holder of the old lists keeps
                    // its snapshot while these are refilled.
                    allDiscussions = new ArrayList<>();
                    allLikesRecus = new ArrayList<>();
                    allClickAndLoves = new ArrayList<>();
                    allInteractionsRecus = new HashMap<>();
                    for (int i = 0; i < array.size(); i++) {
                        Map<String, Object> map = array.get(i);
                        // The users array holds the two participants; the one that is not the
                        // signed-in user is the other party. Example: [me, B] gives B at index 0;
                        // [B, me] finds me at index 0 and takes index 1, B.
                        ArrayList<String> users = (ArrayList<String>) map.get(DATABASE_DISCUSSION_USERS);
                        String idOtherUser = users.get(0);
                        if (idOtherUser.equals(MyFirebaseLogin.getUserId())) {
                            idOtherUser = users.get(1);
                        }

                        allInteractionsRecus.put(idOtherUser, map);


                        DBProfil dbProfil = DBProfil.objectForPrimaryKey(idOtherUser);

                        // The cached path passes callback false because the notification below
                        // covers it; the fetch path returns later and notifies on its own through
                        // addDiscussion.
                        if (dbProfil != null) {
                            addDiscussion(map, false);
                        } else {
                            loadAndInsertDbProfil(idOtherUser, map);
                        }
                    }

                    // Fires once after the loop, so discussions still waiting for a profile fetch
                    // are not yet in the lists at this point.
                    if (callBackDiscussions != null) {
                        callBackDiscussions.call();
                    }

                    if (callBackDiscussionsTab != null) {
                        callBackDiscussionsTab.call();
                    }
                }
            }
        });
    }

    /**
     * Fetches the other user's profile through MyFirestore.loadNbVisites and writes it to Realm,
     * then classifies the pending discussion with notification, since it arrives after the
     * reload's own callbacks.
     */
    public void loadAndInsertDbProfil(String idOtherUser, Map<String, Object> myMapDiscussion) {
        MyFirestore.loadNbVisites(idOtherUser, new MyFirestore.MyCallback() {
            @Override
            public void callBack(Map<String, Object> mapUser, String error) {
                if (mapUser != null) {
                    try {
                        // Joins a transaction already open on the shared Realm; on any exception
                        // the transaction is still committed so later writers do not find it left
                        // open.
                        if (!realmGeneral.isInTransaction())
                            realmGeneral.beginTransaction();
                        insertUserMap(mapUser, realmGeneral);
                        realmGeneral.commitTransaction();
                    } catch (Exception ignored) {
                        if (realmGeneral.isInTransaction())
                            realmGeneral.commitTransaction();
                    }
                }

                // Re-read after the insert because insertUserMap deletes inactive users instead of
                // storing them; in that case this is null and the discussion is left out of every
                // list.
                DBProfil dbProfil = DBProfil.objectForPrimaryKey(idOtherUser);
                if (dbProfil != null) {
                    if (myMapDiscussion != null) {
                        addDiscussion(myMapDiscussion, true);
                    }
                }
            }
        });
    }

    /**
     * Sorts one discussion into allClickAndLoves, allDiscussions and allLikesRecus from the
     * click&love and like maps, both keyed by user id. Callers check that the other user's
     * DBProfil exists before calling.
     */
    private void addDiscussion(Map<String, Object> myMapDiscussion, boolean callback) {
        ArrayList<String> users = (ArrayList<String>) myMapDiscussion.get(DATABASE_DISCUSSION_USERS);
        String idOtherUser = users.get(0);
        if (idOtherUser.equals(MyFirebaseLogin.getUserId())) {
            idOtherUser = users.get(1);
        }

        Map<String, Object> clickAndLove = (Map<String, Object>) myMapDiscussion.get(DATABASE_DISCUSSION_CLICK_N_LOVE);
        Map<String, Object> like = (Map<String, Object>) myMapDiscussion.get(DATABASE_DISCUSSION_LIKES);


        DBProfil dbProfil = DBProfil.objectForPrimaryKey(idOtherUser);
        // Only active profiles with a validated image are listed; others are skipped entirely,
        // though callbacks still fire if requested.
        if (dbProfil.user_actif && dbProfil.image_validate) {
            if (!idOtherUser.equals(MyFirebaseLogin.getUserId())) {
                String lastMessage = (String) myMapDiscussion.get(DATABASE_DISCUSSION_LAST_MESSAGE);


                // Defaults to empty when the user has no action for this person; the catch absorbs
                // the null action map in that case.
                String typeAction = "";
                try {
                    Map<String, Object> mapAction = (Map<String, Object>) userActions.get(idOtherUser);
                    typeAction = (String) mapAction.get(DATABASE_USER_ACTION_TYPE);
                } catch (Exception e) {

                }

                //J'ai un click and love, j'ai envoye, j'ai lu j'ai repondu
                if (!typeAction.equals(DATABASE_USER_ACTION_TYPE_DISLIKE)) {
                    // A disliked user is kept out of click&love and discussion lists. If the other
                    // user sent a click&love and the current user has sent neither click&love nor
                    // like, it is a new click&love; otherwise it is a discussion. Example:
                    // clickAndLove {B}, like null gives allClickAndLoves.
                    if (clickAndLove != null && clickAndLove.get(idOtherUser)!=null) {

                        if (clickAndLove.get(MyFirebaseLogin.getUserId()) == null
                                && (like == null || like.get(MyFirebaseLogin.getUserId()) == null)) {  //Aucune de mes actions
                            allClickAndLoves.add(myMapDiscussion); // Nouveux click and love pour moi

                        } else {
                            // Whether or not a last message exists, the discussion goes into
                            // allDiscussions.
                            if (lastMessage != null) {
                                allDiscussions.add(myMapDiscussion); //Discussion commencee
                            }else {
                                allDiscussions.add(myMapDiscussion);
                            }
                        }
                    } else {
                        // Without a click&love from the other user, it counts as a discussion only
                        // when they liked and the current user answered with a click&love; a like
                        // alone adds nothing here.
                        if (like != null && like.get(idOtherUser)!=null) {
                            if (clickAndLove!= null && clickAndLove.get(MyFirebaseLogin.getUserId()) != null) {
                                if (lastMessage != null) {
                                    allDiscussions.add(myMapDiscussion); //Discussion commencee
                                }else {
                                    allDiscussions.add(myMapDiscussion);
                                }
                            }
                        }
                    }
                }

                // Applied after and apart from the dislike check, so a liked discussion can sit in
                // both allDiscussions and allLikesRecus, and a disliked sender still appears here.
                if (like != null && like.get(idOtherUser)!=null) {
                    allLikesRecus.add(myMapDiscussion);
                }

            }
        }

        // True only on the fetch path from loadAndInsertDbProfil, so each late discussion triggers
        // one refresh of both screens.
        if (callback) {
            if (callBackDiscussions != null)
                callBackDiscussions.call();

            if (callBackDiscussionsTab != null)
                callBackDiscussionsTab.call();
        }
    }


    /**
     * Replaces the map instead of merging; a null array leaves it empty, and when two entries
     * share an id the later one wins.
     */
    public void updateUsersActions(ArrayList<Map<String, Object>> array) {
        userActions = new HashMap<>();

        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                Map<String, Object> map = array.get(i);
                String idUser = (String) map.get(DATABASE_USER_ID);
                userActions.put(idUser, map);
            }

        }

    }

    /**
     * Adds or replaces one user's action locally without touching Firestore.
     */
    public void addUserAction(String idUser, Map<String,Object> map){
        if (userActions==null){
            userActions= new HashMap<>();
        }

        userActions.put(idUser,map);
    }

    /**
     * Returns the stored action maps in the map's iteration order, which a HashMap does not
     * define.
     */
    public ArrayList<Map<String,Object>> getUsersActions(){
        ArrayList<Map<String,Object>> array= new ArrayList<>();

        Set<String> keys = userActions.keySet();
        for (String key : keys){
            array.add((Map<String,Object>)userActions.get(key));
        }
        return array;
    }

    /**
     * Keeps like and click&love actions and sorts them newest first; with a null map the result is
     * empty.
     */
    public ArrayList<Map<String,Object>> getUsersLikeActions(){
        ArrayList<Map<String,Object>> array= new ArrayList<>();

        if (userActions!=null) {
            Set<String> keys = userActions.keySet();
            for (String key : keys) {
                Map<String,Object> map = (Map<String,Object>)userActions.get(key);

                String typeLike = (String) map.get(DATABASE_USER_ACTION_TYPE);
                if (typeLike.equals(DATABASE_USER_ACTION_TYPE_LIKE) || typeLike.equals(DATABASE_USER_ACTION_TYPE_CLICKNLOVE)) {
                    array.add(map);
                }
            }


            Collections.sort(array, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> u1, Map<String, Object> u2) {
                    // An action with no readable Timestamp counts as now, so it sorts ahead of
                    // every dated action. Example: u1 at 1000 s and u2 at 2000 s give 1000 < 2000,
                    // return 1, so u2 comes first.
                    long secondsUsera = new Date().getTime()/1000;
                    try { secondsUsera = ((Timestamp) u1.get(DATABASE_TIMESTAMP)).getSeconds();}catch (Exception ignored){}


                    long secondsUserB =  new Date().getTime()/1000;
                    try {secondsUserB = ((Timestamp) u2.get(DATABASE_TIMESTAMP)).getSeconds();}catch (Exception ignored){}


                    if (secondsUsera < secondsUserB)
                        return 1;
                    else if (secondsUsera > secondsUserB)
                        return -1;
                    else
                        return 0;
                }

            });
        }

        return array;
    }

    /**
     * Returns 1 when the click may go ahead, 0 when a credit-conversion dialog is shown in its
     * place, and -1 when no click&love, credit or free click remains.
     */
    public int buyClickLove(Context context){
        int result = 1;

        long timeSeconds = new Date().getTime() /1000L;

        // Subscription end in epoch seconds; while it lies in the future every spending branch is
        // skipped and the result stays 1.
        long subEnd = 0;
        if (userMap.get(DATABASE_USER_SUBSCRIPTION_END)!=null)
            subEnd = (long)userMap.get(DATABASE_USER_SUBSCRIPTION_END);

        if (subEnd<=timeSeconds) {

            long nbCNL = 0;
            if (userMap.get(DATABASE_USER_NB_CLICK_LOVE) != null)
                nbCNL = (long) userMap.get(DATABASE_USER_NB_CLICK_LOVE);

            long nbCredits=0;
            if (userMap.get(DATABASE_USER_NB_CREDITS) != null)
                nbCredits = (long) userMap.get(DATABASE_USER_NB_CREDITS);


            // Spends one stored click&love; userMap changes at once, the Firestore write runs in
            // the background and its error is ignored.
            if (nbCNL > 0) {
                nbCNL = nbCNL - 1L;

                Map<String, Object> map = new HashMap<>();
                map.put(DATABASE_USER_NB_CLICK_LOVE, nbCNL);
                userMap.put(DATABASE_USER_NB_CLICK_LOVE, nbCNL);

                MyFirestore.updateUserData(context, map, new MyFirestore.MyCallbackEdit() {
                    @Override
                    public void callBack(String error) {
                    }
                });

            } else {
                // With at least 10 credits the user is offered a conversion instead of a click, so
                // the result is 0 even if they accept.
                if (nbCredits >=10) {
                    String message = "";
                    Map<String, Object> map = new HashMap<>();
                    long nbCreditsNew = 0;
                    long nbCNLNew = 0;
                    // From 50 credits up the offer is fixed at 5 click&loves for 50 credits.
                    // Example: 120 credits become 70 credits and 5 click&loves. The count is set
                    // rather than added, and this branch runs only when it is 0 or less.
                    if (nbCredits >=50){
                        nbCreditsNew = nbCredits - (10L*5);
                        nbCNLNew = 5;
                        map.put(DATABASE_USER_NB_CREDITS, nbCreditsNew);
                        map.put(DATABASE_USER_NB_CLICK_LOVE, 5L);
                        message = "Obtenir 5 click&love pour 50 crédits?";
                    }else {
                         // Between 10 and 49 credits, every whole ten becomes one click&love.
                         // Example: 37 credits give 3 click&loves and leave 7 credits.
                         nbCNLNew = nbCredits / 10;

                        nbCreditsNew = nbCredits - (nbCNLNew * 10);
                        map.put(DATABASE_USER_NB_CREDITS, nbCreditsNew);
                        map.put(DATABASE_USER_NB_CLICK_LOVE, nbCNLNew);
                        message="Convertissez vos credits en Click&Love?";
                    }


                    // Effectively final copies so the anonymous dialog listener can read them.
                    long finalNbCreditsNew = nbCreditsNew;
                    long finalNbCNLNew = nbCNLNew;
                    // Both userMap and Firestore change only on the positive button; cancelling
                    // leaves every count as it was.
                    MyFunctions.mypopMessage(context, message, "Click&Love", "Obtenir", "Annuler", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            userMap.put(DATABASE_USER_NB_CREDITS, finalNbCreditsNew);
                            userMap.put(DATABASE_USER_NB_CLICK_LOVE, finalNbCNLNew);

                            Toast.makeText(context, "Click&Loves ajoutés", Toast.LENGTH_LONG).show();
                            MyFirestore.updateUserData(context, map, new MyFirestore.MyCallbackEdit() {
                                @Override
                                public void callBack(String error) {

                                }
                            });
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    result = 0;
                } else {

                    //Clicks gratuits du jour
                    String keyDay = MyFunctions.convertDateSecondsToString(new Date().getTime() / 1000, "dd_MM_yy");
                    // The key is today's date as dd_MM_yy, so the counter starts over each
                    // calendar day; -1 marks a day not yet seen. Example: first click of a day
                    // starts at 3, stores 2 and returns 1; after three clicks the stored 0 makes
                    // the fourth return -1.
                    long nbFreeToday = MyFunctions.getValue(context, keyDay, -1L);
                    if (nbFreeToday == -1) {
                        nbFreeToday = AppSingleton.NB_FREE_CLICKS_DAY;
                        MyFunctions.setObjectSharedPreferences(context, keyDay, 3);
                    }

                    if (nbFreeToday > 0) {
                        nbFreeToday--;
                        MyFunctions.setObjectSharedPreferences(context, keyDay, nbFreeToday);
                    } else {
                        result = -1;
                        //Pas de click
                    }


                }
            }
        }
        return result;
    }

    /**
     * Converts fcfa credits at ten credits per click&love. Example: 120 credits and fcfa 50 leave
     * 70 credits and 5 click&loves; when fcfa exceeds the balance, every whole ten of the balance
     * is converted. The click&love total is set to the new value.
     */
    public void convertirCreditsToCNLove(Context context,long fcfa){

        long nbCreditsOld = 0;
        if (this.userMap.get(DATABASE_USER_NB_CREDITS) != null)
            nbCreditsOld = (long) this.userMap.get(DATABASE_USER_NB_CREDITS);

        Map<String, Object> map = new HashMap<>();

        long nbCreditsNew = 0;
        long nbCNLNew = 0;
        if (nbCreditsOld >=fcfa){
             nbCreditsNew = nbCreditsOld - fcfa;
             nbCNLNew = fcfa/10;
            map.put(DATABASE_USER_NB_CREDITS, nbCreditsNew);
            map.put(DATABASE_USER_NB_CLICK_LOVE, nbCNLNew);
        }else {
                nbCNLNew = nbCreditsOld / 10;

                nbCreditsNew = nbCreditsOld - (nbCNLNew * 10);
                map.put(DATABASE_USER_NB_CREDITS, nbCreditsNew);
                map.put(DATABASE_USER_NB_CLICK_LOVE, nbCNLNew);
        }

        // userMap is updated before the Firestore write, whose result is ignored, so the local
        // counts change even if the write fails.
        userMap.put(DATABASE_USER_NB_CREDITS, nbCreditsNew);
        userMap.put(DATABASE_USER_NB_CLICK_LOVE, nbCNLNew);

        MyFirestore.updateUserData(context, map, new MyFirestore.MyCallbackEdit() {
            @Override
            public void callBack(String error) {

            }
        });
    }

    //Load the profil data
    public void loadUserData(Context context, LoadCallback callback) {
        // Without a signed-in user the callback gets "Erreur" and false at once. With a document,
        // userMap is set, actions are fetched and the callback gets true; an actions error is
        // passed on while the previous userActions stay.
        boolean isConnected = MyFirebaseLogin.isConnected();

        if (isConnected) {
            MyFirestore.getDataForPath(DATABASE_PATH_USERS + "/" + MyFirebaseLogin.getUserId(), new MyFirestore.MyCallback() {
                @Override
                public void callBack(Map<String, Object> map, String error) {
                    if (map != null) {
                        userMap = map;

                        MyFirestore.getUserActions(new MyFirestore.MyCallbackArray() {
                            @Override
                            public void callBack(ArrayList<Map<String, Object>> array, String error) {
                                if (error == null)
                                    updateUsersActions(array);

                                callback.callBack(error,true);
                            }
                        });

                        //Mise a jour de la tolen en cas de changement
                        updateTokenMessaging(context);
                    }else {
                        callback.callBack(error, false);
                    }
                }
            });

        }else {
            callback.callBack("Erreur", false);
        }
    }

    /**
     * Reads the current messaging token and writes it to the user document only when it differs
     * from the one in userMap. userMap itself is not updated, so it must already be loaded and
     * keeps the old value until reloaded.
     */
    public void updateTokenMessaging(Context context){
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("WEV", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();
                        String oldToken = null;
                        if (userMap.get(DATABASE_USER_TOKEN_NOTIF) != null) {
                            oldToken = (String) userMap.get(DATABASE_USER_TOKEN_NOTIF);
                        }

                        if (oldToken == null || !oldToken.equals(token)) {
                            Map<String, Object> map = new HashMap<>();
                            map.put(DATABASE_USER_TOKEN_NOTIF, token);
                            MyFirestore.updateUserData(context, map, new MyFirestore.MyCallbackEdit() {
                                @Override
                                public void callBack(String error) {

                                }
                            });
                        }


                    }


                });

    }


    /**
     * One-shot load of up to 200 profiles in the user's country, ordered by latest connection,
     * covering the age brackets one below, equal to and one above the user's.
     */
    public void loadProfilsFirst(Context context, MyFirestore.MyCallbackEdit callbackEdit) {

        CollectionReference visitesRef = FirebaseFirestore.getInstance().collection(DATABASE_PATH_VISITES_USERS);

        String sexVisite = (String) userMap.get(DATABASE_USER_SEX);
        long birthTime = (long) userMap.get(DATABASE_USER_BIRTHDATE_SECONDS);
        long currentSeconds = new Date().getTime() / 1000;
        // Whole years from 365-day years, ignoring leap days. Example: a birth 33 years ago gives
        // age 33.
        long age = (currentSeconds - birthTime) / (365 * 24 * 60 * 60);

        // Example for age 33: offset 0 gives "30", +1 gives 38 and "35", -1 gives 28 and "25".
        String tranche0 = getTrancheAge(age, 0);
        String tranche1 = getTrancheAge(age, 1);
        String tranche2 = getTrancheAge(age, -1);


        boolean isSearchMal = false;
        try {
            isSearchMal = (boolean) userMap.get(DATABASE_USER_SEARCH_MAL);
        } catch (Exception e) {
        }
        boolean isSearchFemal = false;
        try {
            isSearchFemal = (boolean) userMap.get(DATABASE_USER_SEARCH_FEMAL);
        } catch (Exception e) {
        }


        Query cityref = visitesRef.whereEqualTo(DATABASE_USER_COUNTRY, (String) userMap.get(DATABASE_USER_COUNTRY));

//Si on donne le sex
        if (isSearchMal && !isSearchFemal) {
            // Sex is filtered only when exactly one preference is set; both or neither leaves
            // every sex in the query, and a missing or non-boolean preference reads as false.
            cityref = cityref.whereEqualTo(DATABASE_USER_SEX, DATABASE_USER_SEX_MAL);
        } else if (isSearchFemal && !isSearchMal) {
            cityref = cityref.whereEqualTo(DATABASE_USER_SEX, DATABASE_USER_SEX_FEMAL);
        }

        cityref = cityref.whereIn(DATABASE_USER_TRANCHE_AGE, Arrays.asList(tranche0, tranche2, tranche1));

        // Reciprocal match: only profiles searching for the user's own sex are kept; any sex value
        // other than male takes the female branch.
        if (sexVisite.equals(DATABASE_USER_SEX_MAL)) {

            cityref = cityref.whereEqualTo(DATABASE_USER_SEARCH_MAL, true);
        } else {

            cityref = cityref.whereEqualTo(DATABASE_USER_SEARCH_FEMAL, true);
        }


        cityref.orderBy(DATABASE_TIMESTAMP_CONNEXION, Query.Direction.DESCENDING).limit(200).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {

                if (task.isSuccessful()) {

                    // The whole page is written in one transaction; a document that fails is
                    // logged and skipped without stopping the others, and the commit runs after
                    // the loop.
                    if (!realmGeneral.isInTransaction())
                        realmGeneral.beginTransaction();

                    for (DocumentSnapshot visiteSnapshot : task.getResult()) {
                        try {
                            Map<String, Object> mapProfil = visiteSnapshot.getData();
                            String idUser = visiteSnapshot.getId();
                            mapProfil.put(DATABASE_USER_ID, idUser);
                            long time = insertUserMap(mapProfil, realmGeneral);
                            if (IS_TESTING) {
                                Log.d("first:", convertDateSecondsToString(time, "dd/MM/yy HH:mm:ss"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    realmGeneral.commitTransaction();
                    callbackEdit.callBack(null);

                } else {
                    // On failure no transaction has been opened, so only the localized message is
                    // passed on.
                    String error = task.getException().getLocalizedMessage();
                    callbackEdit.callBack(error);

                }
            }
        });


    }

    /**
     * Loads the next page of profiles by account creation time, up to 100, widening the age range
     * to two brackets each side of the user's. Returns at once, without calling back, while a
     * previous load is pending.
     */
    public void loadAllprofilsNew(Context context, MyFirestore.MyCallbackEdit callbackEdit) {

        if (isLoadingNew)
            return;

        isLoadingNew = true;

        CollectionReference visitesRef = FirebaseFirestore.getInstance().collection(DATABASE_PATH_VISITES_USERS);

        // The stored cursor is in seconds; converting to milliseconds and adding one second builds
        // the lastDate passed to startAfter.
        lastDateTimeSeconds = MyFunctions.getValue(context, KEY_LAST_TIME, 0L);
        Date lastDate = new Date(lastDateTimeSeconds * 1000 + 1000);

        long birthTime = (long) userMap.get(DATABASE_USER_BIRTHDATE_SECONDS);
        long currentSeconds = new Date().getTime() / 1000;
        long age = (currentSeconds - birthTime) / (365 * 24 * 60 * 60);

        String tranche0 = getTrancheAge(age, 0);
        String tranche1 = getTrancheAge(age, 1);
        String tranche2 = getTrancheAge(age, -1);
        String tranchep2 = getTrancheAge(age, 2);
        String tranchem2 = getTrancheAge(age, -2);

        String country = (String) userMap.get(DATABASE_USER_COUNTRY);

        String sex = (String) userMap.get(DATABASE_USER_SEX);


        boolean isSearchMal = false;
        try {
            isSearchMal = (boolean) userMap.get(DATABASE_USER_SEARCH_MAL);
        } catch (Exception ignored) {
        }
        boolean isSearchFemal = false;
        try {
            isSearchFemal = (boolean) userMap.get(DATABASE_USER_SEARCH_FEMAL);
        } catch (Exception ignored) {
        }

        Query queryBase = visitesRef.whereEqualTo(DATABASE_USER_COUNTRY, country);

        if (isSearchMal && !isSearchFemal){
            queryBase = queryBase.whereEqualTo(DATABASE_USER_SEX,DATABASE_USER_SEX_MAL);
        }else {
            if (isSearchFemal && !isSearchMal){
                queryBase = queryBase.whereEqualTo(DATABASE_USER_SEX,DATABASE_USER_SEX_FEMAL);
            }
        }


        if (sex.equals(DATABASE_USER_SEX_MAL)) {

            queryBase = queryBase.whereEqualTo(DATABASE_USER_SEARCH_MAL, true);
        } else {

            queryBase = queryBase.whereEqualTo(DATABASE_USER_SEARCH_FEMAL, true);
        }

        // Five brackets spread ten years each side. Example for age 33: "30", "25", "35", "20"
        // from 23, and "40" from 43.
        queryBase = queryBase.whereIn(DATABASE_USER_TRANCHE_AGE, Arrays.asList(tranche0, tranche2, tranche1,tranchem2, tranchep2));

        // With no saved cursor the first load starts 360 days before now.
        lastTime = MyFunctions.getValue(context, "time_profil_inscription", 0L);
        if (lastTime==0L)
            lastTime=currentSeconds-(360*24*60*60);

        queryBase.orderBy(DATABASE_USER_CREATE_TIME).startAfter(lastDate).startAfter(lastTime).limit(100).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {

                isLoadingNew = false;

                if (task.isSuccessful()) {
                    // Tracks the highest creation time in this page; it is persisted only if it
                    // passed the old cursor, so an empty page leaves the cursor where it was.
                    long lastDownLoadInscription = lastTime;

                    if (!realmGeneral.isInTransaction())
                        realmGeneral.beginTransaction();

                    for (DocumentSnapshot visiteSnapshot : task.getResult()) {
                        try {
                            Map<String, Object> mapProfil = visiteSnapshot.getData();
                            String idUser = visiteSnapshot.getId();
                            mapProfil.put(DATABASE_USER_ID, idUser);

                            // Read before the insert, so a document lacking a creation time throws
                            // here and is skipped without being stored.
                            long timeOfUser = (long) mapProfil.get(DATABASE_USER_CREATE_TIME);
                            long time = insertUserMap(mapProfil, realmGeneral);
                            if (IS_TESTING) {
                                Log.d("time:", convertDateSecondsToString(time, "dd/MM/yy HH:mm:ss"));
                            }

                            if (timeOfUser > lastDownLoadInscription) {
                                lastDownLoadInscription = timeOfUser;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    realmGeneral.commitTransaction();

                    if (lastDownLoadInscription > lastTime) {
                        lastTime = lastDownLoadInscription;
                        MyFunctions.setObjectSharedPreferences(context, "time_profil_inscription", lastTime);
                    }

                    callbackEdit.callBack(null);


                } else {
                    String error = task.getException().getLocalizedMessage();
                    callbackEdit.callBack(error);

                }
            }
        });
    }

    /**
     * Loads the next page of profiles with a validated video, up to 100, ordered by video time and
     * limited to the three brackets around the user's age; skipped while a previous video load is
     * pending.
     */
    public void loadAllprofilsVideos(Context context, MyFirestore.MyCallbackEdit callbackEdit) {

        if (isLoadingVideo)
            return;

        isLoadingVideo = true;

        CollectionReference visitesRef = FirebaseFirestore.getInstance().collection(DATABASE_PATH_VISITES_USERS);

        lastDateTimeSecondsVideo = MyFunctions.getValue(context, KEY_LAST_TIME_VIDEO, 0L);
        Date lastDate = new Date(lastDateTimeSecondsVideo * 1000 + 1000);

        long birthTime = (long) userMap.get(DATABASE_USER_BIRTHDATE_SECONDS);
        long currentSeconds = new Date().getTime() / 1000;
        long age = (currentSeconds - birthTime) / (365 * 24 * 60 * 60);

        String tranche0 = getTrancheAge(age, 0);
        String tranche1 = getTrancheAge(age, 1);
        String tranche2 = getTrancheAge(age, -1);
        String tranchep2 = getTrancheAge(age, 2);
        String tranchem2 = getTrancheAge(age, -2);

        String country = (String) userMap.get(DATABASE_USER_COUNTRY);

        String sex = (String) userMap.get(DATABASE_USER_SEX);


        boolean isSearchMal = false;
        try {
            isSearchMal = (boolean) userMap.get(DATABASE_USER_SEARCH_MAL);
        } catch (Exception ignored) {
        }
        boolean isSearchFemal = false;
        try {
            isSearchFemal = (boolean) userMap.get(DATABASE_USER_SEARCH_FEMAL);
        } catch (Exception ignored) {
        }

        Query queryBase = visitesRef.whereEqualTo(DATABASE_USER_COUNTRY, country).whereEqualTo(DATABASE_VIDEO_VALIDATE, true).whereIn(DATABASE_USER_TRANCHE_AGE, Arrays.asList(tranche2, tranche0, tranche1));

        if (isSearchMal && !isSearchFemal){
            queryBase = queryBase.whereEqualTo(DATABASE_USER_SEX,DATABASE_USER_SEX_MAL);
        }else {
            if (isSearchFemal && !isSearchMal){
                queryBase = queryBase.whereEqualTo(DATABASE_USER_SEX,DATABASE_USER_SEX_FEMAL);
            }
        }

        if (sex.equals(DATABASE_USER_SEX_MAL)) {
            queryBase = queryBase.whereEqualTo(DATABASE_USER_SEARCH_MAL, true);
        } else {
            queryBase = queryBase.whereEqualTo(DATABASE_USER_SEARCH_FEMAL, true);
        }

        queryBase.orderBy(DATABASE_TIME_SECONDS_VIDEO).startAfter(lastDate).startAfter(lastDateTimeSecondsVideo).limit(100).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {

                isLoadingVideo = false;

                if (task.isSuccessful()) {
                    long lastDownLoadVideo = lastDateTimeSecondsVideo;

                    if (!realmGeneral.isInTransaction())
                        realmGeneral.beginTransaction();

                    for (DocumentSnapshot visiteSnapshot : task.getResult()) {
                        try {
                            Map<String, Object> mapProfil = visiteSnapshot.getData();
                            String idUser = visiteSnapshot.getId();
                            mapProfil.put(DATABASE_USER_ID, idUser);
                            insertUserMap(mapProfil, realmGeneral);

                            // A profile without a video time is still inserted but counts as 0, so
                            // it never moves the video cursor.
                            long timeOfUser = 0;
                            if (mapProfil.get(DATABASE_TIME_SECONDS_VIDEO)!=null)
                                timeOfUser = (long) mapProfil.get(DATABASE_TIME_SECONDS_VIDEO);
                            if (timeOfUser > lastDownLoadVideo) {
                                lastDownLoadVideo = timeOfUser;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    realmGeneral.commitTransaction();

                    if (lastDownLoadVideo > lastDateTimeSecondsVideo) {
                        lastDateTimeSecondsVideo = lastDownLoadVideo;
                        MyFunctions.setObjectSharedPreferences(context, KEY_LAST_TIME_VIDEO, lastDateTimeSecondsVideo);
                    }

                    callbackEdit.callBack(null);


                } else {
                    String error = task.getException().getLocalizedMessage();
                    callbackEdit.callBack(error);

                }
            }
        });
    }

    //Insert ou ancien user map
    public long insertUserMap(Map<String, Object> mapProfil, Realm realm) {
        // Takes the primary key from the map's DATABASE_USER_ID entry, which every loader sets
        // from the document id before calling.
        return insertUserMap((String) mapProfil.get(DATABASE_USER_ID), mapProfil, realm);
    }

    /**
     * Normalises a profile map into the flat keys the Realm model reads, then creates or updates
     * the DBProfil with the same primary key. Returns the visits timestamp in seconds, or 0 when
     * absent or when the user is inactive.
     */
    public long insertUserMap(String id, Map<String, Object> mapUser, Realm realm) {

        // A missing or non-boolean active flag counts as active, so only an explicit false removes
        // the profile.
        boolean ifActif = true;
        try {
            ifActif = (boolean) mapUser.get(DATABASE_USER_ACTIF);
        } catch (Exception ignored) {
        }


        if (ifActif) {
            long timeMillis = 0;
            // Adds the flag under the fixed keys "user_actif" and "user_forbiden", filled from the
            // Firestore fields with their own defaults.
            mapUser.put("user_actif", ifActif);

            boolean ifForbiden = false;
            try {
                ifForbiden = (boolean) mapUser.get(DATABASE_USER_FORBIDDEN);
            } catch (Exception ignored) {
            }

            mapUser.put("user_forbiden", ifForbiden);

            Map<String,Object> mapvideos = (Map<String,Object>)mapUser.get(DATABASE_USER_PATH_VIDEOS);
            Map<String,Object> mapvideoPres = null;
            if (mapvideos!=null)
                mapvideoPres = (Map<String,Object>) mapvideos.get(DATABASE_VIDEO_PRESENTATION);

            // Only a validated presentation video copies its video and thumbnail references up to
            // the top-level "video_ref" and "tumbnail_ref" keys.
            boolean videoValidate = false;
            if (mapvideoPres !=null)
                videoValidate = (boolean)mapvideoPres.get(DATABASE_VIDEO_VALIDATE);

            if (videoValidate){
                String refVideo = (String)mapvideoPres.get(DATABASE_VIDEO_REF);
                String refTumb = (String)mapvideoPres.get(DATABASE_VIDEO_TUBMNAIL);
                mapUser.put("video_ref", refVideo);
                mapUser.put("tumbnail_ref", refTumb);
            }


            // A profile without a first name is still stored, but with its active field set to
            // false.
            if (mapUser.get(DATABASE_USER_FIRST_NAME)==null){
                mapUser.put(DATABASE_USER_ACTIF,false);
            }
            // Connection time in seconds goes under "last_connexion"; anything other than a
            // Timestamp is stored as 0.
            if (mapUser.get(DATABASE_TIMESTAMP_CONNEXION) instanceof Timestamp) {

                timeMillis = ((Timestamp) mapUser.get(DATABASE_TIMESTAMP_CONNEXION)).getSeconds();
                mapUser.put("last_connexion", timeMillis);
            } else {
                mapUser.put("last_connexion", timeMillis);
            }
            long timeMillisVisite = 0;

            // The returned value is this visits timestamp, not the connection time computed above.
            if (mapUser.get(DATABASE_TIMESTAMP_VISITES) instanceof Timestamp) {
                timeMillisVisite = ((Timestamp) mapUser.get(DATABASE_TIMESTAMP_VISITES)).getSeconds();
            }

            Map<String,Object> mapCentres = (Map<String,Object>)mapUser.get(DATABASE_USER_CENTRES_INTERETS);

            if (mapCentres!=null) {
                mapUser.put("tags", objectCentresInterets.getTAgsString(mContext, mapCentres));
            }

            // Realm matches JSON keys to model fields and needs the primary key present to update
            // rather than duplicate; a transaction must be open, which every caller here provides.
            DBProfil dbProfil =realm.createOrUpdateObjectFromJson(DBProfil.class, new JSONObject(mapUser));
            return timeMillisVisite;
        }else{
            // Inactive users are removed from the local cache if present, so they drop out of
            // every screen reading Realm.
            if (id!=null) {
                DBProfil dbProfil = DBProfil.objectForPrimaryKey(id, realm);
                if (dbProfil != null)
                    dbProfil.deleteFromRealm();
            }
            return 0L;
        }
    }

    /**
     * Queues the id and starts the chain only if none is running; while one runs, the callback
     * passed by later calls is ignored and the one from the call that started the chain is
     * notified when the queue empties.
     */
    public void loadUsersQueue(String idUser, MyCallBackDiscussions callBackDiscussions) {
        usersToLoad.add(idUser);
        if (!isLoadingProfils) {
            isLoadingProfils = true;
            loadUsersQueueRecursive(callBackDiscussions);
        }
    }

    /**
     * Handles the head of the queue, removes it once its fetch settles, and recurses; an empty
     * queue clears the running flag and notifies the callback once.
     */
    private void loadUsersQueueRecursive(MyCallBackDiscussions callBackDiscussions) {
        if (usersToLoad.size() > 0) {
            String idUser = usersToLoad.get(0);
            // Any cached entry, even one flagged as failed, is removed without a network call.
            Map<String, Object> map = mapUsersCache.get(idUser);
            if (map == null) {
                MyFirestore.getProfil(idUser, new MyFirestore.MyCallback() {
                    @Override
                    public void callBack(Map<String, Object> map, String error) {

                        boolean bError = true;
                        if (map != null) {
                            String refImage = (String) map.get(DATABASE_USER_IMAGE_REF);
                            if (refImage != null) {
                                // Resolving the image URL confirms the picture exists; a not-found
                                // answer caches the profile as failed and removes its visit and
                                // discussion in Firestore.
                                MyFirebaseStorage.getUrl(refImage, new MyFirebaseStorage.MyCallbackUrl() {
                                    @Override
                                    public void callBack(String url, String error, int code) {
                                        try {
                                            if (error != null) {
                                                if (code == StorageException.ERROR_OBJECT_NOT_FOUND) {
                                                    //Pas d'image
                                                    map.put("erreur", true);
                                                    mapUsersCache.put(idUser, map);
                                                    deleteUserFromFirestore(idUser);
                                                } else {
                                                    //Echec normal key

                                                    map.put("erreur", true);
                                                    mapUsersCache.put(idUser, map);

                                                }
                                            } else {
                                                // Only a profile whose image URL resolved is written
                                                // to Realm.
                                                if (!realmGeneral.isInTransaction())
                                                    realmGeneral.beginTransaction();
                                                insertUserMap(map, realmGeneral);
                                                realmGeneral.commitTransaction();

                                            }
                                            mapUsersCache.put(idUser, map);
                                            usersToLoad.remove(0);
                                            loadUsersQueueRecursive(callBackDiscussions);
                                        } catch (Exception e) {
                                            if (realmGeneral.isInTransaction())
                                                realmGeneral.commitTransaction();
                                            map.put("erreur", true);
                                            usersToLoad.remove(0);
                                            loadUsersQueueRecursive(callBackDiscussions);
                                        }

                                    }
                                });
                            } else {
                                //Echec image
                                map.put("erreur", bError);
                                mapUsersCache.put(idUser, map);
                                usersToLoad.remove(0);
                                loadUsersQueueRecursive(callBackDiscussions);
                            }
                        } else {
                            //echec user
                            Map<String, Object> newMap = new HashMap<>();
                            // A missing profile is cached as a new map holding only the failure
                            // flag, so it is not requested again.
                            newMap.put("erreur", bError);
                            mapUsersCache.put(idUser, newMap);
                            usersToLoad.remove(0);
                            loadUsersQueueRecursive(callBackDiscussions);
                        }


                    }
                });
            } else {
                usersToLoad.remove(0);
                loadUsersQueueRecursive(callBackDiscussions);
            }


        } else {
            isLoadingProfils = false;
            callBackDiscussions.call();
        }

    }


    /**
     * Removes the current user's visit record for idUser and the discussion with idUser in
     * Firestore; both calls run in the background and their errors are ignored.
     */
    private void deleteUserFromFirestore(String idUser) {
        //Shoul also deleted, because the user does not exist in storage
        MyFirestore.deleleteVisite(MyFirebaseLogin.getUserId(), idUser, new MyFirestore.MyCallbackEdit() {
            @Override
            public void callBack(String error) {

            }
        });

        MyFirestore.deleteDiscussion(idUser, new MyFirestore.MyCallbackEdit() {
            @Override
            public void callBack(String error) {

            }
        });
    }


    public interface MyCallBackArray {
        public void call(ArrayList<Map<String, Object>> array);
    }

    /**
     * Plain notification with no data; listeners read the public lists themselves.
     */
    public interface MyCallBackDiscussions {
        public void call();
    }

    /**
     * userExist is false when no user is signed in or the user document could not be read.
     */
    public interface LoadCallback {
        public void callBack(String error, boolean userExist);
    }

    public interface LoadCallback2 {
        public void callBack(String error);
    }


    /**
     * Shifts the age by add times five years, then returns the lower bound of its five-year
     * bracket, using strict comparisons. Examples: 31 gives "30", exactly 30 gives "25", 25 or
     * less gives "20", above 60 gives "60".
     */
    public static String getTrancheAge(long age, int add) {
        long age2 = age + (add * 5);
        if (age2 > 60) {
            return "60";
        } else if (age2 > 55) {
            return "55";
        } else if (age2 > 50) {
            return "50";
        } else if (age2 > 45) {
            return "45";
        } else if (age2 > 40) {
            return "40";
        } else if (age2 > 35) {
            return "35";
        } else if (age2 > 30) {
            return "30";
        } else if (age2 > 25) {
            return "25";
        } else {
            return "20";
        }
    }

}
