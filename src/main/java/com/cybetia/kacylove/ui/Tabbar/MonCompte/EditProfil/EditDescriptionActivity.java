/*
 * Edits the profile description on a sub-screen. The current text arrives in the launching intent,
 * and a valid edit is sent back to the caller as a result under the same key. Invalid text keeps
 * the screen open, with a toast explaining the first rule broken.
 */
package com.cybetia.kacylove.ui.Tabbar.MonCompte.EditProfil;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cybetia.kacylove.R;
import com.cybetia.kacylove.tools.Firebase.FirebaseConstants;
import com.cybetia.kacylove.ui.GeneralUI.GeneralActiviity1;

public class EditDescriptionActivity extends GeneralActiviity1 {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_description);

        final EditText editText = findViewById(R.id.editText1);

        Bundle extras = getIntent().getExtras();
        String description = extras.getString(FirebaseConstants.DATABASE_USER_A_PROPO);
        editText.setText(description);

        Button buttonSave = findViewById(R.id.buttonSave);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String textDescription = editText.getText().toString();
                String error = validateDescription(textDescription);
                if (error != null) {
                    Toast.makeText(EditDescriptionActivity.this, error, Toast.LENGTH_LONG).show();
                } else {
                    // Reuses the launching intent as the result, so its other extras travel back
                    // too. RESULT_OK tells the caller to read the new text.
                    Intent returnIntent = getIntent();
                    returnIntent.putExtra(FirebaseConstants.DATABASE_USER_A_PROPO, textDescription);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            }
        });
    }

    /**
     * Returns the first error message found, or null when the text is acceptable. The 500 limit
     * counts the full text, spaces included. The other rules check the text with plain spaces
     * removed, so "a b" reduces to "ab", fails the three-character minimum and is rejected. Only
     * the space character is stripped, not tabs or newlines.
     */
    private String validateDescription(String description) {
        String smallString = description.replace(" ", "");

        if (description.length() > 500) {
            return "Nombre de caractères limité à 500! ";
        }

        if (smallString.length() < 3) {
            return "Veuillez entrer au moins 3 caractères";

        }

        if (smallString.contains("@")) {
            return "Caractères spéciaux non autorisés";
        }

        // Rejects any ASCII digit anywhere in the text.
        if (smallString.contains("1")
                || smallString.contains("2")
                || smallString.contains("3")
                || smallString.contains("4")
                || smallString.contains("5")
                || smallString.contains("6")
                || smallString.contains("7")
                || smallString.contains("8")
                || smallString.contains("9")
                || smallString.contains("0")) {
            return "Les chiffres ne sont pas autorisés";
        }

        return null;
    }
}
