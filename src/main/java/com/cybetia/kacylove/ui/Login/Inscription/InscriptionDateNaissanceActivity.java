/*
 * Registration step that collects a birth date: the picker is limited to dates at least 18 years
 * back, and the chosen day is stored as Unix seconds in the user map received from the previous
 * screen. The map is then forwarded to the sex-selection step under the same "mapUser" extra.
 */
package com.cybetia.kacylove.ui.Login.Inscription;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cybetia.kacylove.R;
import com.cybetia.kacylove.tools.Firebase.FirebaseConstants;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class InscriptionDateNaissanceActivity extends AppCompatActivity {

    /**
     * Registration data gathered by earlier screens, read from the launching intent and passed on
     * with the birth date added.
     */
    HashMap<String, Object> mapUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inscription_date_naissance);

        // Get the user map
        mapUser = (HashMap<String, Object>) getIntent().getSerializableExtra("mapUser");

        // Set above 18 years old
        final DatePicker calendarView = findViewById(R.id.calendarView);
        // Latest selectable date is the same day 18 years ago, so only birth dates at least that
        // far back can be picked.
        Calendar majority = Calendar.getInstance();
        majority.add(Calendar.YEAR, -18);
        calendarView.setMaxDate(majority.getTimeInMillis());

        // Set Return Button
        final TextView tvPrecedent = findViewById(R.id.tvPrecedent);
        tvPrecedent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the previous screen; the birth date is only written into the map when
                // Next is pressed, so nothing from here goes back.
                finish();
            }
        });

        // Set Next Button
        final ImageButton imageButtonNext = findViewById(R.id.imageButtonNext);
        imageButtonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Converts milliseconds to whole seconds by integer division, e.g. 946684800123 ms
                // becomes 946684800 s.
                Date d = getDateFromDatePicker(calendarView);
                long seconds = d.getTime() / 1000;
                mapUser.put(FirebaseConstants.DATABASE_USER_BIRTHDATE_SECONDS, seconds);

                Intent myIntent = new Intent(InscriptionDateNaissanceActivity.this, InscriptionSexActivity.class);
                myIntent.putExtra("mapUser", mapUser);
                startActivity(myIntent);
            }
        });
    }

    /**
     * Builds a Date from the picker's day, month and year. Both DatePicker and Calendar use
     * 0-based months, so the month passes through unchanged.
     */
    public static Date getDateFromDatePicker(DatePicker datePicker){
        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year =  datePicker.getYear();
        Calendar calendar = Calendar.getInstance();
        // Calendar.set leaves the hour, minute and second of getInstance() untouched, so the
        // result carries the current time of day on the chosen date.
        calendar.set(year, month, day);
        return calendar.getTime();
    }
}
