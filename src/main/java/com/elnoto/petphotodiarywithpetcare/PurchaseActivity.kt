/*
 * Shows a paywall that loads prices for two subscriptions and one one-time product from Google
 * Play Billing, starts the purchase flow for the card the user taps, and restores earlier
 * purchases on request. onCreate builds the views and shows a blocking progress dialog, then calls
 * connectBillingClient. That method's product-detail callbacks fill in the price labels, store the
 * ProductDetails fields and reveal the content. The card click handlers read those stored fields,
 * so a tap made before the query returns only shows a toast. Purchases from the billing listener
 * and from queryPurchases both go through handlePurchase, which acknowledges the purchase, writes
 * the premium flag to the "pref" preferences and restarts the app.
 */
package com.elnoto.petphotodiarywithpetcare

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.internal.model.ImmutableList

/**
 * The class keeps UI references, the active BillingClient and the three loaded ProductDetails as
 * fields, because billing callbacks fill them in long after onCreate has returned.
 */
class PurchaseActivity : AppCompatActivity() {

    /**
     * The "pref" file holds the theme id read in onCreate and the "premiumuser" flag;
     * handlePurchase and queryPurchases open the same file again to write that flag.
     */
    lateinit var prefs: SharedPreferences

    lateinit var monthlyrate: TextView
    lateinit var yearlyrate: TextView
    lateinit var onetimerate: TextView

    lateinit var monthlycard: CardView
    lateinit var yearlycard: CardView
    lateinit var onetimecard: CardView

    lateinit var purchasesUpdatedListener: PurchasesUpdatedListener
    /**
     * Nullable because it is built in connectBillingClient and replaced by the restore button; the
     * click handlers, handlePurchase and queryPurchases use it with !!, so connectBillingClient
     * must run first, which onCreate ensures.
     */
    var billingClient: BillingClient? = null
    /**
     * Kept invisible until the first product details arrive, so prices never show as empty labels.
     */
    lateinit var hostRelativelayout: RelativeLayout
    lateinit var progressDialog: Dialog
    lateinit var progressTextview: TextView
    lateinit var cancelbutton: Button

    /**
     * Each stays null until its product query returns OK and the product id matches; the matching
     * card's click handler tests exactly this null to choose between launching the flow and
     * showing a toast.
     */
    var skudetailsmonthly: ProductDetails? = null
    var skudetailsyearly: ProductDetails? = null
    var skudetailsonetime: ProductDetails? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The theme has to be applied before setContentView so the layout inflates with it; if no
        // "theme" key is stored, WhiteTheme is used.
        prefs = getSharedPreferences("pref", Context.MODE_PRIVATE)
        setTheme(prefs.getInt("theme", R.style.WhiteTheme))
        setContentView(R.layout.activity_purchase)

