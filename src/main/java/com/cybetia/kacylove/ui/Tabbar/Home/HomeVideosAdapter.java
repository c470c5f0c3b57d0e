/*
 * Shows a list of video thumbnails preceded by one "plus" cell that carries the current user's
 * picture. The fragment hands in a list of moment maps through reload, and each map after the plus
 * cell becomes one thumbnail cell. Tapping a thumbnail that has a video reference opens
 * ProfilActivity for a result through the fragment. Tapping the plus cell calls back into the
 * fragment. The plus cell reads the user map from the shared AppSingleton, and if that map is not
 * loaded yet it loads it and then redraws cell 0.
 */
package com.cybetia.kacylove.ui.Tabbar.Home;

import android.app.Activity;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cybetia.kacylove.R;
import com.cybetia.kacylove.tools.AppSingleton;
import com.cybetia.kacylove.tools.Divers.MyFunctions;
import com.cybetia.kacylove.tools.Firebase.FirebaseConstants;
import com.cybetia.kacylove.tools.Firebase.MyFirebaseStorage;
import com.cybetia.kacylove.ui.GeneralUI.Profil.ProfilActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HomeVideosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Provides the context, starts the profile screen for a result, and handles the plus cell tap.
     */
    private HomeFragment homeFragment;
    /**
     * Width and height are set to the same pixel value from 56 dp, so every thumbnail is square.
     */
    private int widthImage;
    private int heightImage;

    //model
    private ArrayList<Map<String,Object>> mapMoments = new ArrayList<>();
    /**
     * Shared singleton whose userMap supplies the plus cell picture.
     */
    private AppSingleton appSingleton;


    public HomeVideosAdapter(HomeFragment homeFragment){
        appSingleton = AppSingleton.getInstance(homeFragment.getContext());
        this.homeFragment = homeFragment;
        // The cast below needs the fragment to be attached to an Activity when the adapter is
        // built.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity)this.homeFragment.getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        this.heightImage  = MyFunctions.convertDpToPixel(56,this.homeFragment.getContext());
        this.widthImage = this.heightImage;

    }


    /**
     * Swaps in a new list and redraws every cell, fetching the singleton again first if it was
     * lost.
     */
    public void reload(ArrayList<Map<String,Object>> mapMoments){
        if(appSingleton == null){
            appSingleton = AppSingleton.getInstance(homeFragment.getContext());
        }
        // The list is kept by reference, so any later change to it only shows after another reload
        // or notify call.
        this.mapMoments = mapMoments;
        this.notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        // first cell is the "plus" cell
        return this.mapMoments.size() + 1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View type 0 is the plus cell and any other value is a thumbnail cell, matching
        // getItemViewType.
        if(viewType == 0){
            LinearLayout cell = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_video_home_plus,null);
            return new HolderPlus(cell);
        }else{
            LinearLayout cell = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_video_home,null);
            return new HolderImage(cell);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()){
            case 1:
                HolderImage holderImage = (HolderImage) holder;

                // Position 1 maps to index 0 because row 0 is the plus cell.
                final Map<String,Object> map = this.mapMoments.get(position -  1);
                String videoThumbnail = (String) map.get(FirebaseConstants.DATABASE_VIDEO_TUBMNAIL);
                final String userId = (String) map.get(FirebaseConstants.DATABASE_USER_ID);

                holderImage.imageView.setLayoutParams(new RelativeLayout.LayoutParams(this.widthImage,this.heightImage));
                MyFirebaseStorage.displayImageLight(videoThumbnail,holderImage.imageView,this.widthImage,this.heightImage,33);

                // The key is per user, so every video cell for the same user shares one stored
                // visit value.
                final String cle = "visite_video_"+userId;
                //Si on a deja visité la page, je passe le background en blanc
                if(MyFunctions.getValue(holderImage.rlRed.getContext(), cle,(long)0) > (long)map.get("time_seconds_video")){
                    holderImage.rlRed.setBackgroundResource(R.drawable.corner_124_white);
                }else{
                    holderImage.rlRed.setBackgroundResource(R.drawable.gradient_128_circle_red);
                }

                // Without "video_ref", mapUserVid stays null and tapping this cell does nothing.
                final String videoRef = (String) map.get("video_ref");
                Map<String,Object> mapUserVid = null;
                if(videoRef != null){
                    mapUserVid = new HashMap<>();
                    mapUserVid.put(FirebaseConstants.DATABASE_VIDEO_REF,videoRef);
                    mapUserVid.put(FirebaseConstants.DATABASE_VIDEO_TUBMNAIL,videoThumbnail);

                }

                //On ajoute un setOnClickListener sur l'image
                final Map<String,Object> mapUserVidfinal = mapUserVid;
                // The listener is set again on every bind, so a recycled cell always opens the row
                // it currently shows.
                holderImage.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mapUserVidfinal != null){
                            Intent intent = new Intent(homeFragment.getContext(),ProfilActivity.class);
                            intent.putExtra(FirebaseConstants.DATABASE_USER_ID,userId);
                            intent.putExtra(ProfilActivity.KEY_IS_FROM_HOME,true);
                            intent.putExtra("should_play",true);
                            // The map is copied into a HashMap so it can be passed as a
                            // Serializable extra.
                            intent.putExtra("video",new HashMap<String,Object>(mapUserVidfinal));
                            // Starting through the fragment sends the result to the fragment under
                            // RESULT_PROFIL.
                            HomeVideosAdapter.this.homeFragment.startActivityForResult(intent, HomeFragment.RESULT_PROFIL);
                        }
                    }
                });

                break;
            case 0:
                HolderPlus holderPlus = (HolderPlus) holder;
                // When the user is known, the cell is sized. The picture is drawn only if the user
                // map has an image reference.
                if(this.appSingleton.userMap != null){
                    String imageUrl = (String) this.appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_IMAGE_REF);
                    holderPlus.imageView.setLayoutParams(new RelativeLayout.LayoutParams(widthImage,heightImage));
                    if(imageUrl != null){
                        MyFirebaseStorage.displayImageLight(imageUrl,holderPlus.imageView,widthImage,heightImage,33);
                    }
                }else{
                    // When no user is loaded yet, a successful load redraws cell 0, which binds
                    // again and reads the now-filled userMap. If the load fails, the cell stays
                    // without a picture.
                    this.appSingleton.loadCurrentUser(homeFragment.getContext(), new AppSingleton.LoadCallback2() {
                        @Override
                        public void callBack(String error) {
                            if(error == null){

                                HomeVideosAdapter.this.notifyItemChanged(0);
                            }
                        }
                    });
                }

                holderPlus.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        homeFragment.addVideoPresentation();
                    }
                });
            break;
        }

    }

    @Override
    public int getItemViewType(int position) {

        // Only the first row is the plus cell, and all other rows are thumbnails.
        if(position == 0) {
            return 0;
        }
        return 1;
    }


    /**
     * Thumbnail cell: the image, plus the rl_red layout whose background marks whether the video
     * was seen.
     */
    private class HolderImage extends  RecyclerView.ViewHolder{

        ImageView imageView;
        RelativeLayout rlRed;

        private HolderImage(@NonNull LinearLayout itemView) {
            super(itemView);
            this.imageView = itemView.findViewById(R.id.image1);
            this.rlRed = itemView.findViewById(R.id.rl_red);
        }
    }

    /**
     * Plus cell, holding only the image that shows the current user's picture.
     */
    private class HolderPlus extends  RecyclerView.ViewHolder{

        ImageView imageView;
        private HolderPlus(@NonNull LinearLayout itemView) {
            super(itemView);
            this.imageView = itemView.findViewById(R.id.image1);
        }
    }



}
