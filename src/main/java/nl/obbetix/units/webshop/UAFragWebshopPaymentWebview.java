/*
 * Loads a payment page in a WebView and, when the page navigates to a URL that contains the
 * redirect address, asks the server for the order status. The answer sets a transaction flag on
 * the shared shop data (1 for paid or pending, -1 otherwise) and leads to the transaction-end
 * screen with a message. Open or unrecognised statuses are checked again every ten seconds, up to
 * a limit. When the screen is created again, checkTransactionFlag reads that flag first: 1 starts
 * a new webshop primary screen, while -1 pops the back stack and resets the flag to 0, so the
 * payment page is not reloaded.
 */
package nl.obbetix.units.webshop;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pnikosis.materialishprogress.ProgressWheel;

import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.Template;
import nl.obbetix.helpers.ApiRequest;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UALanguage;
import nl.obbetix.units.OnBackPressedListener;
import nl.obbetix.units.Unit;

import org.json.JSONException;
import org.json.JSONObject;

public class UAFragWebshopPaymentWebview extends Unit {

    /**
     * Argument keys; all three must be present for the payment page to load.
     */
    protected static final String PAYMENT_UID = "payment_uid";
    protected static final String PAYMENT_URL = "pay_url";
    protected static final String REDIRECT_URL = "redirect_url";
    protected static final String TRANSACTION_TAG = "transaction";

    protected static final String STATUS_TAG = "status";
    protected static final String PAID_TAG = "paid";
    protected static final String EXPIRED_TAG = "expired";
    protected static final String CANCELLED_TAG = "cancelled";
    protected static final String OPEN_TAG = "open";
    protected static final String PENDING_TAG = "pending";


    /**
     * Because retry starts at 1 and the check is retry <= 3, an open status leads to at most four
     * status requests: the first and three retries.
     */
    private static final int MAX_STATUS_RETRY = 3;

    private static final String TAG = UAFragWebshopPaymentWebview.class.getName();

    private UAModelWebshop webshopModel;
    private UAModelShopData shopModel;
    private WebView paymentWebview;
    private String redirectUrl;
    private String paymentUrl;
    private String paymentUid;
    /**
     * Reset at the start of each check and set only by the open and unrecognised branches.
     */
    private boolean doRetry = false;
    private int retry = 1;
    private Handler timerHandler = new Handler();
    private View loaderView;
    private ProgressWheel progress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

        rootView = inflater.inflate(R.layout.webview, container, false);

        try{
            webshopModel = (UAModelWebshop)getUnitModel();
        }catch(ClassCastException e){
            webshopModel = (UAModelWebshop)getUnitModelManager().getUnitModelByType("webshop");
        }

        setNavigationParams();

        ((Template)getActivity()).setOnBackPressedListener(new OnBackPressedListener() {
            @Override
            public void doBack() {
                backPressed();
            }
        });

        loaderView = rootView.findViewById(R.id.webview_loader);
        progress = ((ProgressWheel) rootView.findViewById(R.id.progress_loader));
        progress.setBarColor(getColorSchemeModel().getButtDefaultBG());
        // shopModel must be set before checkTransactionFlag runs below, or that method would skip
        // its checks and return false.
        shopModel = UAModelShopData.getInstance(getActivity(), webshopModel.getUid());

        setBackgroundColour(Color.WHITE);

        // A set transaction flag takes precedence, so the payment page only loads when the flag is
        // neither 1 nor -1.
        if(!checkTransactionFlag() && getArguments().containsKey(PAYMENT_URL) && getArguments().containsKey(REDIRECT_URL) && getArguments().containsKey(PAYMENT_UID)){
            paymentUrl = getArguments().getString(PAYMENT_URL);
            redirectUrl = getArguments().getString(REDIRECT_URL);
            paymentUid = getArguments().getString(PAYMENT_UID);

            paymentWebview = (WebView) rootView.findViewById(R.id.webview_container);
            paymentWebview.getSettings().setJavaScriptEnabled(true);
            paymentWebview.setWebViewClient(new WebViewClient(){

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Hides the loader once any page finishes loading.
                    if(loaderView != null)
                        loaderView.setVisibility(View.GONE);
                    super.onPageFinished(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    // Any URL containing the redirect address triggers the status check, and
                    // returning true keeps the WebView from loading it.
                    if (url.contains(redirectUrl)){
                        checkOrderStatus();
                        return true;
                    }
                    return false;
                }
            });


            paymentWebview.loadUrl(paymentUrl);
        }

