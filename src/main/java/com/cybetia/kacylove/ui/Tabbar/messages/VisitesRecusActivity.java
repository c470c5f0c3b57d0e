/*
 * Shows the visits other users made to the current user's profile, as a single-column list.
 * onCreate attaches the adapter to the RecyclerView and then calls reloadData, which copies
 * appSingleton.allVisites into visitesRecus and refreshes the adapter. Each row's binding reads
 * the visit's timestamp and user id and looks the user up in mapUsersCache, falling back to a
 * locally stored DBProfil. When the cache has no entry, binding asks appSingleton.loadUsersQueue
 * to fetch the user, and its callback runs reloadData again so the rows are rebound. reloadData
 * and the adapter share visitesRecus, so the adapter must exist before reloadData first runs.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.cybetia.kacylove.R;
import com.cybetia.kacylove.tools.AppSingleton;
import com.cybetia.kacylove.tools.Divers.DBProfil;
import com.cybetia.kacylove.tools.Divers.MyFunctions;
import com.cybetia.kacylove.tools.Firebase.FirebaseConstants;
import com.cybetia.kacylove.tools.Firebase.MyFirebaseStorage;
import com.cybetia.kacylove.ui.GeneralUI.Profil.ProfilActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * Lists received profile visits from appSingleton.allVisites, one row per visit, and opens
 * the visitor's profile when a row is tapped.
 */
public class VisitesRecusActivity extends AppCompatActivity {

