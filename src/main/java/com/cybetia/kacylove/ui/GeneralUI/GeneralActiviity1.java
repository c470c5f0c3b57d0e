/*
 * Base activity that puts the window title into a custom action bar view and sends the rlBack
 * control, the home item and system back through one optional callback.
 */
package com.cybetia.kacylove.ui.GeneralUI;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cybetia.kacylove.R;

public class GeneralActiviity1 extends AppCompatActivity {

    /**
     * A subclass sets this to run extra work whenever the user leaves by back or home; null means
     * no extra work.
     */
    protected CallbackBack callbackBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        View view = LayoutInflater.from(this).inflate(R.layout.titleview, null);
        TextView textView = view.findViewById(R.id.title);
        textView.setText(getTitle());
        getSupportActionBar().setCustomView(view);

        // findViewById finds rlBack only if a content view containing it was set before this line
        // runs; otherwise it returns null.
        RelativeLayout rlBack = findViewById(R.id.rlBack);
        rlBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GeneralActiviity1.this.onBackPressed();
            }
        });


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemID = item.getItemId();
        if (itemID == android.R.id.home) {
            // Home finishes first and calls the callback afterwards, the reverse of onBackPressed,
            // which calls it before the superclass handles back.
            finish();
            if (callbackBack != null) {
                callbackBack.callBack();
            }

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (callbackBack != null) {
            callbackBack.callBack();
        }
        super.onBackPressed();
    }


    public interface CallbackBack {
        public void callBack();
    }


}
