/*
 * Sells credit packs through the Play Billing library and rotates promotional tips on screen.
 * onCreate sets up the purchase helper. In its init callback, it asks for the details of the five
 * credit products, caches each SkuDetails in skuDetailsMap by product id and writes its localised
 * price on the matching button. Each buy button calls acheter with a pack size. acheter looks up
 * the cached details and launches the purchase. Once a purchase comes back, it adds the pack size
 * plus a bonus through MyFirestore.addUserCredits and closes the screen. A Handler cycles four
 * text runnables every five seconds until onDestroy clears it.
 */
package com.cybetia.kacylove.ui.Tabbar.MonCompte;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.cybetia.kacylove.R;
import com.cybetia.kacylove.tools.Divers.MyPurchaseObject;
import com.cybetia.kacylove.tools.Firebase.MyFirestore;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreditsActivity extends AppCompatActivity {
    private MyPurchaseObject purchaseObject;

    /**
     * Product ids sent to loadProducts and used as keys of skuDetailsMap. Each must match an id
     * the store returns, or its button keeps its layout label and acheter finds no details for it.
     */
    private static String ID_PRODUCT_100 = "com.cybetia.kacylove.credits100";
    private static String ID_PRODUCT_250 = "com.cybetia.kacylove.credits250";
    private static String ID_PRODUCT_550 = "com.cybetia.kacylove.credits550";
    private static String ID_PRODUCT_1250 = "com.cybetia.kacylove.credits1250";
    private static String ID_PRODUCT_2550 = "com.cybetia.kacylove.credits2550";

    // Product details
    private Map<String, SkuDetails> skuDetailsMap = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credits);

        purchaseObject = new MyPurchaseObject(this);
        // Products are requested inside the init callback, so the query only runs after the
        // purchase helper reports it is ready.
        purchaseObject.init(new MyPurchaseObject.MyCallbackInit() {
            @Override
            public void callBack() {
                List<String> skuList = new ArrayList<String>();
                skuList.add(ID_PRODUCT_100);
                skuList.add(ID_PRODUCT_250);
                skuList.add(ID_PRODUCT_550);
                skuList.add(ID_PRODUCT_1250);
                skuList.add(ID_PRODUCT_2550);
                purchaseObject.loadProducts(skuList, new MyPurchaseObject.MyCallbackLoadProducts() {
                    @Override
                    public void callBack(List<SkuDetails> products) {
                        // A null list leaves the map empty and every button with its layout text.
                        if (products == null) {
                            return;
                        }

                        for (SkuDetails productDetails : products) {
                            String idProduct = productDetails.getSku();
                            String sPrice = productDetails.getPrice();

                            // Cached before the id checks, so an unexpected id is still stored
                            // even though no button shows it.
                            skuDetailsMap.put(idProduct, productDetails);

                            if (idProduct.equals(ID_PRODUCT_100)) {
                                Button b = findViewById(R.id.button100);
                                // getPrice is the store's already formatted price string, shown as
                                // is.
                                b.setText(sPrice);
                            } else
                            if (idProduct.equals(ID_PRODUCT_250)) {
                                Button b = findViewById(R.id.button250);
                                b.setText(sPrice);
                            } else                             if (idProduct.equals(ID_PRODUCT_550)) {
                                Button b = findViewById(R.id.button550);
                                b.setText(sPrice);
                            } else
                            if (idProduct.equals(ID_PRODUCT_1250)) {
                                Button b = findViewById(R.id.button1250);
                                b.setText(sPrice);
                            } else
                            if (idProduct.equals(ID_PRODUCT_2550)) {
                                Button b = findViewById(R.id.button2550);
                                b.setText(sPrice);
                            }

                        }
                    }
                });

            }
        });

        // On lance la boucle de toutes les animations
        handler.postDelayed(new RunText1(), 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending runnable of this handler. This stops the loop, so no
        // runnable calls findViewById on a destroyed activity.
        handler.removeCallbacksAndMessages(null);
    }


    /*
        A N I M A T I O N S *****************************************************
        */
    Handler handler = new Handler();

    /**
     * Last step of the cycle: it posts RunText1 again, so the four texts loop 1, 2, 3, 4, 1 every
     * 5000 ms while the activity lives.
     */
    private class RunText4 implements Runnable {
        @Override
        public void run () {
            TextView tv=findViewById(R.id.tvText);
            tv.setText("4. Rechargez vos Crédits à un prix dégressif; plus vous en en achetez et moins ils sont chers");
            handler.postDelayed(new RunText1(), 5000);
        }
    }

    private class RunText3 implements Runnable {
        @Override
        public void run () {
            TextView tv=findViewById(R.id.tvText);
            tv.setText("3. Avec 100 crédits, obtenez 100 CLick&Loves");
            handler.postDelayed(new RunText4(), 5000);
        }
    }
    private class RunText2 implements Runnable {
        @Override
        public void run () {
            TextView tv=findViewById(R.id.tvText);
            tv.setText("2. Avec 100 Crédits, vous passerez en tête de liste.");
            handler.postDelayed(new RunText3(), 5000);
        }
    }

    private class RunText1 implements Runnable {
        @Override
        public void run () {
            TextView tv=findViewById(R.id.tvText);
            tv.setText("1. Avec 80 Crédits, vous serez \"le plus populaire\" pendant 1 heure");
            handler.postDelayed(new RunText2(), 5000);
        }
    }


    /*
    B U T T O N S *****************************************************
    */


    // Bouton fermer
    public void actionClose(View view) {
        finish();
    }

    /**
     * Each button handler passes a pack size that acheter matches against its fixed list.
     */
    public void acheter100(View view) {
        acheter(100);
    }

    public void acheter250(View view) {
        acheter(250);
    }

    public void acheter550(View view) {
        acheter(550);
    }

    public void acheter1250(View view) {
        acheter(1250);
    }

    public void acheter2550(View view) {
        acheter(2550);
    }

    /**
     * Maps the pack size to its bonus and cached details. A size other than 100, 250, 550, 1250 or
     * 2550, or a pack whose details have not loaded, leaves skuDetails null, and the method
     * returns with no visible effect.
     */
    public void acheter(int qte) {
        int qteOffert = 0;
        SkuDetails skuDetails = null;

        if (qte == 100) {
            qteOffert = 25;
            skuDetails = skuDetailsMap.get(ID_PRODUCT_100);

        }
        if (qte == 250) {
            qteOffert = 50;
            skuDetails = skuDetailsMap.get(ID_PRODUCT_250);

        }
        if (qte == 550) {
            qteOffert = 80;
            skuDetails = skuDetailsMap.get(ID_PRODUCT_550);

        }
        if (qte == 1250) {
            qteOffert = 120;
            skuDetails = skuDetailsMap.get(ID_PRODUCT_1250);

        }
        if (qte == 2550) {
            qteOffert = 150;
            skuDetails = skuDetailsMap.get(ID_PRODUCT_2550);
        }

        if (skuDetails!=null) {

            KProgressHUD progressHUD;
            // The spinner dims the screen by half and stays up until one of the callback branches
            // below dismisses it.
            progressHUD = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();

            // The anonymous callback can only capture effectively final locals, and qteOffert is
            // reassigned above, so a final copy is needed.
            int finalQteOffert = qteOffert;
            purchaseObject.purchaseProduct(this, skuDetails, new MyPurchaseObject.MyCallbackPurchase() {
                @Override
                public void callBack(Purchase purchase, String error) {
                    // An error string ends the flow: no credits are added and no message is shown.
                    if (error!=null) {
                        progressHUD.dismiss();
                        return;
                    }
                    if (purchase != null) {
                        // Credits the pack plus its bonus; for example, acheter(550) adds 550 + 80
                        // = 630. The screen closes only after this write reports back.
                        MyFirestore.addUserCredits(qte+ finalQteOffert, new MyFirestore.MyCallbackEdit() {
                            @Override
                            public void callBack(String errror) {
                                progressHUD.dismiss();
                                Toast.makeText(CreditsActivity.this, "Achat effectué avec succès", Toast.LENGTH_LONG).show();
                                finish();
                            }
                        });
                    } else {
                        // A null purchase with no error only removes the spinner.
                        progressHUD.dismiss();
                    }
                }
            });

        }
    }

}
