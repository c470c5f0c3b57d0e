/*
 * Robolectric tests of the profile editor opened by the Account tab's edit button, and of the
 * screens it starts. They cover the search switches, the birth date, the location by GPS fix or by
 * place search, the about text and its rules, interests, the question-by-question info list,
 * gallery and camera photos, and recorded video answers. A typical test signs in through
 * openEditor and taps a field. It opens the started intent as its own screen, drives it, and hands
 * the finished result back with returnTo. It then checks the user document, Storage and the
 * editor's views. Outside apps are played by answering the started intent and, where a file is
 * expected, writing bytes to the FileProvider URI with write.
 */
package com.cybetia.kacylove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cybetia.kacylove.tools.AppSingleton;
import com.cybetia.kacylove.ui.GeneralUI.videos.MyExoPlayerVideorActivity;
import com.cybetia.kacylove.ui.Tabbar.MonCompte.EditProfil.EditDateNaissanceActivity;
import com.cybetia.kacylove.ui.Tabbar.MonCompte.EditProfil.EditDescriptionActivity;
import com.cybetia.kacylove.ui.Tabbar.MonCompte.EditProfil.EditProfilActivity;
import com.cybetia.kacylove.ui.Tabbar.MonCompte.EditProfil.InteretView;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.model.Place;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The profile editor opened from the Account tab: fields, photos and video answers (issue 12, jobs 19-21). */
public class EditProfileTest extends RobolectricApp {

    /**
     * Uid of the signed-in user. The no-argument openEditor sets it, or a test sets it before
     * building a custom profile.
     */
    private String me;

    /** Signs in a complete user, launches the app and taps "edit" on the Account tab. */
    private EditProfilActivity openEditor(Map<String, Object> user) throws Exception {
        // The cast fails if the screen started by the tap is not the editor.
        Activity main = accountTab(user);
        main.findViewById(R.id.buttonEdit).performClick();
        return (EditProfilActivity) next(main);
    }

    private EditProfilActivity openEditor() throws Exception {
        me = signIn("lea");
        return openEditor(profile(me, "Lea", "f", 30));
    }

    /** Hands the result the given screen finished with back to the screen that started it. */
    private static void returnTo(Activity caller, Intent started, Activity screen) {
        // Passes the code and data the screen finished with, as onActivityResult would receive
        // them, then idles so the caller's saves complete before the asserts.
        shadowOf(caller).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    private Map<String, Object> user() {
        return get("users/" + me);
    }

    /** Whether the Storage stand-in holds an object at the app's path. */
    private static boolean stored(String ref) {
        // getDownloadUrl succeeds only for an existing object. isSuccessful is read at once
        // without idling, so this relies on the task being complete already.
        return FirebaseStorage.getInstance("gs://YOUR_FIREBASE_STORAGE_BUCKET").getReference().child(ref).getDownloadUrl().isSuccessful();
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An 80x60 bitmap compressed at quality 90, which gives a valid JPEG for any code that
        // decodes the picture.
        Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Writes, as the camera app does, into the file behind the app's FileProvider URI (res/xml/file_paths.xml). */
    private static void write(Uri uri, byte[] bytes) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The first path segment names the provider root: my_images maps to external Pictures, and
        // anything else to internal files. The rest is the relative path, so .../my_images/a/b.jpg
        // is written to Pictures/a/b.jpg.
        List<String> path = uri.getPathSegments();
        File root = path.get(0).equals("my_images") ? app.getExternalFilesDir(Environment.DIRECTORY_PICTURES) : app.getFilesDir();
        try (OutputStream out = new FileOutputStream(new File(root, TextUtils.join("/", path.subList(1, path.size()))))) {
            out.write(bytes);
        }
    }

    private static void clickItem(String item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Looks the item up by its label, so the menu order does not matter. An unknown label
        // gives index -1.
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(item));
        idle();
    }

    // ---------------------------------------------------------------- job 19: the profile fields

    @Test
    public void searchSwitchesSaveWhoIsSearched() throws Exception {
        EditProfilActivity editor = openEditor();   // a woman searching for men

        // Each tap flips one switch: men goes from on to off, and women from off to on.
        editor.findViewById(R.id.switchHome).performClick();
        editor.findViewById(R.id.switchFemme).performClick();
        idle();

        assertEquals(false, user().get("search_mal"));
        assertEquals(true, user().get("search_femal"));
    }

