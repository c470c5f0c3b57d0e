/*
 * Wraps Firebase Storage for the single bucket in FIREBASE_STORAGE. Each static method gets
 * FirebaseStorage.getInstance for that bucket, resolves a child path and starts an asynchronous
 * task. Downloads write a file under the app's files directory or decode bytes in memory into a
 * Bitmap, and uploads send a local file or a JPEG-encoded Bitmap. Display helpers fill an
 * ImageView, through Picasso after resolving a download URL or through Glide loading the
 * StorageReference directly. Results return through the three nested callback interfaces after the
 * method has already returned; Task listeners added without an executor run on the main thread.
 */
package com.cybetia.kacylove.tools.Firebase;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageException;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.cybetia.kacylove.tools.Divers.MyFunctions;
import com.cybetia.kacylove.tools.Divers.Rounded;
import com.cybetia.kacylove.tools.GlideApp;
import com.cybetia.kacylove.tools.GlideRequest;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Silences the unchecked warnings raised by the raw MultiTransformation constructions in
 * displayImageLight.
 */
@SuppressWarnings("unchecked")
public class MyFirebaseStorage {

    /**
     * Bucket URL passed to every FirebaseStorage.getInstance call in this class; all storage paths
     * below are relative to it.
     */
    private static String FIREBASE_STORAGE = "gs://YOUR_FIREBASE_STORAGE_BUCKET";
    /**
     * Subfolder of context.getFilesDir() where downloadVideoRef writes videos.
     */
    public static String VIDEOS_FOLDER = "videos";


