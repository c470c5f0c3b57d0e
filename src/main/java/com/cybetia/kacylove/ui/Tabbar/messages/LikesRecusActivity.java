/*
 * Shows, in a two-column grid, the likes the current user has received, and controls whether those
 * profiles can be opened. reloadData builds allLikesRecus from the shared AppSingleton list,
 * keeping each like whose other user has no cached "erreur" entry. DiscussionsAdapter reads that
 * list and imageWidth from the activity to draw square cells. When a user is missing from the
 * cache, the adapter queues a load whose callback runs reloadData again. isUnlock decides whether
 * a tap opens the profile and whether validated photos are blurred. It can be set by spending 100
 * credits, by an unlock time saved in preferences, or by a subscription end time checked in
 * onActivityResult.
 */
package com.cybetia.kacylove.ui.Tabbar.messages;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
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
import com.cybetia.kacylove.ui.Tabbar.MonCompte.CreditsActivity;
import com.cybetia.kacylove.ui.Tabbar.MonCompte.PremiumActivity;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class LikesRecusActivity extends AppCompatActivity {
    private AppSingleton appSingleton;
    /**
     * Replaced with a new list on each reloadData, never changed in place, so the adapter always
     * reads the latest filtered snapshot.
     */
    private ArrayList<Map<String, Object>> allLikesRecus = new ArrayList<>();
    DiscussionsAdapter discussionsAdapter;
    /**
     * Side length in pixels of each square cell, set in onCreate before any binding and reused as
     * the image load size.
     */
    int imageWidth;
    boolean isUnlock = false;

    /**
     * Preferences key holding the unlock expiry as epoch seconds, written by action100credits and
     * read in onActivityResult.
     */
    public static String KEY_DATE_UNLOCK_LIKES = "KEY_DATE_UNLOCK_LIKES";



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_likes_recus);
        this.appSingleton = AppSingleton.getInstance(this);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        discussionsAdapter = new DiscussionsAdapter();
        // Two columns, matching imageWidth, which is half of the screen width minus the margins.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(discussionsAdapter);
        int marge = 20;
        // For example, a 1080 px screen with 40 dp equal to 120 px at density 3 gives (1080 - 120)
        // / 2 = 480 px per cell.
        imageWidth = (MyFunctions.getScreenWidth(this) - MyFunctions.convertDpToPixel(marge * 2, this)) / 2;

        isUnlock = true;
        // Hides the unlock panel and replaces the description text; the same steps repeat after a
        // purchase and after returning from another activity.
        if (isUnlock) {
            LinearLayout llUnlock = findViewById(R.id.llUnlock);
            llUnlock.setVisibility(View.GONE);
            TextView tv_description = findViewById(R.id.tv_description);
            tv_description.setText("Découvrez les profils qui ont flashé sur vous!!");
        }

        this.reloadData();
    }

    /**
     * Keeps users that are not cached yet, because only a cached map that holds "erreur" excludes
     * a like. The adapter is notified after the list is replaced, since the list reference
     * changes.
     */
    private void reloadData() {
        ArrayList<Map<String, Object>> allLikesRecusTmp = this.appSingleton.allLikesRecus;
        allLikesRecus = new ArrayList<>();

        for (int i = 0; i<allLikesRecusTmp.size(); i++) {
            Map<String, Object> likeTmp = allLikesRecusTmp.get(i);

            ArrayList<String> users = (ArrayList<String>) likeTmp.get(FirebaseConstants.DATABASE_DISCUSSION_USERS);
            // The participant list is read as two entries: the first one, unless it is the
            // signed-in user, in which case the second one is used.
            String userRecus = users.get(0);
            if (userRecus.equals(MyFirebaseLogin.getUserId())) userRecus = users.get(1);

            boolean isUserOk = true;
            Map<String, Object> mapUser = this.appSingleton.mapUsersCache.get(userRecus);
            if (mapUser!=null) {
                Object objUserError = mapUser.get("erreur");
                if (objUserError!=null)
                    isUserOk = false;
            }
            if (isUserOk) {
                allLikesRecus.add(likeTmp);
            }
        }


        discussionsAdapter.notifyDataSetChanged();
    }


    public void actionClose(View view) {
        finish();
    }








    /**
     * Inner class, so it shares allLikesRecus, imageWidth, isUnlock and appSingleton with the
     * activity.
     */
    class DiscussionsAdapter extends RecyclerView.Adapter<DiscussionsAdapter.MyHolder> {
        @Override
        public int getItemCount() {
            return allLikesRecus.size();
        }

        @NonNull
        @Override
        public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated with no parent, so any size from the cell layout is not applied;
            // onBindViewHolder sets the size explicitly.
            LinearLayout theCell = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_like_recu, null);
            return new MyHolder(theCell);
        }

        @Override
        public void onBindViewHolder(@NonNull final LikesRecusActivity.DiscussionsAdapter.MyHolder holder, int position) {
            Map<String, Object> oneData = allLikesRecus.get(position);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imageWidth, imageWidth);
            holder.rlSize.setLayoutParams(layoutParams);

            Timestamp date = (Timestamp) oneData.get(FirebaseConstants.DATABASE_TIMESTAMP);
            ArrayList<String> dataUsers = (ArrayList<String>) oneData.get(FirebaseConstants.DATABASE_DISCUSSION_USERS);
            String userId = dataUsers.get(0);
            if (userId.equals(MyFirebaseLogin.getUserId())) userId = dataUsers.get(1);



            // Clears the bitmap a recycled cell may still show while the new image loads.
            holder.imageView.setImageBitmap(null);

            Map<String, Object> dataUser = appSingleton.mapUsersCache.get(userId);
            // On a cache miss, the locally stored profile is used for this bind, and a background
            // load is queued. Its callback calls reloadData, which notifies the adapter, so the
            // cell is bound again from the filled cache.
            if (dataUser==null) {
                DBProfil dbProfil = DBProfil.objectForPrimaryKey(userId, appSingleton.realmGeneral);
                if (dbProfil!=null) {
                    dataUser = dbProfil.toMap();
                }
                appSingleton.loadUsersQueue(userId, new AppSingleton.MyCallBackDiscussions() {
                    public void call() {
                        reloadData();
                    }
                });
            }
            if (dataUser!=null) {
                String imageRef = (String) dataUser.get(FirebaseConstants.DATABASE_USER_IMAGE_REF);
                MyFirebaseStorage.displayImageLight(imageRef, holder.imageView, imageWidth, imageWidth, 10);

                boolean image_validate = (boolean) dataUser.get(FirebaseConstants.DATABASE_IMAGE_VALIDATE);
                // Set to INVISIBLE first, so a cell that is not validated keeps the overlay
                // hidden, at full alpha, and shows tvNonValide instead.
                holder.rlBlur.setVisibility(View.INVISIBLE);
                // Validated photos are blurred only while locked; once unlocked, the overlay is
                // removed from layout with GONE.
                if (image_validate) {
                    if (isUnlock) {
                        holder.rlBlur.setVisibility(View.GONE);
                    } else {
                        holder.rlBlur.setVisibility(View.VISIBLE);
                    }

                    holder.rlBlur.setAlpha((float)0.95);
                    holder.tvNonValide.setVisibility(View.GONE);
                } else {
                    holder.tvNonValide.setVisibility(View.VISIBLE);
                    holder.rlBlur.setAlpha((float)1);
                }
            }


            // Effectively final copy of the resolved user id, needed by the anonymous click
            // listener.
            final String userIdFinal = userId;
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Map<String, Object> dataUser = appSingleton.mapUsersCache.get(userIdFinal);

                    // A tap opens ProfilActivity only when unlocked; while locked it does nothing.
                    if (isUnlock) {
                        Intent intent = new Intent(LikesRecusActivity.this, ProfilActivity.class);
                        intent.putExtra(FirebaseConstants.DATABASE_USER_ID, userIdFinal);
                        startActivity(intent);
                    }
                }
            });
        }

        private class MyHolder extends RecyclerView.ViewHolder {

            private ImageView imageView;

            private TextView textViewName;
            private TextView tvNonValide;
            private TextView tvDate;
            private RelativeLayout rlSize;
            private RelativeLayout rlBlur;


            private MyHolder(LinearLayout v) {
                super(v);
                rlSize = v.findViewById(R.id.rlSize);
                imageView = v.findViewById(R.id.image1);
                textViewName = v.findViewById(R.id.tvName);
                tvNonValide = v.findViewById(R.id.tvNonValide);
                tvDate = v.findViewById(R.id.tvDate);
                rlBlur = v.findViewById(R.id.rlBlur);
            }
        }
    }







    /**
     * Reads the balance from the local user map, treating a missing value as 0. With at least 100
     * credits it writes the reduced balance remotely; otherwise it opens CreditsActivity, whose
     * return is handled in onActivityResult.
     */
    public void action100credits(View view) {
        long nbCredits = 0;
        if (this.appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_NB_CREDITS)!=null) {
            nbCredits = ((long) (Long)this.appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_NB_CREDITS));
        }

        if (nbCredits>=100) {
            // For example, 250 credits becomes 150.
            final long nbCreditsNew = (long)((long)nbCredits-100l);

            Map<String, Object> mapUpdate = new HashMap<>();
            mapUpdate.put(FirebaseConstants.DATABASE_USER_NB_CREDITS, nbCreditsNew);

            final KProgressHUD progressHUD = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();

            // The local userMap and the unlock are changed only after the remote write reports no
            // error; on error only an alert is shown.
            MyFirestore.updateUserData(this, mapUpdate, new MyFirestore.MyCallbackEdit() {
                public void callBack(String error) {
                    if (error == null) {
                        progressHUD.dismiss();
                        appSingleton.userMap.put(FirebaseConstants.DATABASE_USER_NB_CREDITS, nbCreditsNew);

                        Date currentDate = new Date();
                        // Expiry in epoch seconds, 86400 seconds (24 hours) from now: a current
                        // time of 1,700,000,000 gives 1,700,086,400.
                        long time = ((currentDate.getTime()/1000)+86400);
                        MyFunctions.setObjectSharedPreferences(LikesRecusActivity.this, KEY_DATE_UNLOCK_LIKES, time);
                        isUnlock = true;
                        discussionsAdapter.notifyDataSetChanged();

                        if (isUnlock) {
                            LinearLayout llUnlock = findViewById(R.id.llUnlock);
                            llUnlock.setVisibility(View.GONE);
                            TextView tv_description = findViewById(R.id.tv_description);
                            tv_description.setText("Découvrez les profils qui ont flashé sur vous!!");
                        }
                    } else {
                        progressHUD.dismiss();
                        MyFunctions.myAlertMessage(LikesRecusActivity.this, error, "Erreur");
                    }
                }
            });

        } else {
            Intent intent = new Intent(this, CreditsActivity.class);
            // Request code 90; onActivityResult does not check which request returned.
            startActivityForResult(intent, 90);
        }
    }



    public void actionplatinium(View view) {
        Intent intent = new Intent(this, PremiumActivity.class);
        // Request code 60; returning from this screen also triggers the unlock check below.
        startActivityForResult(intent, 60);
    }












    /**
     * Runs for any request or result code and re-derives the unlock state from stored times. It
     * can only set isUnlock to true, never back to false.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Defaults to 0 when no unlock was ever bought, which is never later than the current
        // time.
        long timeDebloquerDate = MyFunctions.getValue(this, KEY_DATE_UNLOCK_LIKES, 0L);
        Date currentDate = new Date();
        long timeCurrent = currentDate.getTime()/1000;
        long timePlatinum = 0;
        Object objSub = this.appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_SUBSCRIPTION_END);

        if (objSub!=null) {
            // Subscription end is compared in the same epoch-second unit as timeCurrent; a missing
            // value stays 0 and never unlocks.
            timePlatinum = (long)((Long)objSub).longValue();
        }


        if (timeDebloquerDate>timeCurrent) {
            isUnlock = true;
        }
        if (timePlatinum>timeCurrent) {
            isUnlock = true;
        }



        if (isUnlock) {
            LinearLayout llUnlock = findViewById(R.id.llUnlock);
            llUnlock.setVisibility(View.GONE);
            TextView tv_description = findViewById(R.id.tv_description);
            tv_description.setText("Découvrez les profils qui ont flashé sur vous!!");
        }
        // Rebinds every cell so the blur and click behaviour match the new isUnlock value.
        discussionsAdapter.notifyDataSetChanged();
    }




}
