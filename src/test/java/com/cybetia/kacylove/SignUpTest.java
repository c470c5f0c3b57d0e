/*
 * Drives the sign-up screens end to end under Robolectric, from first name through the two photos,
 * location, birth date and sex, and checks what ends up in the database and in Storage. Each test
 * launches the app signed out and signs in a user whose id keys every database path it reads.
 * Screens are opened with an intent carrying the mapUser HashMap, and each screen's answers travel
 * on in the map of the intent it starts. step() builds a later screen's intent by passing the
 * first screen once for Jean. allowPhotosAndLocation grants the permissions and registers a camera
 * app; signUpScreensCheckEachAnswer skips it, which leaves the location permission request
 * unanswered.
 */
package com.cybetia.kacylove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.DatePicker;
import android.widget.EditText;

import com.cybetia.kacylove.tools.Firebase.MyFirebaseStorage;
import com.cybetia.kacylove.ui.Login.Inscription.InscriptionDateNaissanceActivity;
import com.cybetia.kacylove.ui.Login.Inscription.InscriptionImageActivity;
import com.cybetia.kacylove.ui.Login.Inscription.InscriptionImageVerificationActivity;
import com.cybetia.kacylove.ui.Login.Inscription.InscriptionLocationActivity;
import com.cybetia.kacylove.ui.Login.Inscription.InscriptionPrenomActivity;
import com.google.android.libraries.places.api.model.Place;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** The sign-up screens, from the first name to the account. */
@Config(shadows = DeviceGeocoder.class)
public class SignUpTest extends RobolectricApp {