    /**
     * Downloads path to filesDir/videos/<sexe>_<fileName>.mp4; for example, sexe "f" and fileName
     * "q3" give f_q3.mp4. Unlike downloadSoundRef, this method does not create the folder. The
     * file is complete only once callbackDownload receives null; a non-null string is the failure
     * message.
     */
    public static String downloadVideoRef(Context context, String path, String fileName, String sexe, MyCallback callbackDownload)
    {
        File myLocalFolder = new File(context.getFilesDir(), VIDEOS_FOLDER);
        File mylocalFile = new File(myLocalFolder, sexe+"_"+fileName+".mp4");

        FirebaseStorage firebaseStorage = FirebaseStorage.getInstance(FIREBASE_STORAGE);
        StorageReference myStorageRef = firebaseStorage.getReference();

        myStorageRef.child(path).getFile(mylocalFile)
                .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        callbackDownload.callBack(null);

                    }

                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        callbackDownload.callBack(e.getLocalizedMessage());
                    }
                });

        // Returned at once, before the download finishes and also when it later fails.
        return mylocalFile.getAbsolutePath();
    }

    /**
     * Downloads path into memory and decodes it as a Bitmap. BitmapFactory.decodeByteArray returns
     * null for bytes it cannot decode, so success can deliver (null, null). Objects larger than
     * the limit below fail and reach the failure listener with a null bitmap.
     */
    public static void downloadRef(String path, CallbackDownload callbackDownload)
    {
        // 1024 * 1024 = 1,048,576 bytes, the largest object getBytes accepts in this call.
        final long ONE_MEGABYTE = 1024 * 1024 * 1;

        FirebaseStorage firebaseStorage = FirebaseStorage.getInstance(FIREBASE_STORAGE);
        StorageReference myStorageRef = firebaseStorage.getReference();

        myStorageRef.child(path).getBytes(ONE_MEGABYTE)
                .addOnSuccessListener(new OnSuccessListener<byte[]>() {
                    @Override
                    public void onSuccess(byte[] bytes) {

                        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        callbackDownload.callBack(null,bmp);

                    }

                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        callbackDownload.callBack(e.getLocalizedMessage(),null);
                    }
                });
    }

    /**
     * Saves the object under filesDir/sons, using the last path segment as the name:
     * "chats/abc/voice1.m4a" becomes sons/voice1.m4a. String.split drops trailing empty strings,
     * so "a/b/" yields "b". uploadSound reads from the same place, so one storage path maps to one
     * local file in both directions.
     */
    public static void downloadSoundRef(Context context,String path, MyCallback callbackDownload)
    {
        String[] folders = path.split("/");
        String fileName = folders[folders.length-1];

        File myLocalFolder = new File(context.getFilesDir(), "sons");
        // mkdir creates only this one level; the files directory above it already exists.
        if (!myLocalFolder.exists())
        {
            myLocalFolder.mkdir();
        }
        File mylocalFile = new File(myLocalFolder, fileName);

        FirebaseStorage firebaseStorage = FirebaseStorage.getInstance(FIREBASE_STORAGE);
        StorageReference myStorageRef = firebaseStorage.getReference();

        myStorageRef.child(path).getFile(mylocalFile)
                .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        callbackDownload.callBack(null);
                    }

                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        callbackDownload.callBack(e.getLocalizedMessage());
                    }
                });

    }

    /**
     * Resolves the download URL first, then hands it to Picasso. No failure listener is attached,
     * so a missing object leaves the ImageView unchanged and reports nothing.
     */
    public static void displayImage(String urlImage,final ImageView imageView){
        final FirebaseStorage firebaseStorage = FirebaseStorage.getInstance(FIREBASE_STORAGE);
        StorageReference ref = firebaseStorage.getReference().child(urlImage);
        // Resolve the download url, then load the image with Picasso
        ref.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                Picasso.get()
                        .load(uri.toString())
                        .into(imageView);

            }
        });
    }

    /**
     * Reports callBack(url, null, -1) on success. On failure, the exception is cast to
     * StorageException, and callBack(null, message, errorCode) carries its getErrorCode value;
     * callers can tell the two apart by errorCode being -1.
     */
    public static void getUrl(String urlImage,final MyCallbackUrl callbackUrl){
        final FirebaseStorage firebaseStorage = FirebaseStorage.getInstance(FIREBASE_STORAGE);
        StorageReference ref = firebaseStorage.getReference().child(urlImage);
        ref.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                callbackUrl.callBack(uri.toString(),null,-1);

            }
        })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        StorageException storageException = (StorageException)exception;
                        int errorCode =storageException.getErrorCode();
                        callbackUrl.callBack(null,exception.getLocalizedMessage(),errorCode);
                    }
                });
    }

    /**
     * Same two-step load as displayImage, with fit() and centerCrop() so the image is sized to the
     * view's measured bounds and cropped to fill them.
     */
    public static void displayImageFit(String urlImage,final ImageView imageview){
        final FirebaseStorage firebaseStorage = FirebaseStorage.getInstance(FIREBASE_STORAGE);
        StorageReference ref = firebaseStorage.getReference().child(urlImage);
        // Resolve the download url, then load the image with Picasso
        ref.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                // Any exception thrown while building or starting the Picasso request is caught
                // and dropped, so the view stays as it was.
                try {
                    // display errors are ignored
                    Picasso.get()
                            .load(uri.toString())
                            .fit()
                            .centerCrop()
                            .into(imageview);
                }
                catch (Exception e){

                }

            }
        });
    }
    /**
     * Loads through a download URL, applies the Rounded transform with radius, then resizes to
     * width x height and center-crops. callback is used only on failure and may be null; success
     * does not call it.
     */
    public static void displayImageRadius(String urlImage,final ImageView imageView, final int width, final int height, final int radius,final MyCallback callback){
        final FirebaseStorage firebaseStorage = FirebaseStorage.getInstance(FIREBASE_STORAGE);
        StorageReference ref = firebaseStorage.getReference().child(urlImage);
        ref.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                Picasso.get()
                        .load(uri.toString())
                        .transform(new Rounded(radius, Rounded.Corners.ALL))
                        .resize(width, height)
                        .centerCrop()
                        .into(imageView);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if (callback != null)
                {
                    callback.callBack(e.getLocalizedMessage());
                }
            }
        });
    }
    /**
     * Defaults imageCrop to true, so the image is center-cropped.
     */
    public static void displayImageLight(String url,final ImageView imageView, final int width, final int height, final int radius)
    {
        displayImageLight(url,imageView, width,  height, radius,true);
    }
    /**
     * Loads the StorageReference directly with Glide, with DiskCacheStrategy.ALL caching both
     * source and transformed results. radius is in dp and converted to pixels for RoundedCorners.
     * A width above 0 turns on override(width, height), so height only matters then. imageCrop
     * chooses CenterCrop or FitCenter, each chained with rounding when radius is positive.
     * Example: radius 8 with imageCrop true gives CenterCrop, then
     * RoundedCorners(convertDpToPixel(8)).
     */
    public static void displayImageLight(String url,final ImageView imageView, final int width, final int height, final int radius,final boolean imageCrop)
    {
        int radiusConvert = MyFunctions.convertDpToPixel(radius, imageView.getContext());
        RequestOptions requestOptions = new RequestOptions();
        if (width > 0)
        {
            requestOptions = requestOptions.override(width,height);
        }
        if (imageCrop)
        {
            if (radius > 0)
                requestOptions = requestOptions.transform(new MultiTransformation(new CenterCrop(),new RoundedCorners(radiusConvert)));
            else
                requestOptions = requestOptions.transform(new CenterCrop());
        }
        else
        {
            if (radius > 0)
                requestOptions = requestOptions.transform(new MultiTransformation(new FitCenter(),new RoundedCorners(radiusConvert)));
            else
                requestOptions = requestOptions.transform(new FitCenter());
        }

        StorageReference spaceRef = FirebaseStorage.getInstance(FIREBASE_STORAGE).getReference().child(url);

        GlideRequest<Drawable> glideRequest = GlideApp.with(imageView.getContext())
                .load(spaceRef)
                .apply(requestOptions)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transition(DrawableTransitionOptions.withCrossFade());
        // Only a radius of exactly 0 adds a half-size thumbnail request shown first; a negative
        // radius gets neither rounding nor a thumbnail.
        if (radius == 0)
            glideRequest.thumbnail(0.5f).into(imageView);
        else
            glideRequest.into(imageView);
    }
    /**
     * Passes a callback that ignores its error, so failures are silent.
     */
    public static void displayImageRadius(String urlImage,final ImageView imageView, final int width, final int height, final int radius){
        displayImageRadius(urlImage,imageView,width, height, radius, new MyCallback() {
            @Override
            public void callBack(String error) {

            }
        });
    }
    /**
     * Unlike the six-argument overload, no resize or crop is applied, and Rounded is built from
     * width and radius. callback is called without a null check, so it must not be null.
     */
    public static void displayImageRadius(String urlImage, final ImageView imageView, final int width , final int radius, final MyCallback callback){
        final FirebaseStorage firebaseStorage = FirebaseStorage.getInstance(FIREBASE_STORAGE);
        StorageReference ref = firebaseStorage.getReference().child(urlImage);
        ref.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                Picasso.get()
                        .load(uri.toString())
                        .transform(new Rounded(width,radius, Rounded.Corners.ALL))
                        .into(imageView);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                callback.callBack(e.getLocalizedMessage());
            }
        });
    }



    /**
     * url is the local file path and urlVideo the storage destination. callbackUpload, if not
     * null, gets null on success or the failure message.
     */
    public static void uploadVideo(Context context, String url, String urlVideo, final MyCallback callbackUpload){

        FirebaseStorage myFirebaseStorage = FirebaseStorage.getInstance(FIREBASE_STORAGE);
        StorageReference referenceVideo = myFirebaseStorage.getReference().child(urlVideo);
        File myLocalFile = new File(url);

        Uri videoUri =  Uri.fromFile(myLocalFile);

        referenceVideo.putFile(videoUri).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                if (callbackUpload != null)
                    callbackUpload.callBack(null);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if (callbackUpload != null)
                    callbackUpload.callBack(e.getLocalizedMessage());
            }
        });
    }
    /**
     * Encodes the Bitmap as JPEG at quality 100 into memory and uploads the bytes to url. The
     * failure text is e.toString(), which includes the exception class name, unlike the
     * getLocalizedMessage strings the other methods pass.
     */
    public static void uploadImage(Bitmap mySelectedBitmap, String url, final MyCallback callbackUpload){
        FirebaseStorage myFirebaseStorage = FirebaseStorage.getInstance(FIREBASE_STORAGE);
        StorageReference referenceImage = myFirebaseStorage.getReference().child(url);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        mySelectedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] data = baos.toByteArray();
        UploadTask uploadTask = referenceImage.putBytes(data);
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if (callbackUpload != null)
                    callbackUpload.callBack(e.toString());
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                if (callbackUpload != null)
                    callbackUpload.callBack(null);
            }
        });
    }

    /**
     * Uploads filesDir/sons/<last segment of url> to url, the reverse of downloadSoundRef; the
     * local file must already exist under that name.
     */
    public static void uploadSound(Context context,String url, final MyCallback callbackUpload){
        FirebaseStorage myFirebaseStorage = FirebaseStorage.getInstance(FIREBASE_STORAGE);
        StorageReference referenceSound = myFirebaseStorage.getReference().child(url);

        String[] folders = url.split("/");
        String fileName = folders[folders.length-1];

        File myLocalFolder = new File(context.getFilesDir(), "sons");
        File mylocalFile = new File(myLocalFolder, fileName);
        referenceSound.putFile(Uri.fromFile(mylocalFile)).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                if (callbackUpload != null)
                    callbackUpload.callBack(null);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if (callbackUpload != null)
                    callbackUpload.callBack(e.getLocalizedMessage());
            }
        });
    }


    /**
     * Loads a plain URL with Picasso, with no Firebase lookup.
     */
    public static void displayImageUrl(String url,final ImageView imageview){
        Picasso.get()
                .load(url)
                .into(imageview);
    }
    /**
     * Delegates with a null callback.
     */
    public static void displayImageRadiusUrl(String url,final ImageView imageView, final int width , final int height, final int radius){
        displayImageRadiusUrl(url, imageView, width,  height,  radius, null);
    }
    /**
     * Loads the URL directly, then rounds, resizes to width x height and center-crops. This is the
     * same chain as the storage-path displayImageRadius, but without resolving a download URL.
     */
    public static void displayImageRadiusUrl(String url, final ImageView imageView, final int width , final int height, final int radius, final MyCallback callback){
        Picasso.get()
                .load(url)
                .transform(new Rounded(radius, Rounded.Corners.ALL))
                .resize(width, height)
                .centerCrop()
                .into(imageView);
    }

    //Return the url
    public interface MyCallbackUrl {
        /**
         * getUrl passes a url with a null error and -1 on success, and a null url with the message
         * and storage error code on failure.
         */
        void callBack(String url, String error, int errorCode);
    }

    public interface MyCallback {
        /**
         * Success is reported as callBack(null); failures pass the exception's message.
         */
        void callBack(String error);
    }

    public interface CallbackDownload {
        /**
         * On success, error is null and bitmap is the decoded image, which can itself be null; on
         * failure, bitmap is null.
         */
        void callBack(String error,Bitmap bitmap);
    }



}
