/*
 * Runs a Google Play Billing client tied to the activity lifecycle: it connects in onCreate and
 * disconnects in onDestroy. On a successful connection it loads details for one in-app product and
 * then queries the purchases already owned. Both the purchase-update callback and the
 * owned-purchases query feed handlePurchasesResult, which remembers a purchased full product in
 * fullPurchase and reports to the optional PurchaseListener and with snackbars. A choice dialog
 * built by initFragment either starts the purchase flow or opens a donate page, and
 * consumePurchase removes the remembered purchase.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.os.Bundle;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public abstract class BillingBaseActivity extends androidx.appcompat.app.AppCompatActivity
  {
  /**
   * Product ids sent by querySkuDetails; it holds a single id, the same one matched in the details
   * callback and in rememberFullPurchase.
   */
  private static final ArrayList productIds = new ArrayList()
  {
  {
  add(0, "role_player_pages_full");
  }
  };

  /**
   * Filled by the details query; non-null is what isBillingReady checks and what startPurchaseFlow
   * passes to the billing flow.
   */
  private SkuDetails productDetails = null;
  /**
   * Set from the latest purchase result, cleared at the start of every result and after a
   * successful consume; hasFullPurchase reads it.
   */
  private Purchase fullPurchase = null;
  /**
   * Read only in setupBillingClient, so disableBilling blocks the connection only if it runs
   * before super.onCreate; an existing connection is not closed by it.
   */
  private boolean billingEnabled = true;
  private BillingClient billingClient = null;
  private PurchaseListener listener = null;

  @Override
  protected void onCreate(Bundle savedInstanceState)
    {
    super.onCreate(savedInstanceState);
    setupBillingClient();
    }

  @Override
  protected void onDestroy()
    {
    super.onDestroy();
    destroyBillingClient();
    }

  /**
   * Failures from endConnection are only logged, and the field is nulled either way, so
   * consumePurchase and startPurchaseFlow, which check for null, then return early.
   */
  private void destroyBillingClient()
    {
    try
      {
      if (billingClient != null)
        billingClient.endConnection();
      }
    catch (Exception e)
      { AppUtils.logDebug("Catch su RolePlayerActivity.distruggiClient(): " + e.getMessage()); }

    billingClient = null;
    }

  /**
   * The update listener passes isUserAction true, so purchases made through the flow produce the
   * success or failure messages rather than the restore ones.
   */
  private void setupBillingClient()
    {
    if (!billingEnabled)
      return;

    billingClient = BillingClient.newBuilder(this)
        .setListener(new PurchasesUpdatedListener()
        {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List list)
          { handlePurchasesResult(true, billingResult, list); }
        })
        .enablePendingPurchases().build();

    billingClient.startConnection(new BillingClientStateListener()
    {
    @Override
    public void onBillingSetupFinished(BillingResult billingResult)
      {
      // On OK, details are requested, then onBillingReady is sent, then owned purchases are
      // queried; both queries are asynchronous, so the listener may hear onBillingReady while
      // productDetails is still null. Non-OK setup results are ignored.
      if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
        {
        querySkuDetails();
        if (listener != null)
          listener.onBillingReady();

        queryPurchaseHistory();
        }
      }

    @Override
    public void onBillingServiceDisconnected()
      {
      // No reconnect is attempted here; only the listener is told, and billingClient stays set.
      AppUtils.logDebug("In-app Billing setup failed");

      if (listener != null)
        listener.onSetupFailed();
      }
    });
    }

  private void showPurchaseFailed()
    { AppUtils.showSnackbarMedium(this, getString(R.string.settings_licensePurchase_failed), true); }

  private void showPurchaseSuccess()
    { AppUtils.showSnackbarMedium(this, getString(R.string.settings_licensePurchase_success), true); }

  private void showAcknowledgeFailed()
    { AppUtils.showSnackbarMedium(this, getString(R.string.settings_licensePurchase_acknowledge_ko), true); }

  private void showAcknowledgeSuccess()
    { AppUtils.showToast(this, getString(R.string.settings_licensePurchase_acknowledge_ok)); }

  private void showSetupFailed()
    {
    ConfirmDialog.showSimpleDialog(
        null, this,
        getString(R.string.settings_purchase_setup_fail_title),
        getString(R.string.settings_purchase_setup_fail_text)
    );
    }

  private void showPurchaseError(String extra)
    { AppUtils.showSnackbarShort(this, "Acquisto non cancellato: " + extra, true); }

  private void showPurchaseCancelled()
    { AppUtils.showSnackbarShort(this, "Acquisto cancellato", true); }

  private void showLicenseCheckFailed()
    { AppUtils.showSnackbarMedium(this, getString(R.string.settings_licenseCheck_failed), true); }


  /**
   * Every result first forgets the remembered purchase, so hasFullPurchase reflects only the
   * latest list. Example: the startup query returns OK with one PURCHASED item for the full
   * product, so it is acknowledged, stored and onRestoreFinished is called; OK with an empty list
   * still calls onRestoreFinished but leaves no purchase.
   */
  private void handlePurchasesResult(boolean isUserAction, BillingResult billingResult, List listPurchases)
    {
    resetPurchase();

    switch (billingResult.getResponseCode())
      {
      // A user cancel returns after the reset, with no message and no listener call.
      case (BillingClient.BillingResponseCode.USER_CANCELED):
        return;

      case BillingClient.BillingResponseCode.OK:
        if (listPurchases != null)
          {
          for (Object p : listPurchases)
            { handlePurchase((Purchase) p); }

          if (isUserAction)
            {
            showPurchaseSuccess();
            if (listener != null)
              listener.onPurchaseSuccess();
            }
          else if (!isUserAction)
            if (listener != null)
              listener.onRestoreFinished();

          break;
          }
        // an OK result without a purchase list is handled as a failure

      default:
        // A failed user purchase shows the purchase-failed message, a failed startup query shows
        // the license-check message, and both call onPurchaseFailed.
        if (isUserAction)
          {
          showPurchaseFailed();
          if (listener != null)
            listener.onPurchaseFailed();
          }
        else
          {
          showLicenseCheckFailed();
          if (listener != null)
            listener.onPurchaseFailed();
          }
      }
    }

  /**
   * Only PURCHASED items are acknowledged and remembered; pending and other states are skipped.
   */
  private void handlePurchase(Purchase purchase)
    {
    if (purchase == null)
      return;

    switch (purchase.getPurchaseState())
      {
      case (Purchase.PurchaseState.PURCHASED):
        // The purchase is remembered right after the acknowledge request is sent, without waiting
        // for its outcome.
        acknowledgePurchase(purchase);
        rememberFullPurchase(purchase);
        break;
      }
    }

  private boolean isBillingReady()
    { return (productDetails != null); }

  public void setListener(PurchaseListener listener)
    { this.listener = listener; }

  /**
   * Purchases of other products are acknowledged but not stored.
   */
  private void rememberFullPurchase(Purchase purchase)
    {
    if (purchase.getSkus().contains("role_player_pages_full"))
      fullPurchase = purchase;
    }

  /**
   * Old details are cleared first, so isBillingReady stays false until this response arrives; the
   * response code is not read, and a null list leaves the details unset.
   */
  private void querySkuDetails()
    {
    clearProductDetails();
    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
    params.setSkusList(productIds).setType(BillingClient.SkuType.INAPP);
    billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener()
    {
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List list)
      {
      if (list == null)
        return;

      for (Object o : list)
        {
        SkuDetails details = (SkuDetails) o;
        String sku = details.getSku();

        switch (sku)
          {
          case ("role_player_pages_full"):
            productDetails = details;
            break;
          }
        }
      }
    });
    }

  /**
   * Needs a client and loaded details, otherwise it reports a bug and returns. Only the launch
   * result is checked here; the purchase outcome arrives later through the update listener.
   */
  private void startPurchaseFlow()
    {
    if (billingClient == null || !isBillingReady())
      {
      AppUtils.reportBug(this, 18, null);
      return;
      }

    BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(productDetails).build();
    BillingResult billingResult = billingClient.launchBillingFlow(this, params);

    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
      showSetupFailed();
    }

  private void openDonate()
    { openDonatePage(this); }

  public static void openDonatePage(Activity activity)
    { AppUtils.openUrl(activity, "https://www.appmaker.example/the20/donate.html", false); }

  private void clearProductDetails()
    { productDetails = null; }

  private void dispatchPurchaseState(boolean isPurchased)
    {
    if (listener != null)
      listener.onFullPurchaseChanged(isPurchased);
    }

  private void resetPurchase()
    { clearFullPurchase(); }

  private void clearFullPurchase()
    { fullPurchase = null; }

  /**
   * Already acknowledged purchases are skipped; the acknowledge result is only shown to the user
   * and does not change fullPurchase.
   */
  private void acknowledgePurchase(Purchase purchase)
    {
    if (purchase.isAcknowledged())
      return;

    AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
        .setPurchaseToken(purchase.getPurchaseToken()).build();

    billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener()
    {
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult)
      {
      if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
        showAcknowledgeFailed();
      else
        showAcknowledgeSuccess();
      }
    });
    }

  /**
   * Results go through handlePurchasesResult with isUserAction false, giving the restore and
   * license-check paths.
   */
  private void queryPurchaseHistory()
    {
    billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener()
    {
    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List list)
      { handlePurchasesResult(false, billingResult, list); }
    });
    }


  // <editor-fold defaultstate="collapsed" desc="GETTERS">
  public void disableBilling()
    {
    // Also drops the listener so later callbacks reach no one; the client itself is left
    // connected.
    billingEnabled = false;
    listener = null;
    }

  /**
   * Returns null until the details query has filled productDetails.
   */
  public String getProductPrice()
    {
    if (productDetails != null)
      return productDetails.getPrice();

    return null;
    }

  public boolean hasFullPurchase()
    { return (fullPurchase != null); }

