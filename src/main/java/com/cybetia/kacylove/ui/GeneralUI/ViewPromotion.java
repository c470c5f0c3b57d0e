/*
 * A home-screen panel that sells one in-app product and shows its price. The constructor inflates
 * the layout and initialises the purchase object. Once init reports back, it loads the product's
 * details into skuDetailsMap and fills the price label. The buy button runs acheter, which starts
 * the purchase from the cached details. On success it adds five clicks and sets an end time four
 * hours ahead, writes both to Firestore, then copies them into AppSingleton.userMap. Closing is
 * delegated to HomeFragment.closePromotionView.
 */
package com.cybetia.kacylove.ui.GeneralUI;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.cybetia.kacylove.R;
import com.cybetia.kacylove.tools.AppSingleton;
import com.cybetia.kacylove.tools.Divers.MyFunctions;
import com.cybetia.kacylove.tools.Divers.MyPurchaseObject;
import com.cybetia.kacylove.tools.Firebase.FirebaseConstants;
import com.cybetia.kacylove.tools.Firebase.MyFirestore;
import com.cybetia.kacylove.ui.Tabbar.Home.HomeFragment;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewPromotion extends RelativeLayout {

    /**
     * Supplies the context, the activity needed for the purchase flow, and the close action.
     */
    private HomeFragment currentFragment;
    private MyPurchaseObject purchaseObject;

    /**
     * Filled asynchronously, and empty until loadProducts returns, so acheter does nothing before
     * then.
     */
    private Map<String, SkuDetails> skuDetailsMap = new HashMap<>();

    /**
     * The only product id requested and bought by this view.
     */
    private static String ID_PRODUCT_PROMOTION = "com.cybetia.kacylove.promotion1";


    public ViewPromotion(HomeFragment currentFragment) {
        super(currentFragment.getContext());

        this.currentFragment = currentFragment;


        LayoutInflater.from(this.currentFragment.getContext()).inflate(R.layout.layout_promotion_view, this);

        purchaseObject = new MyPurchaseObject(this.currentFragment.getContext());

        // Products are loaded only inside this callback, after the purchase object reports it is
        // ready.
        purchaseObject.init(new MyPurchaseObject.MyCallbackInit() {
            @Override
            public void callBack() {

                ArrayList<String> inappList = new ArrayList<>();
                inappList.add(ID_PRODUCT_PROMOTION);

                purchaseObject.loadProducts(inappList, new MyPurchaseObject.MyCallbackLoadProducts() {
                    @Override
                    public void callBack(List<SkuDetails> skuDetailsList) {

                        // A null list leaves the map empty and the price label untouched.
                        if (skuDetailsList == null) {
                            return;
                        }

                        for (SkuDetails skuDetails : skuDetailsList) {

                            String sku = skuDetails.getSku();
                            String price = skuDetails.getPrice();

                            skuDetailsMap.put(sku, skuDetails);
                            // Only the matching product updates the label, using the formatted
                            // price string from SkuDetails.
                            if (sku.equals(ID_PRODUCT_PROMOTION)) {

                                TextView tvPrice = (TextView) findViewById(R.id.tv_price);
                                tvPrice.setText("Pour seulement " + price);
                            }
                        }

                    }
                });


            }
        });




        // Listeners are attached at once, before product loading has finished.
        View buttonClose = findViewById(R.id.button_close);
        buttonClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        View buttonAchat = findViewById(R.id.button_acheter);
        buttonAchat.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                acheter();
            }
        });

    }


    public void acheter() {

        SkuDetails skuDetails = skuDetailsMap.get(ID_PRODUCT_PROMOTION);

        if (skuDetails != null) {


            // This HUD is dismissed on every outcome: a purchase error, a null purchase, or after
            // the Firestore update.
            KProgressHUD progressHUD = KProgressHUD.create(getContext())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();


            purchaseObject.purchaseProduct(currentFragment.getActivity(), skuDetails, new MyPurchaseObject.MyCallbackPurchase() {
                @Override
                public void callBack(Purchase purchase, String error) {

                    if (error == null) {

                        // No error but a null purchase only dismisses the HUD; no message is
                        // shown.
                        if (purchase != null) {

                            //success
                            //update nb click
                            AppSingleton appSingleton = AppSingleton.getInstance(getContext());
                            long newNbClicks;
                            long timeEndPoplaireSeconds;
                            long currentNbClicks = 0;

                            // userMap must already be loaded here, since it is dereferenced
                            // directly. The stored count must be a Long for the unboxing cast.
                            if (appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_NB_CLICK_LOVE) != null) {

                                Object object = appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_NB_CLICK_LOVE);
                                currentNbClicks = (long) object;

                            }

                            // Each purchase adds five clicks, so a stored 2 becomes 7.
                            newNbClicks = currentNbClicks + 5;


                            //time end populaire
                            Date date = new Date();

                            // Current time converted from milliseconds to seconds since the epoch.
                            long timeZone = date.getTime() / 1000;

                            // Four hours is 14400 seconds, so a time of 1,000,000 gives an end of
                            // 1,014,400.
                            timeEndPoplaireSeconds = timeZone + 4 * 60 * 60;


                            Map<String, Object> updateMap = new HashMap<>();
                            updateMap.put(FirebaseConstants.DATABASE_USER_NB_CLICK_LOVE, newNbClicks);
                            updateMap.put(FirebaseConstants.DATABASE_USER_TIME_END_POPULAIRE, timeEndPoplaireSeconds);



                            final long finalNewNbClicks = newNbClicks;
                            final long finalTimeEndPoplaireSeconds = timeEndPoplaireSeconds;


                            MyFirestore.updateUserData(getContext(), updateMap, new MyFirestore.MyCallbackEdit() {
                                @Override
                                public void callBack(String error) {

                                    // Any exception from dismissing the HUD is swallowed, so the
                                    // result handling below still runs.
                                    try {
                                        progressHUD.dismiss();
                                    } catch (Exception e) {

                                    }

                                    // The cache is updated only after the server write succeeds,
                                    // keeping local and stored values in step. On failure an alert
                                    // titled "Erreur" is shown and the view stays open.
                                    if (error == null) {

                                        appSingleton.userMap.put(FirebaseConstants.DATABASE_USER_NB_CLICK_LOVE,finalNewNbClicks);
                                        appSingleton.userMap.put(FirebaseConstants.DATABASE_USER_TIME_END_POPULAIRE,finalTimeEndPoplaireSeconds);


                                        close();
                                    }else {

                                        MyFunctions.myAlertMessage(getContext(), error, "Erreur");

                                    }

                                }
                            });

                        } else {
                            progressHUD.dismiss();

                        }


                    } else {
                        progressHUD.dismiss();


                    }
                }
            });

        }
    }

    /**
     * The fragment owns this view and removes it.
     */
    private void close() {
        this.currentFragment.closePromotionView();
    }
}
