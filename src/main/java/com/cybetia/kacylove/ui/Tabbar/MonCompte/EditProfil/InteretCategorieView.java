/*
 * Inflates the interest category layout into this LinearLayout and shows, in tv1, the string
 * resource named by chaineXml.
 */
package com.cybetia.kacylove.ui.Tabbar.MonCompte.EditProfil;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cybetia.kacylove.R;

public class InteretCategorieView extends LinearLayout {

    public InteretCategorieView(Context context, String chaineXml) {
        super(context);

        // Instancier notre layout et spécifier le parent
        LayoutInflater.from(context).inflate(R.layout.layout_interet_categorie, this);

        TextView t1 =  findViewById(R.id.tv1);

        // An unknown name gives 0 here, and getString(0) then throws Resources.NotFoundException.
        int stringId = context.getResources().getIdentifier(chaineXml, "string", context.getPackageName());
        t1.setText(context.getResources().getString(stringId));

    }
}
