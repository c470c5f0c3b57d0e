/*
 * Sells month-based premium plans through the Play Billing library. onCreate first builds a terms
 * text with two clickable spans that open web pages. It then sets up the purchase helper and, once
 * the helper is ready, loads the three products and caches them by id. It fills each pair of views
 * with the total price and a computed per-month price. Plan buttons call abonner with a month
 * count, which launches the purchase and then records the months plus bonus months through
 * MyFirestore.addUserAbonnement. Three runnables each set a tip and post the next on the Handler,
 * looping back to the first.
 */
package com.cybetia.kacylove.ui.Tabbar.MonCompte;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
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

public class PremiumActivity extends AppCompatActivity {
    private MyPurchaseObject purchaseObject;

    /**
     * Ids used for the product query and as skuDetailsMap keys. An id the store does not return
     * leaves its views unchanged and its plan button without effect.
     */
    private static String ID_PRODUCT_MOIS_1 = "com.cybetia.kacylove.1mois";
    private static String ID_PRODUCT_MOIS_6 = "com.cybetia.kacylove.6mois";
    private static String ID_PRODUCT_MOIS_12 = "com.cybetia.kacylove.12mois";

    // Product details
    private Map<String, SkuDetails> skuDetailsMap = new HashMap<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);

        TextView tvCGU = findViewById(R.id.tvCgu);
        // The spans below are attached by fixed character offsets into this literal, so any edit
        // to its text shifts what they cover.
        SpannableString ss = new SpannableString("1 MOS    6 MOIS.   12 MOIS\nPaiement unique\n\n" +
                "Le paiement s’effectue en une seule fois via votre compte iTunes. " +
                "Votre abonnement est résiliable à tout moment. Vous pouvez désactiver " +
                "le renouvellement automatique de l’abonnement à tout moment dans les réglages " +
                "de iTunes Store.\n" +
                "\n" +
                "CGU  -  POLTIQUE DE CONFIDENTIALTE");
        ClickableSpan clickableSpanCGU = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                // ACTION_VIEW with a web URI lets the system choose a browser or other handler to
                // show the page.
                String url = "https://app.example/cgu.html";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        };

        ClickableSpan clickableSpanPolitique = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                String url = "https://app.example/politique-confidentialite.html";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        };

        // Span ranges are end-exclusive, and SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at
        // either edge out of the span. setSpan throws IndexOutOfBoundsException if an end offset
        // passes the text length.
        ss.setSpan(clickableSpanCGU, 276, 279, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(clickableSpanPolitique, 284, 310, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvCGU.setText(ss, TextView.BufferType.SPANNABLE);
        // LinkMovementMethod is what routes taps to the ClickableSpans; without it the text still
        // displays, but clicks do nothing.
        tvCGU.setMovementMethod(LinkMovementMethod.getInstance());


        purchaseObject = new MyPurchaseObject(this);
        // Products are queried only from the init callback, after the helper reports it is ready.
        purchaseObject.init(new MyPurchaseObject.MyCallbackInit() {
            @Override
            public void callBack() {
                List<String> skuList = new ArrayList<String>();
                skuList.add(ID_PRODUCT_MOIS_1);
                skuList.add(ID_PRODUCT_MOIS_6);
                skuList.add(ID_PRODUCT_MOIS_12);

                purchaseObject.loadProducts(skuList, new MyPurchaseObject.MyCallbackLoadProducts() {
                    @Override
                    public void callBack(List<SkuDetails> products) {
                        if (products == null) {
                            return;
                        }

                        for (SkuDetails productDetails : products) {
                            String idProduct = productDetails.getSku();
                            String sPrice = productDetails.getPrice();
                            // getPriceAmountMicros is the price times 1,000,000 and is used for
                            // the per-month arithmetic. The currency code is appended to that
                            // result.
                            long loPrixMicros = productDetails.getPriceAmountMicros();
                            String sCurrentyCode = productDetails.getPriceCurrencyCode();

                            skuDetailsMap.put(idProduct, productDetails);

                            if (idProduct.equals(ID_PRODUCT_MOIS_1)) {
                                Double price = (double) loPrixMicros;
                                // Micros are divided by 1,000,000 times the month count. For one
                                // month this gives the full price: for example, 4,990,000 micros
                                // gives 4.99. "%.2f" uses the default locale, so the decimal
                                // separator may be a comma.
                                String sPricePerMois = String.format("%.2f", price / 1000000.0f);

                                TextView tv = findViewById(R.id.buttonMois1bis);
                                // The secondary view shows the store's formatted total with a
                                // one-payment note, while the button shows the computed monthly
                                // figure and the currency code.
                                tv.setText(sPrice + "\n" + "Un seul paiement");

                                Button b = findViewById(R.id.buttonMois1);
                                b.setText(sPricePerMois + sCurrentyCode );

                            } else if (idProduct.equals(ID_PRODUCT_MOIS_6)) {
                                Double price = (double) loPrixMicros;
                                // For example, 23,940,000 micros / 6,000,000 gives 3.99 per month.
                                String sPricePerMois = String.format("%.2f", price / 6000000.0f);

                                TextView tv = findViewById(R.id.buttonMois6bis);
                                tv.setText(sPrice + "\n" + "Un seul paiement");

                                Button b = findViewById(R.id.buttonMois6);
                                b.setText(sPricePerMois + sCurrentyCode );

                            } else if (idProduct.equals(ID_PRODUCT_MOIS_12)) {
                                Double price = (double) loPrixMicros;
                                // For example, 47,880,000 micros / 12,000,000 gives 3.99 per
                                // month.
                                String sPricePerMois = String.format("%.2f", price / 12000000.0f);

                                TextView tv = findViewById(R.id.buttonMois12bis);
                                tv.setText(sPrice + "\n" + "Un seul paiement");

                                Button b = findViewById(R.id.buttonMois12);
                                b.setText(sPricePerMois + " " + sCurrentyCode );

                            }
                        }
                    }
                });
            }
        });
    }

    /*
    B U T T O N S *****************************************************
    */


    // Bouton fermer
    public void actionClose(View view) {
        finish();
    }

    /**
     * Each plan button passes a month count that abonner matches against 1, 6 or 12.
     */
    public void platinium1mois(View view) {
        abonner(1);
    }

    public void platinium6mois(View view) {
        abonner(6);
    }

    public void platinium12mois(View view) {
        abonner(12);
    }


    /**
     * Maps the month count to bonus months and cached details. Any other count, or a product not
     * yet loaded, leaves skuDetails null, and nothing happens.
     */
    public void abonner(int qte) {
        int qteOffert = 0;
        SkuDetails skuDetails = null;

        if (qte == 1) {
            qteOffert = 1;
            skuDetails = skuDetailsMap.get(ID_PRODUCT_MOIS_1);
        }
        if (qte == 6) {
            qteOffert = 3;
            skuDetails = skuDetailsMap.get(ID_PRODUCT_MOIS_6);

        }
        if (qte == 12) {
            qteOffert = 4;
            skuDetails = skuDetailsMap.get(ID_PRODUCT_MOIS_12);

        }

        if (skuDetails!=null) {

            KProgressHUD progressHUD;
            progressHUD = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();

            // A final copy is needed because the anonymous callback can only capture effectively
            // final locals.
            int finalQteOffert = qteOffert;
            purchaseObject.purchaseProduct(this, skuDetails, new MyPurchaseObject.MyCallbackPurchase() {
                @Override
                public void callBack(Purchase purchase, String error) {
                    // On a billing error the spinner is removed and nothing is recorded.
                    if (error!=null) {
                        progressHUD.dismiss();
                        return;
                    }
                    if (purchase != null) {
                        // Records the months plus the bonus: abonner(12) sends 12 + 4 = 16, and
                        // abonner(6) sends 6 + 3 = 9.
                        MyFirestore.addUserAbonnement(qte+ finalQteOffert, new MyFirestore.MyCallbackEdit() {
                            @Override
                            public void callBack(String errror) {
                                progressHUD.dismiss();
                                // Success shows a toast and closes the screen. On a write error
                                // only the spinner goes, and the user stays here.
                                if (errror==null) {
                                    Toast.makeText(PremiumActivity.this, "Abonnement resussi !!!!", Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            }
                        });
                    } else {
                        // A null purchase with no error only ends the wait.
                        progressHUD.dismiss();
                    }
                }
            });

        }
    }


    /*
        A N I M A T I O N S *****************************************************
        */
    Handler handler = new Handler();

    /**
     * Last of the cycle: it posts RunText1 again, so once RunText1 is posted to the handler the
     * three texts rotate every 5000 ms.
     */
    private class RunText3 implements Runnable {
        @Override
        public void run () {
            TextView tv=findViewById(R.id.tvText);
            tv.setText("\"Rechargez vos Crédits à un prix dégressif; plus vous en en achetez et moins ils sont chers\"");
            handler.postDelayed(new RunText1(), 5000);
        }
    }
    private class RunText2 implements Runnable {
        @Override
        public void run () {
            TextView tv=findViewById(R.id.tvText);
            tv.setText("\"Avec 100 Crédits, vous passerez en tête de liste.\"");
            handler.postDelayed(new RunText3(), 5000);
        }
    }

    private class RunText1 implements Runnable {
        @Override
        public void run () {
            TextView tv=findViewById(R.id.tvText);
            tv.setText("\"1. Avec 80 Crédits, vous serez \"le plus populaire\" pendant 1 heure\"");
            handler.postDelayed(new RunText2(), 5000);
        }
    }

}