        // Any exception from analytics is swallowed so the screen still opens.
        try {
            val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "PurchaseActivity")
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "PurchaseActivity")
            firebaseAnalytics.logEvent("PurchaseActivity", bundle)
        } catch (e: Exception) {
        }

        val purchaseHeading = findViewById<TextView>(R.id.purchase_heading)
        monthlyrate = findViewById(R.id.monthlyrate)
        yearlyrate = findViewById(R.id.yearlyrate)
        onetimerate = findViewById(R.id.onetimerate)

        monthlycard = findViewById(R.id.monthlycard)
        yearlycard = findViewById(R.id.yearlycard)
        onetimecard = findViewById(R.id.onetimecard)

        val buttonRestore = findViewById<TextView>(R.id.button_restore)
        val closeButton = findViewById<ImageView>(R.id.close_button)
        val terms = findViewById<TextView>(R.id.termsofuse)

        hostRelativelayout = findViewById(R.id.hostRelativelayout)
        hostRelativelayout.visibility = View.INVISIBLE
        progressDialog = Dialog(this)
        // Back and outside taps cannot close the dialog; the cancel button, which finishes the
        // whole activity, is the only exit while prices are still loading.
        progressDialog.setCancelable(false)
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progressDialog.setContentView(R.layout.dialogbox_progress_with_cancel)
        progressTextview =
            progressDialog.findViewById(R.id.progressTextview)
        cancelbutton = progressDialog.findViewById(R.id.cancelbutton)

        progressTextview.text = getString(R.string.please_wait)

        cancelbutton.setOnClickListener { finish() }

        // This dialog stays up until one of the product-detail callbacks dismisses it.
        progressDialog.show()

        closeButton.setOnClickListener {
            onBackPressed()
        }

        // This listener is handed to every BillingClient built in this class; each purchase goes
        // to handlePurchase only when the result is OK and the list is not null, and cancellation
        // and other codes are ignored.
        purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (purchase in purchases) {
                    handlePurchase(purchase)
                }
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            } else {
            }
        }

        // This call returns at once, and prices arrive later through the connection and query
        // callbacks.
        connectBillingClient()


        monthlycard.setOnClickListener {
            if (skudetailsmonthly != null) {
                // A subscription launch needs an offer token, and the first offer listed for the
                // product is used.
                val offerToken =
                    skudetailsmonthly!!.subscriptionOfferDetails?.get(0)?.offerToken

                val productDetailsParamsList = listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(skudetailsmonthly!!)
                        .setOfferToken(offerToken!!)
                        .build()
                )

                val billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build()
                // The return value is not examined; the outcome of the flow reaches
                // purchasesUpdatedListener instead.
                billingClient!!.launchBillingFlow(this, billingFlowParams)
            } else {
                Toast.makeText(
                    this,
                    getString(R.string.please_wait_or_reload),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        yearlycard.setOnClickListener {
            if (skudetailsyearly != null) {

                val offerToken =
                    skudetailsyearly!!.subscriptionOfferDetails?.get(0)?.offerToken

                val productDetailsParamsList = listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(skudetailsyearly!!)
                        .setOfferToken(offerToken!!)
                        .build()
                )

                val billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build()
                billingClient!!.launchBillingFlow(this, billingFlowParams)
            } else {
                Toast.makeText(
                    this,
                    getString(R.string.please_wait_or_reload),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }


        onetimecard.setOnClickListener {
            if (skudetailsonetime != null) {
                // One-time products carry no subscription offer, so only the product details are
                // set.
                val productDetailsParamsList = listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(skudetailsonetime!!)
                        .build()
                )

                val billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build()
                billingClient!!.launchBillingFlow(this, billingFlowParams)
            } else {
                Toast.makeText(
                    this,
                    getString(R.string.please_wait_or_reload),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        buttonRestore.setOnClickListener {

            try {
                // Restore builds a fresh client and stores it in billingClient, and later
                // handlePurchase and queryPurchases calls use it; queryPurchases runs only when
                // setup returns OK.
                billingClient = BillingClient.newBuilder(this)
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases()
                    .build()

                billingClient!!.startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

                            queryPurchases()
                        }

                    }

                    // A dropped connection here is ignored and there is no retry.
                    override fun onBillingServiceDisconnected() {

                    }
                })
            } catch (e: Exception) {

            }

        }

        terms.setOnClickListener {
            try {
                // Opens the terms page in a browser; an exception, such as no app being able to
                // handle the view intent, is swallowed.
                val browserintent = Intent(Intent.ACTION_VIEW, Uri.parse("https://app-privacy.example/diaryprivacy.html"))
                startActivity(browserintent)
            } catch (e: Exception) {

            }
        }

    }


    /**
     * Acts only on PURCHASED, so a pending purchase leaves the flag untouched. A purchase not yet
     * acknowledged is acknowledged with an empty listener, so the result of that call is ignored.
     * The flag is written with commit, which is synchronous, because triggerRebirth ends the
     * process right after.
     */
    fun handlePurchase(purchase: Purchase) {

        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            // Grant entitlement to the user.
            val acknowledgePurchaseResponseListener = AcknowledgePurchaseResponseListener { }
            if (!purchase.isAcknowledged) {

                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                billingClient!!.acknowledgePurchase(
                    acknowledgePurchaseParams,
                    acknowledgePurchaseResponseListener
                )

            }

            val editor: SharedPreferences.Editor =
                this.getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
            editor.putInt("premiumuser", 1)
            editor.commit()

            Toast.makeText(
                this@PurchaseActivity,
                getString(R.string.congrats_premium_member),
                Toast.LENGTH_SHORT
            ).show()

            // The process exits inside this call, so when a caller loops over several purchases,
            // the loop stops at the first PURCHASED one.
            triggerRebirth(this@PurchaseActivity)
        }
    }


    // Restarts the app from its launch activity and kills the current process.
    fun triggerRebirth(context: Context) {
        val packageManager = context.packageManager
        val intent = packageManager.getLaunchIntentForPackage(context.packageName)
        // The launch intent is assumed to exist. makeRestartActivityTask clears the task and
        // starts the launcher activity as its root, and exit(0) then kills this process so the
        // restarted app reads the newly saved flag.
        val componentName = intent!!.component
        val mainIntent = Intent.makeRestartActivityTask(componentName)
        context.startActivity(mainIntent)
        Runtime.getRuntime().exit(0)
    }


    /**
     * Looks up owned purchases in two steps: subscriptions first, then one-time products only if
     * there are no subscriptions. Finding anything sets "premiumuser" to 1 and passes each
     * purchase to handlePurchase. Finding nothing in either sets it to 0 and shows a toast. One
     * editor is created here and captured by both nested callbacks.
     */
    fun queryPurchases() {
        val editor: SharedPreferences.Editor =
            getSharedPreferences("pref", Context.MODE_PRIVATE).edit()


        billingClient!!.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build()

        ) { billingResult, subscriptionlist ->
            if (subscriptionlist.size > 0) {
                editor.putInt("premiumuser", 1)
                editor.commit()

                // The toast goes through runOnUiThread so it appears on the main thread, whichever
                // thread delivers this callback.
                runOnUiThread(java.lang.Runnable {
                    Toast.makeText(
                        this,
                        resources.getString(R.string.sub_restored),
                        Toast.LENGTH_SHORT
                    ).show()
                })

                for (purchase in subscriptionlist) {
                    handlePurchase(purchase)
                }
            } else {

                // This query is nested in the empty branch, so it runs only when no subscription
                // was found.
                billingClient!!.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                ) { billingResult, inapplist ->

                    if (inapplist.size > 0) {
                        editor.putInt("premiumuser", 1)
                        editor.commit()
                        for (purchase in inapplist) {
                            handlePurchase(purchase)
                        }
                    } else {
                        // Writing 0 here clears a premium flag that was stored earlier, so a
                        // restore that finds nothing takes away premium state on this device.
                        editor.putInt("premiumuser", 0)
                        editor.commit()

                        runOnUiThread(java.lang.Runnable {
                            Toast.makeText(
                                this,
                                resources.getString(R.string.sub_no_records),
                                Toast.LENGTH_SHORT
                            ).show()
                        })
                    }

                }
            }
        }
    }

    /**
     * Builds a client and connects it. When setup returns OK, two product-detail queries are sent
     * one after the other without waiting, and either may answer first. Each successful answer
     * updates the UI on the main thread. A disconnect is ignored.
     */
    fun connectBillingClient() {

        billingClient = BillingClient.newBuilder(this)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()

        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready.

                    val monthlysubs: QueryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                        .setProductList(
                            ImmutableList.from(
                                QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId("diary_monthly")
                                    .setProductType(BillingClient.ProductType.SUBS)
                                    .build(),
                                QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId("diary_yearly")
                                    .setProductType(BillingClient.ProductType.SUBS)
                                    .build()
                            )
                        ).build()


                    // Describes the single one-time product; it is queried apart from the
                    // subscriptions because its product type differs.
                    val inappsubs: QueryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder().setProductList(
                            ImmutableList.from(
                                QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId("diary_inapp")
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build()
                            )
                        ).build()

                    // One request covers both subscription ids, so the callback tells them apart
                    // by productId. The label joins the first offer's first pricing phase price
                    // with " / " and the month string; if any part of that chain is null, Kotlin
                    // string concatenation puts "null" before " / ".
                    billingClient!!.queryProductDetailsAsync(monthlysubs) { MonthlybillingResult2, productDetailsList ->
                        if (MonthlybillingResult2.responseCode == BillingClient.BillingResponseCode.OK) {

                            runOnUiThread(java.lang.Runnable {

                                for (productDetails in productDetailsList) {
                                    if (productDetails.productId == "diary_monthly") {
                                        monthlyrate.text =
                                            productDetails.subscriptionOfferDetails?.get(0)
                                                ?.pricingPhases?.pricingPhaseList?.get(0)?.formattedPrice + " / " + getString(
                                                R.string.month
                                            )

                                        // Storing the details enables the monthly card. The
                                        // finishing/destroyed check keeps dismiss away from a
                                        // window that is being torn down, and whichever callback
                                        // arrives first closes the dialog while later ones see it
                                        // already hidden.
                                        skudetailsmonthly = productDetails
                                        try {
                                            if (!this@PurchaseActivity.isFinishing && !this@PurchaseActivity.isDestroyed) {
                                                if (progressDialog != null && progressDialog.isShowing) progressDialog.dismiss()
                                            }
                                        } catch (ignore: Exception) {
                                        }
                                        // The content is shown as soon as any product loads, so
                                        // another card can still be null and answer with the
                                        // toast.
                                        hostRelativelayout.visibility = View.VISIBLE

                                    } else if (productDetails.productId == "diary_yearly") {
                                        yearlyrate.text =
                                            productDetails.subscriptionOfferDetails?.get(0)
                                                ?.pricingPhases?.pricingPhaseList?.get(0)?.formattedPrice + " / " + getString(
                                                R.string.year
                                            )

                                        skudetailsyearly = productDetails
                                        try {
                                            if (!this@PurchaseActivity.isFinishing && !this@PurchaseActivity.isDestroyed) {
                                                if (progressDialog != null && progressDialog.isShowing) progressDialog.dismiss()
                                            }
                                        } catch (ignore: Exception) {
                                        }
                                        hostRelativelayout.visibility = View.VISIBLE
                                    }
                                }


                            })
                        } else {
                            // Only SERVICE_DISCONNECTED shows a toast. For any other error the
                            // progress dialog stays up, and its cancel button is then the way out.
                            if (MonthlybillingResult2.responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                                runOnUiThread(java.lang.Runnable {
                                    Toast.makeText(
                                        this@PurchaseActivity,
                                        getString(R.string.no_network),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                })
                            }

                        }

                    }


                    billingClient!!.queryProductDetailsAsync(inappsubs) { InappbillingResult2, productDetailsList ->
                        if (InappbillingResult2.responseCode == BillingClient.BillingResponseCode.OK) {

                            runOnUiThread(java.lang.Runnable {
                                for (productDetails in productDetailsList) {
                                    if (productDetails.productId == "diary_inapp") {
                                        // The one-time price gets no period suffix; if the offer
                                        // details are null the label is set to null and shows
                                        // empty.
                                        onetimerate.text = productDetails.oneTimePurchaseOfferDetails?.formattedPrice
                                        skudetailsonetime = productDetails
                                        try {
                                            if (!this@PurchaseActivity.isFinishing && !this@PurchaseActivity.isDestroyed) {
                                                if (progressDialog != null && progressDialog.isShowing) progressDialog.dismiss()
                                            }
                                        } catch (ignore: Exception) {
                                        }
                                        hostRelativelayout.visibility = View.VISIBLE
                                    }
                                }
                            })
                        } else {
                            if (InappbillingResult2.responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {

                                runOnUiThread(java.lang.Runnable {
                                    Toast.makeText(
                                        this@PurchaseActivity,
                                        getString(R.string.no_network),
                                        Toast.LENGTH_SHORT
                                    ).show()

                                })

                            }

                        }
                    }


                }
            }

            // Nothing reconnects here, so after a disconnect billingClient still refers to the
            // disconnected client.
            override fun onBillingServiceDisconnected() {


            }
        })
    }

}