    public static String KEY_DATE_UNLOCK_LIKES = "KEY_DATE_UNLOCK_LIKES";
    private AppSingleton appSingleton;
    /**
     * Filtered list that the adapter reads for its count and its rows; reloadData replaces it with
     * a new list rather than editing it in place.
     */
    private ArrayList<Map<String, Object>> visitesRecus = new ArrayList<>();
    /**
     * Pixel size of the square avatar, computed from 60 dp in onCreate and passed as both width
     * and height when each image is loaded.
     */
    int imageWidth;
    DiscussionsAdapter discussionsAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visites_recus);

        //get singleton instance
        appSingleton = AppSingleton.getInstance(this);

        //Remplir la liste des visites
        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // Built before reloadData runs at the end of onCreate, because reloadData calls
        // notifyDataSetChanged on this adapter.
        discussionsAdapter = new DiscussionsAdapter();
        // A grid with a single span lays the rows out as a plain vertical list.
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(discussionsAdapter);
        imageWidth = MyFunctions.convertDpToPixel(60, this);

        //load data
        reloadData();
    }

    public void actionClose(View view) {
        finish();
    }


    /**
     * Rebuilds visitesRecus from the shared visit list and redraws every row; it also runs as the
     * callback once a queued user fetch finishes.
     */
    private void reloadData() {
        ArrayList<Map<String, Object>> visitesTmp = appSingleton.allVisites;
        visitesRecus = new ArrayList<>();

        for (int i = 0; i < visitesTmp.size(); i++) {

            Map<String, Object> visite = visitesTmp.get(i);
            String theUserId = (String) visite.get(FirebaseConstants.DATABASE_USER_ID);
            // Null when this user has not been fetched into the cache yet.
            Map<String, Object> theUser = appSingleton.mapUsersCache.get(theUserId);

            //skip only users flagged with an error
            boolean userFindable = theUser == null || theUser.get("erreur") == null;
            // A user missing from the cache still passes, so the visit is listed and the user is
            // resolved later while its row is bound.
            if (userFindable) {
                visitesRecus.add(visite);
            }
        }
        //reload recycler view
        discussionsAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

//******************************************************************************************************************
//*******************************     RECYCLER VIEW                ************************************************
//******************************************************************************************************************

    class DiscussionsAdapter extends RecyclerView.Adapter<DiscussionsAdapter.MyHolder> {

        @Override
        public int getItemCount() {
            return visitesRecus.size();
        }

        @Override
        public DiscussionsAdapter.MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Cast to LinearLayout because MyHolder's constructor takes that type, so the root of
            // cell_visite_recu must be a LinearLayout or this cast throws.
            LinearLayout v = (LinearLayout) inflater.inflate(R.layout.cell_visite_recu, null);
            return new DiscussionsAdapter.MyHolder(v);
        }


        @Override
        public void onBindViewHolder(final MyHolder holder, int position) {

            Map<String, Object> theMap = visitesRecus.get(position);
            // Current time in seconds, used when the visit has no Firebase Timestamp so that the
            // row falls back to today's date.
            long actualDateSeconds = new Date().getTime() / 1000;
            Object o = theMap.get(FirebaseConstants.DATABASE_TIMESTAMP);
            // A Timestamp yields its whole seconds, which are formatted with the "dd MMM yyyy"
            // pattern. Any other stored type, such as a plain number, is ignored and the current
            // time is used.
            long dateSeconds = (o instanceof Timestamp) ? ((Timestamp) o).getSeconds() : actualDateSeconds;
            String dateString = "a vu votre profil le " + MyFunctions.convertDateSecondsToString(dateSeconds, "dd MMM yyyy");
            holder.tvDate.setText(dateString);
            final String userIdFinal = (String) theMap.get(FirebaseConstants.DATABASE_USER_ID);

            // Clears the previous user's picture, name, overlay and tap from a recycled holder
            // before the new ones are set.
            holder.imageView.setImageBitmap(null);
            holder.tvName.setText("");
            holder.rlBlur.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(null);

            //get user to display default image, but start a queue for the real image
            Map<String, Object> user = appSingleton.mapUsersCache.get(userIdFinal);
            // On a cache miss the row first shows the locally stored profile, if one exists. The
            // queued fetch then calls reloadData, and the rebind reads the user from the cache.
            if (user == null) {
                DBProfil dbProfil = DBProfil.objectForPrimaryKey(userIdFinal, appSingleton.realmGeneral);
                if (dbProfil != null)
                    user = dbProfil.toMap();

                //load the queue with image for next time
                appSingleton.loadUsersQueue(userIdFinal, new AppSingleton.MyCallBackDiscussions() {
                    @Override
                    public void call() {
                        reloadData();
                    }
                });
            }

            // With no user data at all, the row keeps only its date line, with a blank name, no
            // picture and no tap action.
            if (user != null) {

                String imageRef = (String) user.get(FirebaseConstants.DATABASE_USER_IMAGE_REF);
                final String firstName = (String) user.get(FirebaseConstants.DATABASE_USER_FIRST_NAME);
                holder.tvName.setText(firstName);

                //display image in square
                MyFirebaseStorage.displayImageLight(imageRef, holder.imageView, imageWidth, imageWidth, 30);

                //handle image validation
                boolean imageValidate = (Boolean) user.get(FirebaseConstants.DATABASE_IMAGE_VALIDATE);
                if (imageValidate) {
                    holder.rlBlur.setVisibility(View.GONE);
                    holder.rlBlur.setAlpha(0.95f);
                } else {
                    holder.rlBlur.setVisibility(View.VISIBLE);
                    holder.rlBlur.setAlpha(1f);
                }

                //action on tap of cell
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The visitor's id is passed to ProfilActivity under the same
                        // DATABASE_USER_ID key that the visit map uses.
                        Intent i = new Intent(VisitesRecusActivity.this, ProfilActivity.class);
                        i.putExtra(FirebaseConstants.DATABASE_USER_ID, userIdFinal);
                        startActivity(i);
                    }
                });
            }

        }

        /**
         * Holds the four views of one row, looked up once here so that binding a recycled row
         * needs no further findViewById calls.
         */
        private class MyHolder extends RecyclerView.ViewHolder {

            private RelativeLayout rlBlur;
            private TextView tvName;
            private TextView tvDate;
            private ImageView imageView;

            private MyHolder(LinearLayout v) {
                super(v);
                this.imageView = v.findViewById(R.id.image1);
                this.tvName = v.findViewById(R.id.tvName);
                this.tvDate = v.findViewById(R.id.tvDate);
                this.rlBlur = v.findViewById(R.id.rlBlur);
            }
        }
    }


}
