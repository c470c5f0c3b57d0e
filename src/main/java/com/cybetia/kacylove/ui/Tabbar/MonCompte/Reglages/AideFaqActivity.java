/*
 * Shows the help and FAQ screen: on creation it loads its layout on top of the base activity's
 * setup and sets a fixed action bar title.
 */
package com.cybetia.kacylove.ui.Tabbar.MonCompte.Reglages;

import android.os.Bundle;

import com.cybetia.kacylove.R;
import com.cybetia.kacylove.ui.GeneralUI.GeneralActiviity1;

public class AideFaqActivity extends GeneralActiviity1 {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aide_faq);
        getSupportActionBar().setTitle("Aide - FAQ");
    }

}
