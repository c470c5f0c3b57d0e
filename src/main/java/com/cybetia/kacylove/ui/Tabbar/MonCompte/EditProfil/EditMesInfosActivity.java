/*
 * Shows one multiple-choice profile question and stores the user's answer. The question is picked
 * by the category key passed in the launching intent. initMap builds the table of every category's
 * question key and choice keys; onCreate takes the requested entry from it and hands its choice
 * list to ChoicesAdapter, whose first row is the question and whose other rows are the choices.
 * Tapping a choice writes it straight into the shared user map held by AppSingleton. The Close and
 * Next buttons then push that whole info map to Firestore through saveAndClose before finishing,
 * and Next also reports RESULT_OK to the caller.
 */
package com.cybetia.kacylove.ui.Tabbar.MonCompte.EditProfil;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cybetia.kacylove.R;
import com.cybetia.kacylove.tools.AppSingleton;
import com.cybetia.kacylove.tools.Divers.MyFunctions;
import com.cybetia.kacylove.tools.Firebase.FirebaseConstants;
import com.cybetia.kacylove.tools.Firebase.MyFirestore;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EditMesInfosActivity extends AppCompatActivity {

    /**
     * Category key from the intent extra; it selects the table entry in onCreate and is the key
     * the answer is stored under in the user's info map.
     */
    String currentCat;

    public static String info_cat_Silhouette = "info_cat_Silhouette";
    public static String info_cat_Silhouette_question = "info_cat_Silhouette_question";
    public static String info_cat_Silhouette_normal = "info_cat_Silhouette_normal";
    public static String info_cat_Silhouette_mince = "info_cat_Silhouette_mince";
    public static String info_cat_Silhouette_ronde = "info_cat_Silhouette_ronde"; 
    public static String info_cat_Silhouette_sportif = "info_cat_Silhouette_sportif";

    public static String info_cat_alcool = "info_cat_alcool";
    public static String info_cat_alcool_question = "info_cat_alcool_question";
    public static String info_cat_alcool_oui = "info_cat_alcool_oui";
    public static String info_cat_alcool_non = "info_cat_alcool_non"; 
    public static String info_cat_alcool_occasion = "info_cat_alcool_occasion";

    public static String info_cat_relation = "info_cat_relation";
    public static String info_cat_relation_question = "info_cat_relation_question";
    public static String info_cat_relation_celibataire = "info_cat_relation_celibataire"; 
    public static String info_cat_relation_couple = "info_cat_relation_couple";
    public static String info_cat_relation_libre = "info_cat_relation_libre";

    public static String info_cat_enfants = "info_cat_enfants";
    public static String info_cat_enfants_question = "info_cat_enfants_question";
    public static String info_cat_enfants_pas_presser = "info_cat_enfants_pas_presser"; 
    public static String info_cat_enfants_rapidement = "info_cat_enfants_rapidement";
    public static String info_cat_enfants_deja = "info_cat_enfants_deja";
    public static String info_cat_enfants_non = "info_cat_enfants_non";
    public static String info_cat_enfants_sais_pas = "info_cat_enfants_sais_pas";

    public static String info_cat_sexualite = "info_cat_sexualite";
    public static String info_cat_sexualite_question = "info_cat_sexualite_question";
    public static String info_cat_sexualite_hetero = "info_cat_sexualite_hetero"; 
    public static String info_cat_sexualite_gay = "info_cat_sexualite_gay";
    public static String info_cat_sexualite_lesbienne = "info_cat_sexualite_lesbienne";
    public static String info_cat_sexualite_bi = "info_cat_sexualite_bi";
    public static String info_cat_sexualite_cherche = "info_cat_sexualite_cherche";
    public static String info_cat_sexualite_autre = "info_cat_sexualite_autre";

    public static String info_cat_tabac = "info_cat_tabac";
    public static String info_cat_tabac_question = "info_cat_tabac_question";
    public static String info_cat_tabac_oui = "info_cat_tabac_oui";
    public static String info_cat_tabac_non = "info_cat_tabac_non";
    public static String info_cat_tabac_occasion = "info_cat_tabac_occasion";

    /**
     * Shared last choice, appended at the end of every category's list in initMap.
     */
    public static String info_ne_pas_dire = "info_ne_pas_dire";
    /**
     * Category table from initMap: category key to a map with "cat", "question" and "choix"
     * entries.
     */
    Map<String, Object> mapInfos;

    /**
     * Choice keys of the current category in display order; adapter row n shows element n - 1.
     */
    private ArrayList<String> arrayChoices = new ArrayList<>();
    /**
     * Key of the tapped choice, or null until a row is tapped; it starts null on each launch, so
     * Next refuses to save until the user taps a row on this screen.
     */
    String selectedChoice;
    /**
     * Key of the question text, turned into a localized string when the header row is bound.
     */
    String currentQuestion;

    ChoicesAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_mes_info);

        // Récupérer la catégorie à afficher dans l'intent
        currentCat = getIntent().getExtras().getString("currentCat");


        // Rebuilt on each creation; only the entry for currentCat is used.
        mapInfos = initMap();
        // recuperer les textes
        Map<String, Object> mapOfInfos = (Map<String, Object>) mapInfos.get(currentCat);
        // mapOfInfos is null when currentCat is not one of the six keys built by initMap, and this
        // call then throws a NullPointerException, so the intent extra must match one of them.
        arrayChoices = (ArrayList<String>) mapOfInfos.get("choix");
        currentQuestion = (String) mapOfInfos.get("question");

        RecyclerView mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // The adapter reads the fields assigned just above, so they are set before it is attached.
        adapter = new ChoicesAdapter();
        mRecyclerView.setAdapter(adapter);

        Button buttonClose = findViewById(R.id.buttonClose);
        Button buttonNext = findViewById(R.id.buttonNext);


        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-null choice means a row was tapped and the singleton already holds the new
                // answer; Close saves it with next false, so no result is set and the caller gets
                // the default cancelled result.
                if (selectedChoice != null) {
                    saveAndClose(false);
                } else {
                    //quitter sans sauvegarder
                    finish();
                }
            }
        });

        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // sauvegarder ce qui est précedemment saisi et quitter
                if (selectedChoice != null) {
                    saveAndClose(true);
                } else {
                    // la personne n'a rien saisi message d'erreur pour le prevenir
                    MyFunctions.myAlertMessage(EditMesInfosActivity.this, "Veuillez selectionner une réponse", "");
                }
            }
        });
    }

    /**
     * Sends the current info map from AppSingleton to Firestore while a spinner covers the screen.
     * That map holds every category answered so far, not only currentCat, so all of them go out in
     * this update. On success the activity finishes, with RESULT_OK only when next is true.
     */
    public void saveAndClose(boolean next) {
        final KProgressHUD progressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

        // update Firestore
        Map<String, Object> mesInfosMap = (Map<String, Object>) AppSingleton.getInstance(this).userMap.get(FirebaseConstants.DATABASE_USER_MES_INFOS);

        // The update map has the info map as its only entry, under DATABASE_USER_MES_INFOS.
        Map<String, Object> map = new HashMap<>();
        map.put(FirebaseConstants.DATABASE_USER_MES_INFOS, mesInfosMap);
        MyFirestore.updateUserData(this, map, new MyFirestore.MyCallbackEdit() {
            @Override
            public void callBack(String error) {
                if (error == null) {
                    progressHUD.dismiss();
                    if (next) {
                        // passer à la question suivante
                        setResult(RESULT_OK, new Intent());
                    }
                    finish();
                } else {
                    // On failure the activity stays open and the choice stays in the singleton, so
                    // the user can press Close or Next again.
                    progressHUD.dismiss();
                    MyFunctions.myAlertMessage(EditMesInfosActivity.this, error, "Erreur");

                }
            }
        });
    }

    /**
     * Builds the category table: for each of the six categories, a map with its own key under
     * "cat", its question key under "question" and its ordered choice keys under "choix". For
     * example, the alcool entry has question info_cat_alcool_question and four choices: oui, non,
     * occasion and info_ne_pas_dire.
     */
    public Map<String, Object> initMap() {
        Map<String, Object> mapInfos = new HashMap<>();




        //SILHOUETTE
        Map<String, Object> arrayValues;
        // Local list that shadows the arrayChoices field; the field is not touched here.
        ArrayList<String> arrayChoices;

        arrayChoices = new ArrayList<>();
        arrayValues =new HashMap<>();
        arrayValues.put("cat", info_cat_Silhouette);
        arrayValues.put("question", info_cat_Silhouette_question);
        arrayChoices.add(info_cat_Silhouette_normal);
        arrayChoices.add(info_cat_Silhouette_mince);
        arrayChoices.add(info_cat_Silhouette_ronde);
        arrayChoices.add(info_cat_Silhouette_sportif);
        arrayChoices.add(info_ne_pas_dire);
        arrayValues.put("choix", arrayChoices);

        mapInfos.put(info_cat_Silhouette, arrayValues);



        //ALCOOL
        arrayValues = new HashMap<>();
        // A fresh map and list per category are needed because the previous ones are already
        // stored in mapInfos by reference; reusing them would mix choices across categories.
        arrayChoices = new ArrayList<>();

        arrayValues.put("cat", info_cat_alcool);
        arrayValues.put("question", info_cat_alcool_question);
        arrayChoices.add(info_cat_alcool_oui);
        arrayChoices.add(info_cat_alcool_non);
        arrayChoices.add(info_cat_alcool_occasion);
        arrayChoices.add(info_ne_pas_dire);
        arrayValues.put("choix", arrayChoices);

        mapInfos.put(info_cat_alcool, arrayValues);

        //RELATION
        arrayValues= new HashMap<>();
        arrayChoices =new ArrayList<>();
        arrayValues.put("cat", info_cat_relation);
        arrayValues.put("question", info_cat_relation_question);
        arrayChoices.add(info_cat_relation_celibataire);
        arrayChoices.add(info_cat_relation_couple);
        arrayChoices.add(info_cat_relation_libre);
        arrayChoices.add(info_ne_pas_dire);
        arrayValues.put("choix", arrayChoices);

        mapInfos.put(info_cat_relation, arrayValues);

        //ENFANTS
        arrayValues = new HashMap<>();
        arrayChoices = new ArrayList<>();
        arrayValues.put("cat", info_cat_enfants);
        arrayValues.put("question", info_cat_enfants_question);
        arrayChoices.add(info_cat_enfants_pas_presser);
        arrayChoices.add(info_cat_enfants_rapidement);
        arrayChoices.add(info_cat_enfants_deja);
        arrayChoices.add(info_cat_enfants_non);
        arrayChoices.add(info_cat_enfants_sais_pas);
        // Six choices here, so this category shows seven rows counting the question header.
        arrayChoices.add(info_ne_pas_dire);
        arrayValues.put("choix", arrayChoices);

        mapInfos.put(info_cat_enfants, arrayValues);

        //SEXUALITE
        arrayValues = new HashMap<>();
        arrayChoices = new ArrayList<>();
        arrayValues.put("cat", info_cat_sexualite);
        arrayValues.put("question", info_cat_sexualite_question);
        arrayChoices.add(info_cat_sexualite_hetero);
        arrayChoices.add(info_cat_sexualite_gay);
        arrayChoices.add(info_cat_sexualite_lesbienne);
        arrayChoices.add(info_cat_sexualite_bi);
        arrayChoices.add(info_cat_sexualite_cherche);
        arrayChoices.add(info_cat_sexualite_autre);
        arrayChoices.add(info_ne_pas_dire);
        arrayValues.put("choix", arrayChoices);

        mapInfos.put(info_cat_sexualite, arrayValues);

        //TABAC
        arrayValues= new HashMap<>();
        arrayChoices= new ArrayList<>();
        arrayValues.put("cat", info_cat_tabac);
        arrayValues.put("question", info_cat_tabac_question);
        arrayChoices.add(info_cat_tabac_oui);
        arrayChoices.add(info_cat_tabac_non);
        arrayChoices.add(info_cat_tabac_occasion);
        arrayChoices.add(info_ne_pas_dire);
        arrayValues.put("choix", arrayChoices);

        mapInfos.put(info_cat_tabac, arrayValues);

        return mapInfos;
    }

    /**
     * Position 0 is the question header and positions 1 and up are the choices. The adapter reads
     * the activity's fields directly, so a change to selectedChoice shows only after the list is
     * rebound.
     */
    class ChoicesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        @Override
        public int getItemCount() {
            // One extra row for the header: the relation category's four choices give five rows.
            return arrayChoices.size()+1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType comes from getItemViewType: 0 is the header and any other value a choice
            // row.
            if (viewType == 0) {
                LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_edit_mes_infos_first, null);
                return new MyHolderFirst(linearLayout);
            } else {
                LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_edit_mes_infos, null);
                return new MyHolder(linearLayout);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder.getItemViewType() == 0) {
                // si c'est la premiere case, on fait la cellule de la question
                MyHolderFirst myHolderFirst = (MyHolderFirst) holder;
                String question = MyFunctions.getLocalizedString(EditMesInfosActivity.this, currentQuestion);
                myHolderFirst.textView.setText(question);
            } else if (holder.getItemViewType() == 1) {

                MyHolder myHolder = (MyHolder) holder;

                // Shift by one to skip the header: position 1 shows element 0, and for tabac
                // position 4 shows element 3, info_ne_pas_dire.
                String keyString = arrayChoices.get(position - 1);
                // Both branches set the box because recycled holders keep the previous row's
                // state; equals with a null selectedChoice is false, so nothing is ticked before
                // the first tap.
                if (keyString.equals(selectedChoice)) {
                    myHolder.checkBox.setChecked(true);
                } else {
                    myHolder.checkBox.setChecked(false);
                }

                String choiceString = MyFunctions.getLocalizedString(EditMesInfosActivity.this, keyString);
                myHolder.textView.setText(choiceString);

                // A new listener is set on every bind, replacing the recycled holder's old one, so
                // it always captures this row's key.
                myHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedChoice = keyString;

                        // sauvegarder dans la classe singleton
                        AppSingleton appSingleton = AppSingleton.getInstance(EditMesInfosActivity.this);
                        // The singleton map is changed in place, so the answer is in memory before
                        // saveAndClose sends it; an absent info map is created here on first use.
                        Map<String, Object> existingOfMapMesInfos = (Map) appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_MES_INFOS);
                        if (existingOfMapMesInfos == null) {
                            existingOfMapMesInfos = new HashMap<>();
                        }
                        // Each category stores a small map with the choice under
                        // DATABASE_USER_INFO_CHOICE, replacing any earlier answer for currentCat.
                        Map<String, Object> arrayChoiceInt = new HashMap<>();
                        arrayChoiceInt.put(FirebaseConstants.DATABASE_USER_INFO_CHOICE, selectedChoice);
                        existingOfMapMesInfos.put(currentCat, arrayChoiceInt);

                        // Stored back so that a map created above becomes part of userMap; for an
                        // existing map this puts the same reference again.
                        appSingleton.userMap.put(FirebaseConstants.DATABASE_USER_MES_INFOS, existingOfMapMesInfos);
                        // Rebinds every row so the new choice is ticked and the previous one
                        // cleared.
                        ChoicesAdapter.this.notifyDataSetChanged();
                    }
                });

            }
        }

        @Override
        public int getItemViewType(int position) {
            // These codes must match the ones tested in onCreateViewHolder and onBindViewHolder.
            if (position == 0) {
                return 0;
            } else {
                return 1;
            }
        }

        //——————————————————————————————————————— Cells class ———————————————————————————————————————//

        private class MyHolderFirst extends RecyclerView.ViewHolder {

            private TextView textView;

            private MyHolderFirst(LinearLayout view) {
                super(view);

                textView =  view.findViewById(R.id.tvQuestion);
            }
        }

        /**
         * Choice row with a label and a checkbox, both set in onBindViewHolder; the click listener
         * sits on the whole row view, not on the checkbox.
         */
        private class MyHolder extends RecyclerView.ViewHolder {

            private TextView textView;
            private CheckBox checkBox;

            private MyHolder(LinearLayout view) {
                super(view);

                textView =  view.findViewById(R.id.tvchoice);
                checkBox =  view.findViewById(R.id.checkbox);
            }
        }

    }
}