        return rootView;
    }

    @Override
    protected void initUnit() {

    }

    private boolean checkTransactionFlag() {

        if(shopModel != null){
            if(shopModel.getTransactionFlag() == 1){

                // A completed or pending transaction restarts the webshop as a new primary screen.
                navigateWithNewPrimary(new UAFragWebshop(), null, true);
                return true;
            }
            else if(shopModel.getTransactionFlag() == -1){

                // A failed transaction returns to the previous screen and resets the flag, so the
                // next visit loads the payment page again.
                getFragmentManager().popBackStack();
                shopModel.setTransactionFlag(0);
                return true;
            }
        }

        return false;
    }

    /**
     * Try one more time (with a maximum of MAX_STATUS_RETRY)
     */
    private void retry(){
        // Counts the check about to be scheduled, which lets the comparison against
        // MAX_STATUS_RETRY end the loop.
        retry ++;

        Runnable timerRunnable = new Runnable() {
            @Override
            public void run() {
                checkOrderStatus();
            }
        };

        // The next status check runs after 10,000 ms on the handler that onDestroy clears.
        timerHandler.postDelayed(timerRunnable, 10 * 1000);
    }

    /**
     * Check the order status at our servers
     */
    private void checkOrderStatus(){
        // The loader stays visible across retries and is only hidden when the final result is
        // shown.
        loaderView.setVisibility(View.VISIBLE);

        doRetry = false;
        Handler handleOrderStatusResponse = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {

                String response = "";
                String statusResponse = "";
                Bundle b = new Bundle();
                // arg1 1 carries the JSON response and arg1 0 carries an ApiError; any other value
                // leaves the message empty and goes straight to the end screen.
                if(msg.arg1 == 1){
                    JSONObject obj = (JSONObject) msg.obj;

                    try {
                        // Reads status.transaction. If this fails, statusResponse stays empty, so
                        // the last branch marks the transaction as failed and retries.
                        statusResponse = obj.getJSONObject(STATUS_TAG).getString(TRANSACTION_TAG);
                    } catch (JSONException e) {
                        UALogger.logException(TAG, e);
                    }

                    if(statusResponse.equals(PAID_TAG)){
                        shopModel.setTransactionFlag(1);
                        response = getLanguageString(UALanguage.UALang.catalog_order_confirmation_payment_success_title) + "\n" + getLanguageString(UALanguage.UALang.catalog_order_confirmation_payment_success_text);
                    }
                    else if(statusResponse.equals(EXPIRED_TAG)){
                        shopModel.setTransactionFlag(-1);
                        response = getLanguageString(UALanguage.UALang.catalog_order_confirmation_payment_expired_title)+ "\n" + getLanguageString(UALanguage.UALang.catalog_order_confirmation_payment_expired_text);
                    }
                    else if(statusResponse.equals(PENDING_TAG)){
                        shopModel.setTransactionFlag(1);
                        response = getLanguageString(UALanguage.UALang.catalog_order_confirmation_payment_pending_title)+ "\n" + getLanguageString(UALanguage.UALang.catalog_order_confirmation_payment_pending_text);
                    }
                    else if(statusResponse.equals(OPEN_TAG)){
                        shopModel.setTransactionFlag(-1);
                        response = getLanguageString(UALanguage.UALang.catalog_order_confirmation_payment_failed_title)+ "\n" + getLanguageString(UALanguage.UALang.catalog_order_confirmation_payment_failed_text);
                        doRetry = true;

                    }
                    else if(statusResponse.equals(CANCELLED_TAG)){
                        shopModel.setTransactionFlag(-1);
                        response = getLanguageString(UALanguage.UALang.catalog_order_confirmation_payment_cancelled_title)+ "\n" + getLanguageString(UALanguage.UALang.catalog_order_confirmation_payment_cancelled_text);
                    }
                    else{
                        shopModel.setTransactionFlag(-1);
                        response = getLanguageString(UALanguage.UALang.catalog_order_confirmation_payment_failed_title)+ "\n" + getLanguageString(UALanguage.UALang.catalog_order_confirmation_payment_failed_text);
                        doRetry = true;
                    }

                }
                else if(msg.arg1 == 0){
                    ApiRequest.ApiError error = (ApiRequest.ApiError) msg.obj;
                    // On an API error doRetry stays false, so the error key is shown at once.
                    response = error.getKey();
                }

                // Example: with retry at 4 after three retries, 4 <= 3 fails and the last response
                // is shown even if the status is still open.
                if(retry <= MAX_STATUS_RETRY && doRetry){
                    retry();
                }else{
                    loaderView.setVisibility(View.GONE);
                    b.putString("message", response);
                    navigateTo(new UAFragWebshopTransactionEnd(), b, true, true);
                }

                return false;
            }
        });

        // The request URL is the base API address, then the order-status path, then the payment
        // uid appended directly.
        ApiRequest.makeRequestForResponse(getString(R.string.base_api_url)+getString(R.string.webshop_get_order_status) + paymentUid, getActivity(),
                null, "basic", handleOrderStatusResponse);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A status check still waiting is dropped with the screen.
        timerHandler.removeCallbacksAndMessages(null);
    }




}
