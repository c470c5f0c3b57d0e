/*
 * Shows the advice screen: on creation it inflates its layout after the common base activity setup
 * and puts a fixed title in the action bar.
 */
package com.cybetia.kacylove.ui.Tabbar.MonCompte.Reglages;

import android.os.Bundle;

import com.cybetia.kacylove.R;
import com.cybetia.kacylove.ui.GeneralUI.GeneralActiviity1;

public class ConseilsKacyLoveActivity extends GeneralActiviity1 {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conseil_kacy);
        getSupportActionBar().setTitle("Conseils Romantic Agency");
    }

}
