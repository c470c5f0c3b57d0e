package com.cybetia.kacylove.ui.Tabbar.messages;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.cybetia.kacylove.R;
import com.cybetia.kacylove.tools.AppSingleton;
import com.cybetia.kacylove.tools.Divers.DBProfil;
import com.cybetia.kacylove.tools.Divers.MyFunctions;
import com.cybetia.kacylove.tools.Firebase.FirebaseConstants;
import com.cybetia.kacylove.tools.Firebase.MyFirebaseLogin;
import com.cybetia.kacylove.tools.Firebase.MyFirebaseStorage;
import com.cybetia.kacylove.tools.Firebase.MyFirestore;
import com.cybetia.kacylove.ui.GeneralUI.Profil.ProfilActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

public class MessagesFragment extends Fragment {

    private AppSingleton appSingleton;
    private DiscussionsAdapter adapter;
    private ArrayList<Map<String,Object>> allDiscussions = new ArrayList<>();
    private ArrayList<Map<String,Object>> allLikesRecus = new ArrayList<>();
    private ArrayList<Map<String,Object>> allClickAndLoves = new ArrayList<>();
    private ArrayList<Map<String,Object>> allLikes = new ArrayList<>();
    private ArrayList<Map<String,Object>> arrayRecommandations = new ArrayList<>();

   private ArrayList<Map<String,Object>> allVisites = new ArrayList<>();
   private Map<String,Object> mapVisites;


    /**
     * The arguments bundle is empty. The fragment takes all its data from AppSingleton.
     */
    public static MessagesFragment newInstance() {
        Bundle args = new Bundle();
        MessagesFragment fragment = new MessagesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view  = inflater.inflate(R.layout.fragment_messages, container, false);

        appSingleton = AppSingleton.getInstance(getContext());

        AppSingleton singleton = AppSingleton.getInstance(getContext());
        allLikes = singleton.getUsersLikeActions();

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_chat);
        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MessagesFragment.DiscussionsAdapter();
        recyclerView.setAdapter(adapter);

        allDiscussions = singleton.allDiscussions;

        allLikesRecus = singleton.allLikesRecus;
        allClickAndLoves = singleton.allClickAndLoves;

        // Lets the singleton refresh this list when discussions change. It replaces any callback
        // set before.
        singleton.callBackDiscussions = new AppSingleton.MyCallBackDiscussions() {
            @Override
            public void call() {
                reloadLocal();
            }
        };

        MyFirestore.loadAllVisites(getContext(), new MyFirestore.MyCallbackArray() {
            @Override
            public void callBack(ArrayList<Map<String, Object>> array, String message) {
                // Visits only feed the header counter, but the whole list is refreshed.
                allVisites = array;
                adapter.notifyDataSetChanged();
            }
        });

        /******** SI L' USER COURANT EST NULL ON LE LOAD *********/
        if(singleton.userMap != null){
            // Propositions load only once the current user is in memory.
            loadPropositions();
        }
        else{
            singleton.loadCurrentUser(getContext(), new AppSingleton.LoadCallback2() {
                @Override
                public void callBack(String message) {
                    loadPropositions();
                }
            });
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the shared lists on return, so read markers and new discussions from other
        // screens appear.
        reloadLocal();
    }

