/*
 * Lets the user pick a new birth date and saves it to Firestore. The picker starts at the birth
 * date cached in the user map, which is stored in seconds, and cannot go later than a fixed offset
 * before the current time. Saving converts the picked date back to seconds and writes it under
 * DATABASE_USER_BIRTHDATE_SECONDS_NEW. The screen closes on success and shows an alert on error,
 * while cancel closes it without writing anything.
 */
package com.cybetia.kacylove.ui.Tabbar.MonCompte.EditProfil;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import androidx.appcompat.app.AppCompatActivity;

import com.cybetia.kacylove.R;
import com.cybetia.kacylove.tools.AppSingleton;
import com.cybetia.kacylove.tools.Divers.MyFunctions;
import com.cybetia.kacylove.tools.Firebase.FirebaseConstants;
import com.cybetia.kacylove.tools.Firebase.MyFirestore;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class EditDateNaissanceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_date_naissance);

        getIntent();
        // The cached user map must hold this value as a Long; a missing value fails the unboxing
        // cast.
        long birthSeconds = (long) AppSingleton.getInstance(this).userMap.get(FirebaseConstants.DATABASE_USER_BIRTHDATE_SECONDS);

        // The latest selectable date is now minus a fixed number of milliseconds, and setMaxDate
        // then blocks any later choice on the picker.
        long maxDate = new Date().getTime() - 567648000000L;

        final DatePicker calendarView = findViewById(R.id.calendarView);
        // Seconds times 1000 gives the milliseconds that Date expects; for example 946684800
        // becomes 946684800000.
        Date settedDate = new Date(birthSeconds * 1000);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(settedDate);
        // Calendar months are zero-based like DatePicker's, so these fields pass straight into
        // updateDate.
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        calendarView.updateDate(year, month, day);
        calendarView.setMaxDate(maxDate);

        Button buttonCancel = findViewById(R.id.button_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Button buttonSave = findViewById(R.id.button_save);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Date newDate = getDateFromDatePicker(calendarView);
                // Integer division turns the value back into whole seconds, the same unit as the
                // cached value.
                long seconds = newDate.getTime() / 1000;

                Map<String, Object> fieldsToUpdate = new HashMap<>();
                fieldsToUpdate.put(FirebaseConstants.DATABASE_USER_BIRTHDATE_SECONDS_NEW, seconds);

                // Not cancellable, so the user cannot dismiss it while the write is in flight. The
                // callback dismisses it for both outcomes.
                KProgressHUD progressHUD = KProgressHUD.create(EditDateNaissanceActivity.this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setCancellable(false)
                        .setAnimationSpeed(2)
                        .setDimAmount(0.5f)
                        .show();
                MyFirestore.updateUserData(EditDateNaissanceActivity.this, fieldsToUpdate, new MyFirestore.MyCallbackEdit() {
                    @Override
                    public void callBack(String error) {
                        progressHUD.dismiss();
                        if (error != null) {
                            MyFunctions.myAlertMessage(EditDateNaissanceActivity.this, error, "Erreur");
                        } else {
                            finish();
                        }
                    }
                });
            }
        });
    }

    /**
     * Calendar.getInstance starts at the current moment, and set replaces only the year, month and
     * day, so the time of day is kept. Picking a date at 14:30 yields that date at 14:30 in the
     * device time zone.
     */
    public static Date getDateFromDatePicker(DatePicker datePicker){
        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year = datePicker.getYear();

        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);

        return calendar.getTime();
    }
}