// </editor-fold>


  // <editor-fold defaultstate="collapsed" desc="FRAGMENT">

  private BaseDialog2 billingFragment = null;

  /**
   * Shows a ChoiceDialog whose listener maps result 1 to dismissing and starting the purchase flow
   * and result 2 to dismissing and opening the donate page, both reporting not purchased; result 3
   * reports purchased without dismissing.
   */
  public void initFragment()
    {
    BaseDialog2.DialogListener fragmentListener = new BaseDialog2.DialogListener()
    {
    @Override
    public void onResult(int result, Bundle overlayBundle, BaseDialog2 overlay, Activity activity)
      {
      switch (result)
        {
        case (1):
          overlay.dismiss();
          startPurchaseFlow();
          dispatchPurchaseState(false);
          break;

        case (2):
          overlay.dismiss();
          openDonate();
          dispatchPurchaseState(false);
          break;

        case (3):
          dispatchPurchaseState(true);
          break;
        }
      }

    @Override
    public void onOverlayDismissed()
      {
      }

    // The activity passed in must be a BillingBaseActivity; its billingFragment becomes the
    // overlay that getOverlay returns.
    @Override
    public void onOverlayAttached(Activity activity, BaseDialog2 overlay)
      {
      ((BillingBaseActivity) activity).billingFragment = overlay;
      }

    @Override
    public boolean onBackPressed()
      {
      return false;
      }

    @Override
    public Bundle getOverlayState()
      {
      return null;
      }

    @Override
    public void onOverlayShown(BaseDialog2 overlay, Bundle overlayState)
      {
      }

    @Override
    public void onOverlayRestored(BaseDialog2 overlay, Bundle overlayState)
      {
      }

    @Override
    public BaseDialog2 getOverlay()
      {
      return billingFragment;
      }
    };

    ChoiceDialog fragment = new ChoiceDialog();
    billingFragment = fragment.showDialog(fragmentListener, getSupportFragmentManager());
    }

  // </editor-fold>


  public void consumePurchase()
    {
    // Consumes the remembered full purchase. Without a client it returns silently; without a
    // remembered purchase, reading the token throws and the exception message is shown as a
    // purchase error. On OK the purchase is forgotten, otherwise the response code is shown.
    if (billingClient == null)
      return;

    try
      {
      ConsumeParams consumeParams =
          ConsumeParams.newBuilder().setPurchaseToken(fullPurchase.getPurchaseToken()).build();
      billingClient.consumeAsync(consumeParams, new ConsumeResponseListener()
      {
      @Override
      public void onConsumeResponse(BillingResult billingResult, String extra)
        {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
          {
          clearFullPurchase();
          showPurchaseCancelled();
          }
        else
          showPurchaseError("" + billingResult.getResponseCode());
        }
      });
      }
    catch (Exception e)
      { showPurchaseError(e.getMessage()); }
    }


  /**
   * Billing events for a subclass or caller; every call site checks for null, so setting a
   * listener is optional.
   */
  interface PurchaseListener
    {
    void onSetupFailed();

    void onBillingReady();

    void onFullPurchaseChanged(boolean isPurchased);

    void onPurchaseSuccess();

    void onRestoreFinished();

    void onPurchaseFailed();
    }
  }