    private void loadPropositions(){
        MyFirestore.getProfilsPropositions(getContext(), new MyFirestore.MyCallbackArray() {
            @Override
            public void callBack(ArrayList<Map<String, Object>> array, String message) {
                // A null result keeps the previous recommendations and skips the refresh.
                if(array != null){
                    arrayRecommandations = array;

                    // Most recently created profiles first
                    Collections.sort(arrayRecommandations, new Comparator<Map<String, Object>>() {
                        @Override
                        public int compare(Map<String, Object> m1, Map<String, Object> m2) {
                            // The creation time must be stored as a Long. Profiles without it
                            // count as 0 and sort last.
                            long m1CreateTime = m1.get(FirebaseConstants.DATABASE_USER_CREATE_TIME) != null
                                    ? (Long) m1.get(FirebaseConstants.DATABASE_USER_CREATE_TIME) : 0L;
                            long m2CreateTime = m2.get(FirebaseConstants.DATABASE_USER_CREATE_TIME) != null
                                    ? (Long) m2.get(FirebaseConstants.DATABASE_USER_CREATE_TIME) : 0L;

                            // The arguments are reversed for descending order, newest first.
                            return Long.compare(m2CreateTime, m1CreateTime);
                        }
                    });

                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Takes the singleton's current lists by reference, so changes made to them in place show on
     * the next notify.
     */
    public void reloadLocal(){
        allDiscussions = appSingleton.allDiscussions;

        allLikesRecus = appSingleton.allLikesRecus;
        allClickAndLoves = appSingleton.allClickAndLoves;
        adapter.notifyDataSetChanged();
    }

    /**
     * Outer vertical list built from the shared discussion, visit and recommendation lists.
     */
    class DiscussionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemViewType(int position) {
            // Positions 0 and 1 are the fixed header and propositions rows. Every later position
            // is a discussion, so discussion i sits at position i + 2.
            if(position == 0){
               return 0;
            }
            if(position == 1){
                return 1;
            }
            return 2;
        }

        @Override
        public int getItemCount() {
            // The list is one header row for visits and likes, one propositions strip, then one
            // row per discussion. Three discussions give 1 + 3 + 1 = 5 rows.
            int number = 0;
            number = number + 1;
            number = number + allDiscussions.size();
            number = number + 1;
            return number;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if(viewType == 0){
                LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_discussion_first, null);
                return new MyHolderFirst(linearLayout);
            }
            else if (viewType == 1){
                LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_discussion_propositions, null);
                return new MyHolderPropositions(linearLayout);
            }
            else{
                LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_discussion_messages, null);
                return new MyHolder(linearLayout);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if(holder.getItemViewType() == 0) {
                MyHolderFirst myHolderFirst = (MyHolderFirst)holder;

                long nb = 0;
                if(allVisites.size() > 0) nb  = allVisites.size();

                // With no visits the counter is blanked, and the click listener is only set when
                // there is at least one visit.
                if (nb > 0) {
                    myHolderFirst.textViewNbVistes.setText(String.valueOf(nb));
                    myHolderFirst.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppSingleton singleton = AppSingleton.getInstance(getContext());
                            // The visits list reaches VisitesRecusActivity through the singleton,
                            // not through the intent.
                            singleton.allVisites = allVisites;


                            Intent intent = new Intent(getContext(), VisitesRecusActivity.class);
                            startActivity(intent);

                        }
                    });
                }
                else{
                    myHolderFirst.textViewNbVistes.setText("");
                }

                // A new likes adapter is built on every bind, so the horizontal strip always
                // reflects the current allClickAndLoves.
                myHolderFirst.reload();

            }
            else if(holder.getItemViewType() == 1){
                final MyHolderPropositions myHolderPropositions = (MyHolderPropositions) holder;
                // The propositions adapter is created once per holder. It reads
                // arrayRecommandations at count and bind time, so a notify is enough to show a
                // replaced list.
                myHolderPropositions.propositionsAdapater.notifyDataSetChanged();

            }
            else {
                // Discussion rows come after the two fixed rows, so position 2 reads
                // allDiscussions index 0.
                final MyHolder myHolder = (MyHolder) holder;

                /***********Pour les notifications (image non vue) ******/
                Map<String, Object> discussion =allDiscussions.get(position-2);
                // The participants list is read as two ids. The one that is not the signed-in user
                // is taken as the other person.
                ArrayList<String> array = (ArrayList<String>) discussion.get(FirebaseConstants.DATABASE_DISCUSSION_USERS);
                String friendUserId = array.get(0);

                if (friendUserId.equals(MyFirebaseLogin.getUserId())) {
                    friendUserId = array.get(1);
                }

                /******** CONSTRUCTION DE LA KEY LOCALE DE LA DERNIERE FOIS ********/
                String key = "last_time_" + (String)discussion.get(FirebaseConstants.DATABASE_DISCUSSION_ID);
                // The last time is stored per discussion under "last_time_" plus the discussion
                // id, in seconds. The default 0 means the discussion was never opened, so any
                // timestamp shows it as unread.
                long lastTime = MyFunctions.getValue(getContext(), key, 0L);
                Date date = new Date();
                // This is in seconds, to match Timestamp.getSeconds() and the stored last time.
                long currentTime = date.getTime() / 1000;

                // If the timestamp is missing or is not a Timestamp, the cast or getSeconds()
                // throws. The row then falls back to now, so it shows as unread and is dated with
                // the current time.
                long timestamp = currentTime;
                try {
                    Timestamp t = (Timestamp) discussion.get(FirebaseConstants.DATABASE_TIMESTAMP);
                    timestamp = t.getSeconds();
                } catch (Exception e) {
                }

                // The comparison is strict, so activity exactly at the stored time counts as read.
                if(timestamp > lastTime){
                    myHolder.imageNonLu.setVisibility(View.VISIBLE);
                }
                else{
                    myHolder.imageNonLu.setVisibility(View.GONE);
                }

                /** CALCUL DE LA DATE */
                final String dateStr = getDateStr(timestamp);
                myHolder.tvDate.setText(dateStr);

                /********** CONSTRUCTION DE L'USER **********/

                myHolder.textViewName.setText("");
                // The name and photo are cleared first so a recycled row never keeps the previous
                // person's details while this one loads.
                myHolder.imageView.setImageBitmap(null);

                // Lookup order is the in-memory cache, then the local Realm copy. On a cache miss
                // a queued load is also started, and its callback refreshes the whole list rather
                // than this row.
                Map<String, Object> user = appSingleton.mapUsersCache.get(friendUserId);

                if(user == null){
                    DBProfil dbProfil = DBProfil.objectForPrimaryKey(friendUserId, appSingleton.realmGeneral);
                    if(dbProfil != null){
                        user = dbProfil.toMap();
                    }
                    appSingleton.loadUsersQueue(friendUserId, new AppSingleton.MyCallBackDiscussions() {
                        @Override
                        public void call() {
                            reloadLocal();
                        }
                    });

                }

                if (user != null) {
                    String firstName = (String) user.get(FirebaseConstants.DATABASE_USER_FIRST_NAME);
                    String imageRef = (String) user.get(FirebaseConstants.DATABASE_USER_IMAGE_REF);

                    int size = MyFunctions.convertDpToPixel(70, getContext());

                    // Width and height are the same 70dp value.
                    MyFirebaseStorage.displayImageLight(imageRef, myHolder.imageView, size, size, 25);
                    myHolder.textViewName.setText(firstName);

                    String lastMessage = getLastMessageText(discussion, firstName);

                    myHolder.textViewText.setText(lastMessage);

                    /* CENSURE DE L'IMAGE */

                    boolean imageValideted = (boolean) user.get(FirebaseConstants.DATABASE_IMAGE_VALIDATE);

                    // The blur overlay covers the photo until the profile image is validated.
                    // Unboxing the flag throws if the key is absent.
                    if (imageValideted) {
                        myHolder.rlBlur.setVisibility(View.INVISIBLE);
                    }
                    else {
                        myHolder.rlBlur.setVisibility(View.VISIBLE);
                    }

                }
                else{
                    // Without profile data there is no photo, so the overlay stays off.
                    myHolder.rlBlur.setVisibility(View.INVISIBLE);
                }

                /*********** ON CLICK **************/
                String finalFriendUserId = friendUserId;
                // Opens the chat for the other person's id, captured through its effectively final
                // copy.
                myHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), ChatActivity.class);
                        intent.putExtra(FirebaseConstants.DATABASE_USER_ID, finalFriendUserId);
                        startActivity(intent);
                    }
                });

            }
        }



        /**
         * Header row holding the visit counter and the horizontal likes strip.
         */
        private class MyHolderFirst extends RecyclerView.ViewHolder {
            private TextView textViewNbVistes;
            RecyclerView recyclerViewLikes;
            private LikesAdpter adapterLikes;


            private MyHolderFirst(@NonNull LinearLayout ll){
                super(ll);
                textViewNbVistes = (TextView) ll.findViewById(R.id.tvNbVisites);
                recyclerViewLikes = (RecyclerView) ll.findViewById(R.id.recycler_view_likes);
            }

            private void reload(){
                LinearLayoutManager layoutManager
                        = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
                recyclerViewLikes.setLayoutManager(layoutManager);
                adapterLikes = new LikesAdpter();
                recyclerViewLikes.setAdapter(adapterLikes);
            }
        }

        /**
         * Horizontal strip of recommended profiles, newest first.
         */
        private  class MyHolderPropositions extends RecyclerView.ViewHolder{
            private RecyclerView rvProposiions;
            private PropositionsAdapater propositionsAdapater;

            private MyHolderPropositions(@NonNull LinearLayout ll){
                super(ll);
                rvProposiions = (RecyclerView) ll.findViewById(R.id.recycler_view_propositions);
                LinearLayoutManager layoutManager
                        = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
                rvProposiions.setLayoutManager(layoutManager);
                propositionsAdapater = new PropositionsAdapater();
                rvProposiions.setAdapter(propositionsAdapater);

            }


            class PropositionsAdapater extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
                @Override
                public int getItemViewType(int position) {
                    return 0;
                }

                @Override
                public int getItemCount() {
                    return arrayRecommandations.size();
                }

                @NonNull
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                    LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_proposition, null);
                    return new MyHolderProposition(linearLayout);
                }

                @Override
                public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                    Map<String, Object> user = arrayRecommandations.get(position);

                    final MyHolderProposition myHolder = (MyHolderProposition) holder;
                    ImageView imageView = myHolder.imageView;

                    imageView.setImageBitmap(null);

                    // Proposition cells are forced to 60dp square on every bind, and the image is
                    // requested at that size.
                    int width = MyFunctions.convertDpToPixel(60, getContext());
                    int height = MyFunctions.convertDpToPixel(60, getContext());

                    myHolder.rlSize.setLayoutParams(new LinearLayout.LayoutParams(width, height));

                    String imageRef = (String) user.get(FirebaseConstants.DATABASE_USER_IMAGE_REF);
                    MyFirebaseStorage.displayImageLight(imageRef, imageView, width, height, 30);
                    final String userId = (String) user.get(FirebaseConstants.DATABASE_USER_ID);

                    myHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getContext(), ProfilActivity.class);
                            intent.putExtra(FirebaseConstants.DATABASE_USER_ID, userId);
                            startActivity(intent);
                        }
                    });
                }

                private class MyHolderProposition extends RecyclerView.ViewHolder {
                    private ImageView imageView;
                    private RelativeLayout rlSize;

                    private MyHolderProposition(@NonNull LinearLayout ll){
                        super(ll);
                        imageView = (ImageView) ll.findViewById(R.id.image1);
                        rlSize = (RelativeLayout) ll.findViewById(R.id.rlSize);
                    }


                }



            }



        }



        private class MyHolder extends RecyclerView.ViewHolder {
            private RelativeLayout rlAux;
            private ImageView imageView;
            private TextView textViewName;
            private TextView textViewText;
            private TextView tvDate;
            private RelativeLayout rlBlur;
            ImageView imageNonLu;

            private MyHolder(@NonNull LinearLayout ll){
                super(ll);
                rlAux = (RelativeLayout) ll.findViewById(R.id.rl1);
                imageView = (ImageView) ll.findViewById(R.id.image1);
                textViewName = (TextView) ll.findViewById(R.id.tvName);
                textViewText = (TextView) ll.findViewById(R.id.tvText);
                tvDate = (TextView) ll.findViewById(R.id.tvDate);
                rlBlur = (RelativeLayout) ll.findViewById(R.id.rlBlur);
                imageNonLu = (ImageView) ll.findViewById(R.id.imageNonLu);
            }
        }

    }

    /************* ADPATER DES LIKES  ******/
    class LikesAdpter extends  RecyclerView.Adapter<RecyclerView.ViewHolder>{

        @Override
        public int getItemViewType(int position) {
            if(position ==0) {
                return 0;
            }
            else {
                return 1;
            }
        }

        /**
         * One counter cell for received likes comes first, then one cell per click-and-love. Two
         * entries give 3 cells.
         */
        @Override
        public int getItemCount() {
            int number = 0;
            number = number + 1;
            number = number + allClickAndLoves.size();
            return number;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if(viewType == 0) {
                LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_like_first, null);
                return new MyHolderLikeFirst(linearLayout);
            }
            else{
                LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_like_messages, null);
                return new MyHolderLike(linearLayout);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if(holder.getItemViewType() == 0) {
                MyHolderLikeFirst myHolderFirst = (MyHolderLikeFirst) holder;
                // The counter is hidden rather than showing 0 when no likes were received.
                if(allLikesRecus.size() > 0){
                    myHolderFirst.tvNbLikes.setText(String.valueOf(allLikesRecus.size()));
                    myHolderFirst.tvNbLikes.setVisibility(View.VISIBLE);
                }
                else {
                    myHolderFirst.tvNbLikes.setVisibility(View.GONE);
                    myHolderFirst.tvNbLikes.setText("");

                }

                myHolderFirst.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), LikesRecusActivity.class);
                        startActivity(intent);
                    }
                });

            }
            else{

                // The index is shifted by the counter cell at position 0.
                final  int indice = position -1;
                final Map<String, Object> discussion =allClickAndLoves.get(indice);
                final MyHolderLike myHolderLike = (MyHolderLike) holder;
                ImageView imageView = myHolderLike.imageView;
                TextView textViewName = myHolderLike.textViewName;
                textViewName.setText("");
                imageView.setImageBitmap(null);

                ArrayList<String> array = (ArrayList<String>) discussion.get(FirebaseConstants.DATABASE_DISCUSSION_USERS);
                String friendUserId = array.get(0);

                if (friendUserId.equals(MyFirebaseLogin.getUserId())) {
                    friendUserId = array.get(1);
                }

                // Unlike discussion rows there is no Realm fallback here. A cache miss fetches the
                // profile directly.
                final Map<String, Object> user = appSingleton.mapUsersCache.get(friendUserId);

                if (user != null) {
                    final String firstName = (String) user.get(FirebaseConstants.DATABASE_USER_FIRST_NAME);
                    String imageRef = (String) user.get(FirebaseConstants.DATABASE_USER_IMAGE_REF);

                    int size = MyFunctions.convertDpToPixel(70, getContext());
                    // The corner radius is given in dp and converted to pixels, while the size is
                    // 70dp square.
                    MyFirebaseStorage.displayImageRadius(imageRef, imageView, size, size, MyFunctions.convertDpToPixel(25, getContext()));
                    textViewName.setText(firstName);

              /* CENSURE DE L'IMAGE */

                    boolean imageValideted = (boolean) user.get(FirebaseConstants.DATABASE_IMAGE_VALIDATE);

                    if (imageValideted) {
                        myHolderLike.rlBlur.setVisibility(View.INVISIBLE);
                    }
                    else {
                        myHolderLike.rlBlur.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    final String finalFriendUserId = friendUserId;
                    // The callback uses the position and discussion captured at this bind.
                    MyFirestore.getProfil(friendUserId, new MyFirestore.MyCallback() {
                        @Override
                        public void callBack(Map<String, Object> map, String error) {
                            if(map != null){
                                // When the profile is found it is cached and only this cell is
                                // rebound, which then takes the cached branch.
                                appSingleton.mapUsersCache.put(finalFriendUserId, map);
                                notifyItemChanged(position);
                            }
                            else{
                                // When the profile is not found the entry is removed, if
                                // still there, wherever earlier removals have moved it.
                                // allClickAndLoves holds the singleton's list object, so the
                                // singleton's list shrinks too.
                                allClickAndLoves.remove(discussion);
                                notifyDataSetChanged();

                                // The no-argument Handler posts to this thread's looper. After one
                                // second a full refresh rebinds the remaining cells, so their
                                // captured positions match the shortened list.
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        notifyDataSetChanged();
                                    }
                                }, 1000);

                            }
                        }
                    });
                }

                final String finalFriendUserId = friendUserId;
                myHolderLike.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        Intent intent = new Intent(getContext(), ProfilActivity.class);
                        intent.putExtra(FirebaseConstants.DATABASE_USER_ID, finalFriendUserId);
                        startActivity(intent);
                    }
                });
            }

        }


        private class MyHolderLikeFirst extends RecyclerView.ViewHolder {
            private TextView tvNbLikes;

            private MyHolderLikeFirst(@NonNull LinearLayout ll){
                super(ll);
                tvNbLikes = (TextView)  ll.findViewById(R.id.tvNbLikes);
            }


        }

        private class MyHolderLike extends RecyclerView.ViewHolder {
            private RelativeLayout rlAux;
            private ImageView imageView;
            private TextView textViewName;
            private RelativeLayout rlBlur;

            private MyHolderLike(@NonNull LinearLayout ll){
                super(ll);
                rlAux = (RelativeLayout) ll.findViewById(R.id.rl1);
                imageView = (ImageView) ll.findViewById(R.id.image1);
                textViewName = (TextView) ll.findViewById(R.id.tvName);
                rlBlur = (RelativeLayout) ll.findViewById(R.id.rlBlur);
            }
        }


    }

    /**
     * Returns the stored last message. When it is absent or not a String, it returns a greeting
     * naming the other person.
     */
    private String getLastMessageText(Map<String, Object> discussion, String firstName) {
        String lastMessage = null;

        try {
            lastMessage = (String) discussion.get(FirebaseConstants.DATABASE_DISCUSSION_LAST_MESSAGE);
        } catch (Exception e) {
        }

        if (lastMessage == null) {
            Map<String, Object> map = (Map<String, Object>) discussion.get(FirebaseConstants.DATABASE_DISCUSSION_CLICK_N_LOVE);
            lastMessage = "Dis bonjour à " + firstName;

        }
        return lastMessage;
    }

    /**
     * Labels a seconds timestamp by whole days elapsed since it.
     */
    private String getDateStr(long timestamp) {
        Date date = new Date();
        long currentTime = date.getTime() / 1000;
        long timeDiff = currentTime - timestamp;

        // Integer division by 86400 seconds. 30 hours gives 1, which shows "hier". 23 hours gives
        // 0, which shows the time even if it fell on the previous calendar day.
        long jours = timeDiff / (60 * 60 * 24);

        String dateStr;

        if (jours < 1) {
            dateStr = MyFunctions.convertDateSecondsToString(timestamp, "HH:mm");
        } else if (jours < 2) {
            dateStr = "hier";
        } else if (jours < 7) {
            // Two to six days show the weekday pattern, and seven or more show day and month.
            dateStr = MyFunctions.convertDateSecondsToString(timestamp, "EEE");
        } else {
            dateStr = MyFunctions.convertDateSecondsToString(timestamp, "dd MMM");
        }

        return dateStr;
    }

}
