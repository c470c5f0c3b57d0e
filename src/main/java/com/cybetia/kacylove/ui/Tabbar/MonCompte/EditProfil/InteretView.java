/*
 * Row for one interest: it shows the string resource named by keyInteret and a switch preset from
 * map's boolean for that key. Callers read the public key and switch to collect the state.
 */
package com.cybetia.kacylove.ui.Tabbar.MonCompte.EditProfil;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.cybetia.kacylove.R;

import java.util.Map;

public class InteretView extends LinearLayout {

    public String keyInteret;
    public Switch switchInteret;

    public InteretView(Context context, String keyInteret, Map<String, Object> map) {
        super(context);

        // Instancier notre layout et spécifier le parent
        LayoutInflater.from(context).inflate(R.layout.layout_interet, this);

        this.keyInteret = keyInteret;

        switchInteret =  findViewById(R.id.switchInteret);
        TextView tv1 =  findViewById(R.id.tv1);

        // The name must be an existing string resource; otherwise the id is 0 and getString
        // throws.
        int stringId = context.getResources().getIdentifier(keyInteret, "string", context.getPackageName());
        tv1.setText(context.getResources().getString(stringId));

        try {
            // A missing key fails on unboxing null and a non-Boolean value fails on the cast; both
            // are caught below.
            switchInteret.setChecked((boolean) map.get(keyInteret));
        } catch (Exception e){
            // valeur absente ou invalide : le switch reste tel quel
        }

    }
}