    /**
     * The full path: the sponsor's profile is written before the newcomer types the sponsor's uid
     * as a coupon, and the final user record is checked only after the last Next.
     */
    @Test
    public void signUpWalksEveryScreenAndCreatesTheAccount() throws Exception {
        launch();                   // the app starts signed out
        String sponsor = signIn("sponsor");
        put("users/" + sponsor, profile(sponsor, "Alice", "f", 30));
        // The newcomer signs in last, and the first screen is opened with that uid.
        String uid = signIn("newcomer");
        allowPhotosAndLocation();

        Activity screen = firstScreen(uid);
        type(screen, R.id.editTextPrenom, "Jean Paul");
        type(screen, R.id.editTextMail, "jean@mail.example");
        type(screen, R.id.editTextCodeCoupon, sponsor);
        click(screen, R.id.imageButtonNext);
        // A valid coupon writes 250 credits both ways, once under the sponsor for the newcomer and
        // once under the newcomer for the sponsor, as Long values; the unknown coupon "nobody" in
        // the next test writes none.
        assertEquals(250L, get("credits_parrainage/" + sponsor + "/users/" + uid).get("user_credits"));
        assertEquals(250L, get("credits_parrainage/" + uid + "/users/" + sponsor).get("user_credits"));

        screen = next(screen);      // profile photo, from the gallery
        click(screen, R.id.buttonLibrary);
        // The gallery button starts an ACTION_PICK intent, answered with a file Uri to a real JPEG
        // written in the cache directory.
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo(new File(screen.getCacheDir(), "gallery.jpg")))));
        click(screen, R.id.imageButtonNext);

        screen = next(screen);      // verification photo, from the camera
        click(screen, R.id.buttonCamera);
        Intent capture = shadowOf(screen).getNextStartedActivity();
        // The camera intent names its output Uri, so the test writes the JPEG at the file with
        // that Uri's last path segment in the external Pictures directory, then returns RESULT_OK
        // with no data, as a camera app does when EXTRA_OUTPUT is set.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        photo(new File(screen.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()));
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
        click(screen, R.id.imageButtonNext);

        screen = next(screen);      // location, from the device
        // The geocoder shadow installed by @Config will turn the next position into this city and
        // country.
        DeviceGeocoder.placeAt("Cancún", "México");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(21.16);
        here.setLongitude(-86.85);
        // No Next click follows: a device fix alone is expected to move on to the birth date
        // screen.
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        idle();

        // DatePicker months are zero-based like Calendar's, so Calendar.JUNE (5) picks June; the
        // date is read back from birthdate_seconds at the end.
        screen = next(screen);      // birth date
        ((DatePicker) screen.findViewById(R.id.calendarView)).updateDate(1995, Calendar.JUNE, 15);
        click(screen, R.id.imageButtonNext);

        screen = next(screen);      // sex and search
        // Female and searching men are expected to give sex "f" and search_mal true.
        click(screen, R.id.rLFemme);
        click(screen, R.id.rlSearchHomme);
        click(screen, R.id.imageButtonNext);

        // Only the last Next starts MainActivity and is expected to write users/<uid>; the next
        // test checks that the entry is still absent after a refusal there.
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        Map<String, Object> user = get("users/" + uid);
        assertEquals("Jean Paul", user.get("first_name"));
        assertEquals("jean@mail.example", user.get("mail"));
        assertEquals("Sms", user.get("type_connexion"));
        assertEquals("f", user.get("sex"));
        assertEquals(true, user.get("search_mal"));
        // The expected country is "Mexico" although placeAt got "México", and city_code joins
        // country and city with an underscore: Mexico + "_" + Cancún gives "Mexico_Cancún".
        assertEquals("Mexico", user.get("country"));
        assertEquals("Cancún", user.get("city"));
        assertEquals("Mexico_Cancún", user.get("city_code"));
        assertEquals(21.16, (Double) user.get("user_latitude"), 1e-9);
        Calendar born = Calendar.getInstance();
        // birthdate_seconds holds seconds, so it is multiplied by 1000 for Calendar, which reads
        // it in the default time zone.
        born.setTimeInMillis((Long) user.get("birthdate_seconds") * 1000);
        assertEquals(1995, born.get(Calendar.YEAR));
        assertEquals(Calendar.JUNE, born.get(Calendar.MONTH));
        assertEquals(15, born.get(Calendar.DAY_OF_MONTH));
        assertEquals(5L, user.get("user_nb_click_loves"));
        assertEquals(false, user.get("user_forbiden"));
        // Both image paths are keyed by the uid, the small one with a "mini_" prefix: uid u1 gives
        // images/users/u1/u1.jpg and images/users/u1/mini_u1.jpg.
        assertEquals("images/users/" + uid + "/" + uid + ".jpg", user.get("image_ref"));
        assertEquals("images/users/" + uid + "/mini_" + uid + ".jpg", user.get("image_ref_mini"));
        // These check that non-empty files exist behind the refs, so they prove the uploads and
        // not only the paths written.
        assertTrue(stored((String) user.get("image_ref")));
        assertTrue(stored((String) user.get("image_ref_mini")));
        assertTrue(stored((String) user.get("image_verification_ref")));
        Map<String, Object> visit = get("visites_users/" + uid);
        assertEquals("Jean Paul", visit.get("first_name"));
        assertNotNull(visit.get("timestamp_connexion"));
    }

    /**
     * Each screen is opened directly from the first screen's intent, so a refusal on one screen
     * does not keep the test from reaching the next.
     */
    @Test
    public void signUpScreensCheckEachAnswer() throws Exception {
        launch();                   // the app starts signed out
        String uid = signIn("newcomer");

        Activity screen = firstScreen(uid);
        // Each refused name must show its own alert and start no screen: fewer than 3 characters,
        // then a dot, then a digit.
        assertNameRefused(screen, "Jo", "Veuillez entrer au moins 3 caractères");
        assertNameRefused(screen, "jean.paul", "Caractères spéciaux non autorisés");
        assertNameRefused(screen, "Jean2", "Les chiffres ne sont pas autorisés");
        type(screen, R.id.editTextPrenom, "Jean");
        // An incomplete address and an unknown coupon do not stop the screen: the mail is left out
        // of the map and no credits entry is written for "nobody".
        type(screen, R.id.editTextMail, "jean@");
        type(screen, R.id.editTextCodeCoupon, "nobody");
        click(screen, R.id.imageButtonNext);
        Intent next = shadowOf(screen).getNextStartedActivity();
        Map<?, ?> mapUser = (Map<?, ?>) next.getSerializableExtra("mapUser");
        assertEquals("Jean", mapUser.get("first_name"));
        assertNull(mapUser.get("mail"));
        assertNull(get("credits_parrainage/nobody/users/" + uid));

        screen = open(next);        // profile photo
        click(screen, R.id.imageButtonNext);
        assertEquals("Veuillez ajouter une image", alertMessage());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Copies the first screen's intent and retargets it, so the verification screen gets the
        // same map.
        screen = open(new Intent(next).setClass(screen, InscriptionImageVerificationActivity.class));
        click(screen, R.id.imageButtonNext);
        assertTrue(alertMessage().startsWith("Veuillez prendre une photo de vérification"));
        assertNull(shadowOf(screen).getNextStartedActivity());

        screen = open(new Intent(next).setClass(screen, InscriptionLocationActivity.class));
        // Taking this request off the queue leaves only the search intent and the birth date
        // screen for the later reads.
        shadowOf(screen).getNextStartedActivity();     // the location permission request, left unanswered
        click(screen, R.id.imageButtonNext);
        assertEquals("Veuillez selectionner un lieu", alertMessage());
        click(screen, R.id.buttonSearch);
        Intent search = shadowOf(screen).getNextStartedActivity();
        DeviceGeocoder.placeAt("Lyon", "France");
        // The place picker's answer carries a Place under the Places extra key; the screen
        // geocodes it through the shadow, set to Lyon, France, and moves on without a Next click.
        shadowOf(screen).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("com.google.android.libraries.places.PLACE", new Place(45.76, 4.84)));
        idle();
        next = shadowOf(screen).getNextStartedActivity();
        assertEquals("Lyon", ((Map<?, ?>) next.getSerializableExtra("mapUser")).get("city"));

        screen = open(next);        // birth date: a 17-year-old cannot be picked
        // Picks the date exactly 17 years back; the map handed on must still hold a birth date at
        // least 18 years old.
        Calendar seventeen = Calendar.getInstance();
        seventeen.add(Calendar.YEAR, -17);
        ((DatePicker) screen.findViewById(R.id.calendarView)).updateDate(seventeen.get(Calendar.YEAR), seventeen.get(Calendar.MONTH), seventeen.get(Calendar.DAY_OF_MONTH));
        click(screen, R.id.imageButtonNext);
        next = shadowOf(screen).getNextStartedActivity();
        long born = (Long) ((Map<?, ?>) next.getSerializableExtra("mapUser")).get("birthdate_seconds");
        // 18 years counted as 18 × 365 days is 567,648,000 seconds, less 60 seconds of slack for
        // the time between the click and this check.
        assertTrue(new Date().getTime() / 1000 - born >= 18L * 365 * 24 * 3600 - 60);

        screen = open(next);        // sex and search
        click(screen, R.id.imageButtonNext);
        assertEquals("Indiquez nous votre sex pour continuer", alertMessage());
        // Clicking rlSearchFemme twice is expected to leave no search preference chosen, so Next
        // shows the preferences alert instead of going on.
        click(screen, R.id.rlHomme);
        click(screen, R.id.rlSearchFemme);
        click(screen, R.id.rlSearchFemme);
        click(screen, R.id.imageButtonNext);
        assertEquals("Indiquez nous vos préférences pour continuer", alertMessage());
        assertNull(shadowOf(screen).getNextStartedActivity());
        // A refused last screen must not create the account.
        assertNull(get("users/" + uid));
    }

    /**
     * For each photo screen, the activity is recreated while the camera is open, and the result
     * then reaches the new instance. Next must still go on, so the pending photo has to survive
     * recreation.
     */
    @Test
    public void photoScreensKeepTheCameraPhotoWhenRecreatedWhileTheCameraIsOpen() throws Exception {
        launch();                   // the app starts signed out
        String uid = signIn("newcomer");
        allowPhotosAndLocation();

        for (Class<? extends Activity> type : Arrays.asList(InscriptionImageActivity.class, InscriptionImageVerificationActivity.class)) {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, step(uid, type)).setup();
            click(screen.get(), R.id.buttonCamera);
            Intent capture = shadowOf(screen.get()).getNextStartedActivity();
            Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            photo(new File(screen.get().getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()));
            screen.recreate();      // the system recreates the screen while the camera app is open
            shadowOf(screen.get()).receiveResult(capture, Activity.RESULT_OK, null);
            click(screen.get(), R.id.imageButtonNext);
            assertNotNull(shadowOf(screen.get()).getNextStartedActivity());
        }
    }

    /**
     * Fixes from two providers must start the birth date screen only once, and a fix after
     * returning to the screen must start nothing.
     */
    @Test
    public void locationScreenGoesOnOnceForTheDevicePositionAndNotAgainOnReturn() throws Exception {
        launch();                   // the app starts signed out
        String uid = signIn("newcomer");
        allowPhotosAndLocation();
        ActivityController<InscriptionLocationActivity> screen = Robolectric.buildActivity(InscriptionLocationActivity.class, step(uid, InscriptionLocationActivity.class)).setup();

        DeviceGeocoder.placeAt("Lyon", "France");
        fix(screen.get(), LocationManager.GPS_PROVIDER);
        fix(screen.get(), LocationManager.NETWORK_PROVIDER);
        assertEquals(InscriptionDateNaissanceActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(screen.get()).getNextStartedActivity());

        screen.pause().stop().restart().start().resume();   // back from the birth date screen
        fix(screen.get(), LocationManager.GPS_PROVIDER);
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
    }

    /**
     * With no address from the geocoder, or with a place that has no country, the screen shows
     * "Lieu introuvable" and stays.
     */
    @Test
    public void locationWithoutAddressOrCountryAsksForAPlace() throws Exception {
        launch();                   // the app starts signed out
        String uid = signIn("newcomer");
        allowPhotosAndLocation();
        Activity screen = open(step(uid, InscriptionLocationActivity.class));

        // Clearing the shadow's address leaves the device fix without a place.
        DeviceGeocoder.address = null;
        fix(screen, LocationManager.GPS_PROVIDER);
        assertEquals("Lieu introuvable, veuillez selectionner un lieu", alertMessage());
        assertNull(shadowOf(screen).getNextStartedActivity());

        click(screen, R.id.buttonSearch);
        Intent search = shadowOf(screen).getNextStartedActivity();
        // A city with a null country is refused the same way.
        DeviceGeocoder.placeAt("Lyon", null);
        shadowOf(screen).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("com.google.android.libraries.places.PLACE", new Place(45.76, 4.84)));
        idle();
        assertEquals("Lieu introuvable, veuillez selectionner un lieu", alertMessage());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /** The first sign-up screen, as the sign-in screens open it for a new SMS user. */
    private static Activity firstScreen(String uid) {
        // These three entries are what the sign-in screens hand over; a HashMap is Serializable,
        // so it goes into the intent and comes back through getSerializableExtra.
        HashMap<String, Object> mapUser = new HashMap<>();
        mapUser.put("type_connexion", "Sms");
        mapUser.put("user_id", uid);
        mapUser.put("user_actif", true);
        return open(InscriptionPrenomActivity.class, new Intent(RuntimeEnvironment.getApplication(), InscriptionPrenomActivity.class).putExtra("mapUser", mapUser));
    }

    /** The intent of a later sign-up screen, with the user map the first screen hands on for Jean. */
    private static Intent step(String uid, Class<? extends Activity> type) {
        // Only the name Jean is typed, with no mail and no coupon; the started intent is copied
        // and retargeted so its map reaches the wanted screen unchanged.
        Activity screen = firstScreen(uid);
        type(screen, R.id.editTextPrenom, "Jean");
        click(screen, R.id.imageButtonNext);
        return new Intent(shadowOf(screen).getNextStartedActivity()).setClass(screen, type);
    }

    /** The device reports a position from the given provider. */
    private static void fix(Activity screen, String provider) {
        // Every fix is at Lyon's coordinates, 45.76 and 4.84, whichever provider reports it.
        Location here = new Location(provider);
        here.setLatitude(45.76);
        here.setLongitude(4.84);
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        idle();
    }

    /**
     * The name field is overwritten on each call, so calls can follow one another on the same
     * screen.
     */
    private static void assertNameRefused(Activity screen, String name, String message) {
        type(screen, R.id.editTextPrenom, name);
        click(screen, R.id.imageButtonNext);
        assertEquals(message, alertMessage());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /** The user allows the gallery, the camera and the location, and the device has a camera app. */
    private static void allowPhotosAndLocation() {
        // The ResolveInfo gives ACTION_IMAGE_CAPTURE a matching activity; the two example names
        // only need to form a resolvable component.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /**
     * Writes a real 1200×900 JPEG at quality 90, so the screens read a decodable, non-empty file;
     * the file is returned for Uri.fromFile.
     */
    private static File photo(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Whether the Storage stand-in holds a non-empty object at this path. */
    private static boolean stored(String path) {
        // The one-element array lets the anonymous callback hand the URL out, since a captured
        // local must be effectively final.
        final String[] url = new String[1];
        MyFirebaseStorage.getUrl(path, new MyFirebaseStorage.MyCallbackUrl() {
            @Override
            public void callBack(String found, String error, int errorCode) {
                url[0] = found;
            }
        });
        idle();
        // A null URL or a zero-length file both count as not stored; the URL is parsed as a file
        // Uri and the length of its path is checked.
        return url[0] != null && new File(Uri.parse(url[0]).getPath()).length() > 0;
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }
}
