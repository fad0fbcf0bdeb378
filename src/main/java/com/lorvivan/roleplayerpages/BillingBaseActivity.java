package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;

public abstract class BillingBaseActivity extends androidx.appcompat.app.AppCompatActivity
  {
  private static final ArrayList productIds = new ArrayList()
  {
  {
  add(0, "role_player_pages_full");
  }
  };

  private SkuDetails productDetails = null;
  private Purchase fullPurchase = null;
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

  private void destroyBillingClient()
    {
    try
      {
      if (billingClient != null)
        billingClient.c();
      }
    catch (Exception e)
      { AppUtils.logDebug("Catch su RolePlayerActivity.distruggiClient(): " + e.getMessage()); }

    billingClient = null;
    }

  private void setupBillingClient()
    {
    if (!billingEnabled)
      return;

    billingClient = BillingClient.newBuilder(this)
        .c(new BillingListeners.PurchasesResponseListener()
        {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List list)
          { handlePurchasesResult(true, billingResult, list); }
        })
        .b().a();

    billingClient.h(new BillingListeners.BillingSetupListener()
    {
    @Override
    public void onSetupFinished(BillingResult billingResult)
      {
      if (billingResult.b() == BillingClient.BillingResponseCode.OK)
        {
        querySkuDetails();
        if (listener != null)
          listener.onBillingReady();

        queryPurchaseHistory();
        }
      }

    @Override
    public void onDisconnected()
      {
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


  private void handlePurchasesResult(boolean isUserAction, BillingResult billingResult, List listPurchases)
    {
    resetPurchase();

    switch (billingResult.b())
      {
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

  private void handlePurchase(Purchase purchase)
    {
    if (purchase == null)
      return;

    switch (purchase.b())
      {
      case (Purchase.PurchaseState.PURCHASED):
        acknowledgePurchase(purchase);
        rememberFullPurchase(purchase);
        break;
      }
    }

  private boolean isBillingReady()
    { return (productDetails != null); }

  public void setListener(PurchaseListener listener)
    { this.listener = listener; }

  private void rememberFullPurchase(Purchase purchase)
    {
    if (purchase.e().contains("role_player_pages_full"))
      fullPurchase = purchase;
    }

  private void querySkuDetails()
    {
    clearProductDetails();
    SkuDetailsParams.Builder params = SkuDetailsParams.c();
    params.setSkusList(productIds).setType(BillingClient.SkuType.INAPP);
    billingClient.querySkuDetailsAsync(params.a(), new BillingListeners.SkuDetailsResponseListener()
    {
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List list)
      {
      if (list == null)
        return;

      for (Object o : list)
        {
        SkuDetails details = (SkuDetails) o;
        String sku = details.b();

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

  private void startPurchaseFlow()
    {
    if (billingClient == null || !isBillingReady())
      {
      AppUtils.reportBug(this, 18, null);
      return;
      }

    BillingFlowParams params = BillingFlowParams.a().setSkuDetails(productDetails).a();
    BillingResult billingResult = billingClient.launchBillingFlow(this, params);

    if (billingResult.b() != BillingClient.BillingResponseCode.OK)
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

  private void acknowledgePurchase(Purchase purchase)
    {
    if (purchase.f())
      return;

    BillingListeners.AcknowledgeParams params = BillingListeners.AcknowledgeParams.newBuilder()
        .setPurchaseToken(purchase.c()).build();

    billingClient.a(params, new BillingListeners.AcknowledgeListener()
    {
    @Override
    public void onAcknowledged(BillingResult billingResult)
      {
      if (billingResult.b() != BillingClient.BillingResponseCode.OK)
        showAcknowledgeFailed();
      else
        showAcknowledgeSuccess();
      }
    });
    }

  private void queryPurchaseHistory()
    {
    billingClient.f(BillingClient.SkuType.INAPP, new BillingListeners.PurchaseHistoryListener()
    {
    @Override
    public void onHistoryResponse(BillingResult billingResult, List list)
      { handlePurchasesResult(false, billingResult, list); }
    });
    }


  // <editor-fold defaultstate="collapsed" desc="GETTERS">
  public void disableBilling()
    {
    billingEnabled = false;
    listener = null;
    }

  public String getProductPrice()
    {
    if (productDetails != null)
      return productDetails.a();

    return null;
    }

  public boolean hasFullPurchase()
    { return (fullPurchase != null); }

// </editor-fold>


  // <editor-fold defaultstate="collapsed" desc="FRAGMENT">

  private DialogEngineFragment billingFragment = null;

  public void initFragment()
    {
    DialogEngineFragment.DialogListener fragmentListener = new DialogEngineFragment.DialogListener()
    {
    @Override
    public void onResult(int result, Bundle overlayBundle, DialogEngineFragment overlay, Activity activity)
      {
      switch (result)
        {
        case (1):
          overlay.b2();
          startPurchaseFlow();
          dispatchPurchaseState(false);
          break;

        case (2):
          overlay.b2();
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

    @Override
    public void onOverlayAttached(Activity activity, DialogEngineFragment overlay)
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
    public void onOverlayShown(DialogEngineFragment overlay, Bundle overlayState)
      {
      }

    @Override
    public void onOverlayRestored(DialogEngineFragment overlay, Bundle overlayState)
      {
      }

    @Override
    public DialogEngineFragment getOverlay()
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
    if (billingClient == null)
      return;

    try
      {
      BillingListeners.ConsumeParams consumeParams =
          BillingListeners.ConsumeParams.newBuilder().setPurchaseToken(fullPurchase.c()).build();
      billingClient.b(consumeParams, new BillingListeners.ConsumeListener()
      {
      @Override
      public void onConsumed(BillingResult billingResult, String extra)
        {
        if (billingResult.b() == BillingClient.BillingResponseCode.OK)
          {
          clearFullPurchase();
          showPurchaseCancelled();
          }
        else
          showPurchaseError("" + billingResult.b());
        }
      });
      }
    catch (Exception e)
      { showPurchaseError(e.getMessage()); }
    }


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