    @Test
    public void birthDateIsSavedAndTheUserMustBeAnAdult() throws Exception {
        EditProfilActivity editor = openEditor();
        editor.findViewById(R.id.buttonEditDateNaissance).performClick();
        Intent started = shadowOf(editor).getNextStartedActivity();
        EditDateNaissanceActivity screen = (EditDateNaissanceActivity) open(started);
        DatePicker picker = screen.findViewById(R.id.calendarView);

        // The picker is asked for a date exactly 17 years back and must clamp it. The read-back
        // age must reach 18 * 365 - 1 = 6569 days, counted in whole days.
        Calendar seventeen = Calendar.getInstance();
        seventeen.add(Calendar.YEAR, -17);
        picker.updateDate(seventeen.get(Calendar.YEAR), seventeen.get(Calendar.MONTH), seventeen.get(Calendar.DAY_OF_MONTH));
        long ageDays = (System.currentTimeMillis() - EditDateNaissanceActivity.getDateFromDatePicker(picker).getTime()) / 86400000L;
        assertTrue("the picker allowed " + ageDays + " days", ageDays >= 18 * 365 - 1);

        // An adult date. Saving finishes the screen and stores birthdate_seconds_new in seconds,
        // hence the multiply by 1000 before formatting.
        picker.updateDate(1990, Calendar.MAY, 12);
        screen.findViewById(R.id.button_save).performClick();
        idle();
        assertTrue(screen.isFinishing());
        long saved = (long) user().get("birthdate_seconds_new");
        assertEquals("12/05/1990", new SimpleDateFormat("dd/MM/yyyy").format(saved * 1000));
        returnTo(editor, started, screen);
        // After the result returns, the editor shows the date in the dd MMM yyyy pattern of the
        // default locale.
        assertEquals(new SimpleDateFormat("dd MMM yyyy").format(saved * 1000), text(editor, R.id.tvDate));
    }

    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void locationButtonSavesTheDevicesCity() throws Exception {
        EditProfilActivity editor = openEditor();
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // From here on, every Geocoder lookup in the app returns this address.
        DeviceGeocoder.placeAt("Abidjan", "Côte d'Ivoire");

        editor.findViewById(R.id.buttonEditLieu).performClick();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(5.35);
        fix.setLongitude(-4.0);
        // The fix arrives through the LocationManager the tap started listening to.
        shadowOf((LocationManager) editor.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();

        Map<String, Object> user = user();
        assertEquals("Abidjan", user.get("city"));
        // The accent is dropped ("Côte" is saved as "Cote"), and city_code joins country and city
        // with an underscore.
        assertEquals("Cote d'Ivoire", user.get("country"));
        assertEquals("Cote d'Ivoire_Abidjan", user.get("city_code"));
        assertEquals(5.35, (double) user.get("user_latitude"), 1e-9);
        assertEquals("Abidjan, Cote d'Ivoire", text(editor, R.id.tvLieu));
        // The location button is visible once the fix is handled.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.buttonEditLieu).getVisibility());
    }

    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void locationButtonStopsListeningAfterItsFix() throws Exception {
        EditProfilActivity editor = openEditor();
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) editor.getSystemService(Context.LOCATION_SERVICE);
        DeviceGeocoder.placeAt("Abidjan", "Côte d'Ivoire");
        editor.findViewById(R.id.buttonEditLieu).performClick();
        shadowOf(manager).simulateLocation(fix(5.35, -4.0));
        idle();

        // A second fix with no tap. If the listener were still registered, Dakar would overwrite
        // Abidjan.
        DeviceGeocoder.placeAt("Dakar", "Senegal");   // the phone moves on, no tap
        shadowOf(manager).simulateLocation(fix(14.7, -17.4));
        idle();
        assertEquals("Abidjan", user().get("city"));
        assertEquals("Abidjan, Cote d'Ivoire", text(editor, R.id.tvLieu));
    }

    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void placeWithoutAnAddressLeavesTheCity() throws Exception {
        EditProfilActivity editor = openEditor();
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // A null address makes every lookup return an empty list.
        DeviceGeocoder.address = null;
        editor.findViewById(R.id.buttonEditLieu).performClick();
        shadowOf((LocationManager) editor.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(-75.1, 123.3));
        idle();
        // With no address found, the button stays visible for another try.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.buttonEditLieu).getVisibility());

        // IS_ADMIN is static, so finally resets it even if the block throws; otherwise later tests
        // would see the admin path.
        AppSingleton.IS_ADMIN = true;   // an admin searches the place instead
        try {
            editor.findViewById(R.id.buttonEditLieu).performClick();
            Intent search = shadowOf(editor).getNextStartedActivity();
            // Answers the search with a Place at the same coordinates, under the extra key the
            // Places SDK uses for its result.
            shadowOf(editor).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("com.google.android.libraries.places.PLACE", new Place(-75.1, 123.3)));
            idle();
        } finally {
            AppSingleton.IS_ADMIN = false;
        }
        assertEquals("Paris", user().get("city"));
        assertEquals("Paris, France", text(editor, R.id.tvLieu));
    }

    private static Location fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        return fix;
    }

    @Test
    public void aboutTextIsSaved() throws Exception {
        EditProfilActivity editor = openEditor();
        editor.findViewById(R.id.buttonEditApropo).performClick();
        Intent started = shadowOf(editor).getNextStartedActivity();
        Activity screen = open(started);

        ((EditText) screen.findViewById(R.id.editText1)).setText("J'aime la danse et les voyages");
        // Save finishes the screen with a result. returnTo hands that result to the editor, which
        // stores the text and shows it.
        screen.findViewById(R.id.buttonSave).performClick();
        returnTo(editor, started, screen);

        assertEquals("J'aime la danse et les voyages", user().get("user_a_propo"));
        assertEquals("J'aime la danse et les voyages", text(editor, R.id.tvApropo));
    }

    @Test
    public void aboutTextRules() {
        // The screen is opened directly with an empty current text, so each rule is checked
        // without the editor.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditDescriptionActivity.class);
        intent.putExtra("user_a_propo", "");
        EditDescriptionActivity screen = open(EditDescriptionActivity.class, intent);
        EditText editText = screen.findViewById(R.id.editText1);
        // Each row pairs an input with the toast it must raise. The first input is 501 'a's, built
        // by replacing the NUL chars of a new char array, one over the 500 limit. "a b" hits the
        // minimum rule even though its length is 3.
        String[][] cases = {
                {new String(new char[501]).replace('\0', 'a'), "Nombre de caractères limité à 500! "},
                {"a b", "Veuillez entrer au moins 3 caractères"},
                {"moi@ici", "Caractères spéciaux non autorisés"},
                {"j'ai 30 ans", "Les chiffres ne sont pas autorisés"},
        };
        for (String[] c : cases) {
            editText.setText(c[0]);
            screen.findViewById(R.id.buttonSave).performClick();
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            // A rejected input keeps the screen open.
            assertFalse(screen.isFinishing());
        }
    }

    @Test
    public void interestsAreSavedOnLeaving() throws Exception {
        me = signIn("lea");
        Map<String, Object> user = profile(me, "Lea", "f", 30);
        // The profile starts with only rap switched on, which the editor shows as "Rap".
        user.put("user_centres_interets", new HashMap<>(Collections.singletonMap("interet_rap", true)));
        EditProfilActivity editor = openEditor(user);
        assertEquals("Rap", text(editor, R.id.tvInterets));
        editor.findViewById(R.id.buttonEditInterets).performClick();
        Intent started = shadowOf(editor).getNextStartedActivity();
        Activity screen = open(started);

        ViewGroup list = screen.findViewById(R.id.llInterets);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof InteretView) {
                InteretView row = (InteretView) list.getChildAt(i);
                // Toggling both rows turns rap off and football on.
                if (row.keyInteret.equals("interet_football") || row.keyInteret.equals("interet_rap")) {
                    row.switchInteret.performClick();
                }
            }
        }
        // Leaving with back both saves the choices and returns the result.
        screen.onBackPressed();
        returnTo(editor, started, screen);

        // The stored map keeps only the switched-on keys: rap is removed rather than set to false.
        assertEquals(Collections.singletonMap("interet_football", true), user().get("user_centres_interets"));
        assertEquals("Football", text(editor, R.id.tvInterets));
    }

    @Test
    public void mesInfosAnswerIsSavedAndTheNextQuestionOpens() throws Exception {
        EditProfilActivity editor = openEditor();
        editor.findViewById(R.id.buttonEditMesInfos2).performClick();
        Intent started = shadowOf(editor).getNextStartedActivity();
        Activity screen = open(started);

        RecyclerView choices = screen.findViewById(R.id.recycler_view);
        // Row 0 of the list is the alcohol question, and the answer choices follow it.
        assertEquals(screen.getString(R.string.info_cat_alcool_question),
                ((TextView) choices.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvQuestion)).getText().toString());
        choices.findViewHolderForAdapterPosition(2).itemView.performClick();   // oui, non, ...
        screen.findViewById(R.id.buttonNext).performClick();
        idle();
        returnTo(editor, started, screen);

        Map<?, ?> infos = (Map<?, ?>) user().get("user_mes_infos");
        // The answer is stored under the category key as user_info_choice.
        assertEquals(Collections.singletonMap("user_info_choice", "info_cat_alcool_non"), infos.get("info_cat_alcool"));
        assertEquals(screen.getString(R.string.info_cat_alcool_non), text(editor, R.id.tvMesInfo2));
        // After saving, the editor goes straight on to the next category, info_cat_Silhouette,
        // through the currentCat extra.
        assertEquals("info_cat_Silhouette", shadowOf(editor).getNextStartedActivity().getStringExtra("currentCat"));
    }

    // ---------------------------------------------------------------- job 20: photos

    @Test
    public void galleryPhotoIsAddedThenDeleted() throws Exception {
        EditProfilActivity editor = openEditor();
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The picked picture is a valid JPEG in the cache dir, returned to the editor as a file
        // URI.
        File picked = new File(editor.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(jpeg());
        }

        editor.findViewById(R.id.buttonAddPhoto).performClick();
        clickItem("Bibliothèque photo");
        Intent pick = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();

        // Image documents are queried by user_id, and exactly one must exist for this user.
        Task<QuerySnapshot> query = FirebaseFirestore.getInstance().collection("images").whereEqualTo("user_id", me).get();
        idle();
        List<Map<String, Object>> images = new ArrayList<>();
        for (DocumentSnapshot image : query.getResult()) {
            images.add(image.getData());
        }
        assertEquals(1, images.size());
        String imageId = (String) images.get(0).get("image_id");
        String ref = (String) images.get(0).get("image_ref");
        assertTrue(ref, ref.startsWith("images/users/" + me + "/") && stored(ref));
        // A new photo starts unvalidated.
        assertEquals(false, images.get(0).get("image_validate"));
        LinearLayout tiles = editor.findViewById(R.id.llImages);
        // Two tiles: the profile photo and the new one.
        assertEquals(2, tiles.getChildCount());

        ((ViewGroup) tiles.getChildAt(1)).getChildAt(1).performClick();   // the tile's delete button
        // Confirming deletes the image document, and its tile is removed from the row.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertNull(get("images/" + imageId));
        assertEquals(1, tiles.getChildCount());
    }

    @Test
    public void profilePhotoIsReplacedAndAwaitsValidation() throws Exception {
        EditProfilActivity editor = openEditor();
        String oldRef = (String) user().get("image_ref");
        grant(Manifest.permission.CAMERA);
        // The capture intent needs an activity that matches ACTION_IMAGE_CAPTURE with the default
        // category, so a component and filter are registered with the package manager.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(editor.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(editor.getPackageManager()).addIntentFilterForActivity(camera, filter);

        LinearLayout tiles = editor.findViewById(R.id.llImages);
        ((ViewGroup) tiles.getChildAt(0)).getChildAt(1).performClick();   // the profile tile's edit button
        clickItem("Appareil photo");
        Intent capture = shadowOf(editor).getNextStartedActivity();
        // The picture goes to the EXTRA_OUTPUT URI, and the result carries no intent, as when the
        // capture app writes its output itself.
        write((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), jpeg());
        shadowOf(editor).receiveResult(capture, Activity.RESULT_OK, null);
        idle();

        Map<String, Object> user = user();
        String ref = (String) user.get("image_ref");
        // The profile ref changes to a new stored object under images/users/<uid>/, a mini version
        // is stored as well, and the photo waits for validation.
        assertTrue(ref, !ref.equals(oldRef) && ref.startsWith("images/users/" + me + "/") && stored(ref));
        assertTrue(stored((String) user.get("image_ref_mini")));
        assertEquals(false, user.get("image_validate"));
        assertEquals("Votre photo a bien été envoyé, elle sera traitée dans les plus brefs délais", ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------- job 21: video answers

    private static Map<String, Object> question(String text, long indice) {
        Map<String, Object> map = new HashMap<>();
        map.put("question", text);
        map.put("indice", indice);
        return map;
    }

    private Activity openVideoAnswers() throws Exception {
        put("videos/q_voyage", question("Ton plus beau voyage ?", 2));
        put("videos/video_presentation", question("Présente toi en 20 secondes", 1));
        EditProfilActivity editor = openEditor();
        // tvVoirVideos opens the video answers screen.
        editor.findViewById(R.id.tvVoirVideos).performClick();
        return next(editor);
    }

    @Test
    public void videoAnswerIsRecordedAndUploaded() throws Exception {
        Activity screen = openVideoAnswers();
        ViewGroup rows = screen.findViewById(R.id.llVideos);
        // Rows follow indice, not the document id: q_voyage sorts before video_presentation by
        // name, yet it comes second.
        assertEquals("Présente toi en 20 secondes", ((TextView) rows.getChildAt(0).findViewById(R.id.tvtitle)).getText().toString());
        View row = rows.getChildAt(1);
        assertEquals("Ton plus beau voyage ?", ((TextView) row.findViewById(R.id.tvtitle)).getText().toString());
        // An unanswered question offers "Répondre en vidéo".
        assertEquals("Répondre en vidéo", ((TextView) row.findViewById(R.id.buttonRepondre)).getText().toString());

        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        row.findViewById(R.id.buttonRepondre).performClick();
        Intent toCamera = shadowOf(screen).getNextStartedActivity();
        Activity camera = open(toCamera);
        ArrayList<View> record = new ArrayList<>();
        // The record button is found by its string, and its click starts the system video capture.
        camera.getWindow().getDecorView().findViewsWithText(record, camera.getString(R.string.camera_view_record), View.FIND_VIEWS_WITH_TEXT);
        record.get(0).performClick();
        Intent capture = shadowOf(camera).getNextStartedActivity();
        // The capture output only has to exist so the recorded file can be uploaded.
        write((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, new Intent());
        // The camera screen finishes with the local path under VIDEO_PATH.
        Intent answer = shadowOf(camera).getResultIntent();
        Uri recorded = Uri.fromFile(new File(answer.getStringExtra(MyExoPlayerVideorActivity.VIDEO_PATH)));
        // A frame at time 1 for this URI gives the app a bitmap for the thumbnail.
        ShadowMediaMetadataRetriever.addFrame(camera, recorded, 1, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        returnTo(screen, toCamera, camera);

        Map<?, ?> video = (Map<?, ?>) ((Map<?, ?>) user().get("user_videos")).get("q_voyage");
        assertEquals("Ton plus beau voyage ?", video.get("question"));
        assertEquals(false, video.get("video_validate"));
        // The video goes to users/<uid>/videos/<question id>.mp4, and the same thumbnail ref is
        // written to video_validate/<uid>/videos/<question id>.
        assertEquals("users/" + me + "/videos/q_voyage.mp4", video.get("video_ref"));
        assertTrue(stored("users/" + me + "/videos/q_voyage.mp4") && stored((String) video.get("tumbnail_ref")));
        assertEquals(video.get("tumbnail_ref"), get("video_validate/" + me + "/videos/q_voyage").get("tumbnail_ref"));
        // The row is fetched again because the list is rebuilt after the upload.
        row = rows.getChildAt(1);
        assertEquals("Modifier la vidéo", ((TextView) row.findViewById(R.id.buttonRepondre)).getText().toString());
        assertEquals("Vidéo en attente de validation", ((TextView) row.findViewById(R.id.video_status)).getText().toString());
    }

    @Test
    public void existingVideoAnswerIsPlayed() throws Exception {
        Activity screen = openVideoAnswers();
        String ref = "users/" + me + "/videos/video_presentation.mp4";
        // Uploads 3 bytes at the presentation answer's video path.
        FirebaseStorage.getInstance("gs://YOUR_FIREBASE_STORAGE_BUCKET").getReference().child(ref).putBytes(new byte[]{1, 2, 3});
        View row = ((ViewGroup) screen.findViewById(R.id.llVideos)).getChildAt(0);
        assertEquals("Vidéo validée", ((TextView) row.findViewById(R.id.video_status)).getText().toString());

        // Tapping the video downloads it, and idling lets the download finish before the player
        // starts.
        row.findViewById(R.id.rlVideo).performClick();
        idle();

        Intent player = shadowOf(screen).getNextStartedActivity();
        assertEquals(MyExoPlayerVideorActivity.class.getName(), player.getComponent().getClassName());
        File local = new File(player.getStringExtra(MyExoPlayerVideorActivity.VIDEO_PATH));
        // The local file holds exactly the 3 uploaded bytes.
        assertEquals(3, local.length());
    }
}
