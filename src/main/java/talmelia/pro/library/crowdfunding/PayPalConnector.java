/*
 * Runs one PayPal interaction per launch as a short-lived activity: a purchase, a PayPal login, or
 * linking a seller account, chosen by intent extras, or the follow-up step when a return link
 * arrives as intent data. For the three started flows it asks AppUtils for an access token, polls
 * until one is present, then sends a request or builds an approval URL and opens it in a custom
 * tab. On return, onCreate reads the query parameters and either shows the pay panel for capture,
 * fetches payer info, or checks merchant status. Results are written into shared AppUtils state
 * and announced with local broadcasts before the activity closes. The finished flag is shared by
 * every path and stops the polling task once the activity closes.
 */
package talmelia.pro.library.crowdfunding;

import talmelia.pro.library.R;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputEditText;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.http.HttpRequests;


import com.r0adkll.slidr.Slidr;

import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrListener;

import app.util.ActivityListener;
import app.util.AlertDialogFragment;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.KeyboardResizer;

public class PayPalConnector extends FragmentActivity implements View.OnClickListener, ActivityListener
{

    SlidrInterface bottomSheet;
    String orderId=null;
    String payerId=null;
    String authCode=null;
    String idToken=null;
    /**
     * Set by closeFlow and onDestroy; the token-polling loop and dispatchFlow check it so that
     * nothing is started once the activity is closing.
     */
    boolean finished=false;
    /**
     * Chosen in onCreate: DEEPLINK_RETURN when the intent carries data, possibly replaced by
     * PURCHASE, USER_LOGIN or LINK_ACCOUNT from the extras. UNDEFINED at the end of that step
     * closes the activity.
     */
    PaymentFlow flow=PaymentFlow.UNDEFINED;
    float amount=0;
    String sellerMerchantId="";
    String paymentDescription="";
    boolean hasToken=false;
    boolean hasAuthCode=false;
    boolean hasMerchantId=false;
    String merchantId="";
    /**
     * Passed to AppUtils.requestPayPalToken; an app_id extra replaces this default.
     */
    String appId=AppUtils.sandboxMode ? "partner.app" : "cpro";
    TextView charCounter;
    TextInputEditText messageInput;
    /**
     * Drives the counter text and its colour in afterTextChanged.
     */
    int maxLength=240;
    String campaignId="";

    enum PaymentFlow{UNDEFINED,DEEPLINK_RETURN,USER_LOGIN,LINK_ACCOUNT,PURCHASE};

    /**
     * Marks the flow finished before finish(), so the polling task stops and dispatchFlow returns
     * early. finish() does not end the calling method, so code after a call in onCreate still
     * runs.
     */
    private void closeFlow()
    {
        finished=true;

        finish();

        return;
    }

    /**
     * Waits for AppUtils.payPalAccessToken to become non-empty, then starts the flow chosen in
     * onCreate. Started only from onCreate, for the PURCHASE, USER_LOGIN and LINK_ACCOUNT flows,
     * after the token request.
     */
    private class PayPalWaitTask extends BackgroundTask
    {

        @Override
        public Object doInBackground(Object[] args)
        {
            return waitForToken((Void[]) args);
        }
        @Override
        public void onPostExecute(Object result)
        {
            dispatchFlow((Void) result);
        }

        /**
         * Checks the shared token every 100 ms. The loop ends when a non-empty token appears or
         * when finished is set, which is how closing the activity stops a wait that would
         * otherwise never end. Interruptions of the sleep are ignored and the loop continues.
         */
        public Void waitForToken(Void... params)
        {
            while(!finished)
            {
                String token=AppUtils.payPalAccessToken;
                if(token!=null && !"".equals(token))
                    break;

                try
                {
                    Thread.sleep(100);
                } catch (Exception e)
                {
                }
            }
            return null;
        }
        /**
         * Re-checks finished because the activity may have closed while waiting; DEEPLINK_RETURN
         * and UNDEFINED start nothing here.
         */
        public void dispatchFlow(Void result)
        {
            if(finished)
                return;

            if(flow==PaymentFlow.PURCHASE)
            {
                startPurchase();
            }
            else if(flow==PaymentFlow.USER_LOGIN)
            {
                startPayPalLogin();
            }
            else if(flow==PaymentFlow.LINK_ACCOUNT)
            {
                startAccountLinking();
            }
        }
    }

    /**
     * Stores the amount in the shared AppUtils.paymentAmount, which a later return-link launch of
     * this activity reads to display the total. It then asks the app server to prepare an order
     * and expects the approval URL back.
     */
    private void startPurchase()
    {
        // Start PayPal payment
        AppUtils.paymentAmount=amount;

        // Yields a value from 100000000 to 999999999: Math.random() is below 1, so the scaled part
        // runs from 0 to 899999999.
        String paypalRequestId="request_"+(100000000+(int)(Math.random()*900000000));

        String packageName=getPackageName();

        // URL used as callback for PayPal's auth
        String customTabDeepLinkScheme="paypalpay"+packageName.replaceAll("\\.","");
        // The scheme is paypalpay plus the package name without dots, e.g. package com.example.app
        // gives paypalpaycomexampleapp. The same URL serves as both the return target and the
        // cancel target.
        String customTabReturnURL=customTabDeepLinkScheme+"://acmeapp.example";

        Map<String, String> data = new HashMap<String, String>();
        data.put("s", AppUtils.currentUser.extra);
        data.put("a", packageName);
        data.put("sandbox", AppUtils.sandboxMode ? "1" : "0");
        data.put("c", "1");
        data.put("www", "0");
        data.put("p", campaignId);

        data.put("reference_id", campaignId);
        // Locale.US keeps a dot as the decimal separator whatever the device locale, so 12.5 is
        // sent as 12.50.
        data.put("amount", String.format(Locale.US, "%.2f", AppUtils.paymentAmount));
        data.put("returnUrl", customTabReturnURL);
        data.put("cancelUrl", customTabReturnURL);
        data.put("paypalRequestId", paypalRequestId);
        // The commission is the rate times the amount, e.g. a rate of 0.05 on 20.00 gives 1.00.
        data.put("commission", String.format(Locale.US, "%.2f",AppUtils.commissionRate*AppUtils.paymentAmount));
        data.put("currency_code", "USD");
        data.put("description", "Acme Campaign Support, acmeapp.example/l/"+campaignId);
        data.put("shipping_full_name", "Acme Campaign");

        HttpRequests.RequestTask cpro_query = new HttpRequests.RequestTask(response ->
        {
            handlePrepareOrderResponse(response);
        });
        cpro_query.execute("POST", "https://"+AppUtils.serverHost+"/pp/prepare_order.x", data, null);
    }

    /**
     * The dialog tag, alert: plus the code, is what onDialogResult later parses to decide whether
     * to close. If showing throws, the exception is swallowed, so no dialog appears and no
     * dialog-driven close follows.
     */
    private void showAlert(int code, String alertText, String alertSubtext, boolean alert, boolean numericButtons)
    {
        DialogFragment dialog=AlertDialogFragment.newWithMessage(alertText,alertSubtext,alert,numericButtons);

        try
        {
            dialog.show(getSupportFragmentManager().beginTransaction(), "alert:"+code);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Returns the href of the last link whose rel is approve, payer-action or action_url. Returns
     * an empty string when none matches or the JSON cannot be parsed, including when the links
     * array is missing.
     */
    private String findApprovalLink(String jsonResponse)
    {
        String approvalLink="";
        try
        {
            JSONObject jsonObject=new JSONObject(jsonResponse);

            JSONArray linksArray=jsonObject.getJSONArray("links");

            for (int i = 0; i < linksArray.length(); i++)
            {
                JSONObject linkObject=linksArray.getJSONObject(i);
                String rel=linkObject.getString("rel");
                if (rel.equals("approve") || rel.equals("payer-action") || rel.equals("action_url"))
                {
                    approvalLink=linkObject.getString("href");
                }
            }
        }
        catch (JSONException e)
        {
        }
        return approvalLink;
    }

    private void handleCaptureResult(String response)
    {
        // A reply of transaction_recorded:1:12.50 splits into three parts, and the message reads
        // "Thank you for your 12.50 payment.". For exactly transaction_recorded:1: split drops the
        // trailing empty part, leaving two parts, so the amount is left out. Alert code 1 closes
        // the activity once confirmed.
        if(response!=null && response.startsWith("transaction_recorded:1:"))
        {
            // success
            String[] segments=response.trim().split(":");
            String successMessageAmount="";
            if(segments.length>2)
                successMessageAmount=" "+segments[2];

            showAlert(1, "", "Thank you for your"+successMessageAmount+" payment.",true, false);
        }
        else
        {
            showAlert(1, "", "PayPal transaction failed",true, false);
        }

        return;
    }

    private void handlePrepareOrderResponse(String response)
    {
        String approvalUrl="";
        if(response.startsWith("https://"))
        {
            approvalUrl=response;

            openCustomTab(approvalUrl);
        }
        else showAlert(1, "", "PayPal transaction failed",true, false);
    }

    /**
     * Accepts the account only when parsing reaches the end and both primary_email_confirmed and
     * payments_receivable are the string "true"; any missing required key throws and leaves
     * statusComplete false. Either way a ProcessPayPalLinking broadcast is sent and the activity
     * closes.
     */
    private void handleMerchantStatus(String response)
    {
        boolean primaryEmailConfirmed=false;
        boolean paymentsReceivable=false;

        // This local hides the merchantId field, so the value set in onCreate is not changed here.
        String merchantId="";
        String merchantClientId="";
        boolean statusComplete=false;

        String sourceJson=response;

        try
        {
            JSONObject jsonObject=new JSONObject(sourceJson);
            merchantId=jsonObject.getString("merchant_id");
            primaryEmailConfirmed="true".equals(jsonObject.getString("primary_email_confirmed"));
            paymentsReceivable="true".equals(jsonObject.getString("payments_receivable"));
            JSONArray oauthIntegrations=jsonObject.getJSONArray("oauth_integrations");
            if(oauthIntegrations==null)
                throw new JSONException("");

            // When several oauth_third_party entries carry both client ids, the merchant_client_id
            // of the last one is kept.
            for(int i=0;i<oauthIntegrations.length();i++)
            {
                JSONObject oauthIntegrationsEntry=oauthIntegrations.getJSONObject(i);
                if(oauthIntegrationsEntry.has("oauth_third_party"))
                {
                    JSONArray oauthThirdParties=oauthIntegrationsEntry.getJSONArray("oauth_third_party");

                    if(oauthThirdParties != null)
                    {
                        for(int j=0;j<oauthThirdParties.length();j++)
                        {
                            JSONObject oauthThirdPartyEntry = oauthThirdParties.getJSONObject(j);
                            if (oauthThirdPartyEntry.has("partner_client_id") && oauthThirdPartyEntry.has("merchant_client_id"))
                            {
                                String partnerClientId=oauthThirdPartyEntry.getString("partner_client_id");
                                merchantClientId = oauthThirdPartyEntry.getString("merchant_client_id");
                            }
                        }
                    }
                }
            }
            statusComplete=true;
        }
        catch (JSONException e)
        {
            // values parsed before the failure are kept, but the account is not verified
        }

        // The warning is cleared first, so a verified account ends with an empty warning. An
        // unconfirmed email takes precedence in the message. When both flags are true but parsing
        // stopped early, verified becomes false and the warning stays empty.
        AppUtils.payPalAccountWarning="";

        if(!(primaryEmailConfirmed && paymentsReceivable && statusComplete))
        {
            AppUtils.payPalAccount.verified = false;
            if (!primaryEmailConfirmed) {
                AppUtils.payPalAccountWarning = "Attention: Please confirm your email address on https://www.paypal.com/businessprofile/settings in order to receive payments! You currently cannot receive payments.";
            } else if (!paymentsReceivable) {
                AppUtils.payPalAccountWarning = "Attention: You currently cannot receive payments due to restriction on your PayPal account. Please reach out to PayPal Customer Support or connect to https://www.paypal.com for more information.";
            }
        }
        else
        {
            // merchantId and merchantClientId are stored only on success; a failed check leaves
            // the previous values on the account.
            AppUtils.payPalAccount.merchantId=merchantId;
            AppUtils.payPalAccount.merchantClientId=merchantClientId;
            AppUtils.payPalAccount.verified=true;

        }

        Intent intent=new Intent("ProcessPayPalLinking");
        LocalBroadcastManager.getInstance(PayPalConnector.this).sendBroadcast(intent);

        closeFlow();
    }

    private void onPayClicked(View V)
    {
        // PayPal payment
        capturePayment();

    }

    private void onCancelClicked(View V)
    {
        closeFlow();
    }

    /**
     * If no approval link is found, nothing is opened and nothing closes the activity.
     */
    private void handleReferralResponse(String response)
    {
        String approvalUrl=findApprovalLink(response);
        if(!approvalUrl.isEmpty())
        {
            openCustomTab(approvalUrl);
        }
    }

    /**
     * Reads payer_id, verified_account and the emails list from the server reply. A confirmed
     * address replaces the stored one when it is marked primary or when the stored address is
     * empty. E.g. with [a confirmed, b confirmed and primary] and an empty stored address, a is
     * taken first and b then replaces it. A parse error keeps whatever was set before it, and the
     * broadcast and close happen regardless.
     */
    private void applyPayerInfo(String response)
    {
        String sourceJson=response;

        try
        {
            JSONObject jsonObject=new JSONObject(sourceJson);
            AppUtils.payPalAccount.payerId = jsonObject.getString("payer_id")!=null ? jsonObject.getString("payer_id") : "";
            AppUtils.payPalAccount.verified = "true".equals(jsonObject.getString("verified_account"));
            JSONArray emailArray=jsonObject.getJSONArray("emails");
            if(emailArray != null)
            {
                for(int i = 0; i<emailArray.length(); i++)
                {
                    JSONObject emailObject=emailArray.getJSONObject(i);
                    if(emailObject.has("value") && emailObject.has("confirmed"))
                    {
                        boolean primary=emailObject.has("primary") ? emailObject.getBoolean("primary") : false;
                        if(emailObject.getBoolean("confirmed") && (primary || "".equals(AppUtils.payPalAccount.email)))
                        {
                            AppUtils.payPalAccount.email = emailObject.getString("value") != null ? emailObject.getString("value") : "";
                        }
                    }
                }
            }
        }
        catch (JSONException e)
        {
        }

        Intent intent=new Intent("ProcessPayPalLogin");
        LocalBroadcastManager.getInstance(PayPalConnector.this).sendBroadcast(intent);

        closeFlow();
    }

    /**
     * Same parsing as applyPayerInfo, used for the direct userinfo reply in sandbox mode.
     */
    private void applyPayerInfoResponse(String response)
    {
        String sourceJson=response;

        try
        {
            JSONObject jsonObject=new JSONObject(sourceJson);
            AppUtils.payPalAccount.payerId = jsonObject.getString("payer_id")!=null ? jsonObject.getString("payer_id") : "";
            AppUtils.payPalAccount.verified = "true".equals(jsonObject.getString("verified_account"));
            JSONArray emailArray=jsonObject.getJSONArray("emails");
            if(emailArray != null)
            {
                for(int i = 0; i<emailArray.length(); i++)
                {
                    JSONObject emailObject=emailArray.getJSONObject(i);
                    if(emailObject.has("value") && emailObject.has("confirmed"))
                    {
                        boolean primary=emailObject.has("primary") ? emailObject.getBoolean("primary") : false;
                        if(emailObject.getBoolean("confirmed") && (primary || "".equals(AppUtils.payPalAccount.email)))
                        {
                            AppUtils.payPalAccount.email = emailObject.getString("value") != null ? emailObject.getString("value") : "";
                        }
                    }
                }
            }
        }
        catch (JSONException e)
        {
        }

        Intent intent=new Intent("ProcessPayPalLogin");
        LocalBroadcastManager.getInstance(PayPalConnector.this).sendBroadcast(intent);

        closeFlow();
    }

    /**
     * Empty URLs are ignored. NO_HISTORY and NEW_TASK are added to the custom tab intent before
     * launch.
     */
    private void openCustomTab(String approvalUrl)
    {
        if(!approvalUrl.isEmpty())
        {
            CustomTabsIntent customTabsIntent=new CustomTabsIntent.Builder().build();
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            customTabsIntent.launchUrl(this, Uri.parse(approvalUrl));
        }
    }

    /**
     * Sends the user to PayPal's connect page, asking for the email, profile and openid scopes
     * with an id_token response; the redirect_uri is the same deep-link URL as in startPurchase. A
     * return link with code and id_token arriving as intent data sets hasAuthCode in onCreate.
     */
    private void startPayPalLogin()
    {
        String packageName=getPackageName();

        // URL used as callback for PayPal's auth
        String customTabDeepLinkScheme="paypalpay"+packageName.replaceAll("\\.","");
        String customTabReturnURL=customTabDeepLinkScheme+"://acmeapp.example";

        String approvalUrl="https://www"+(AppUtils.sandboxMode ? ".sandbox" : "")+".paypal.com/connect?flowEntry=static&client_id="+AppUtils.payPalClientId+"&redirect_uri="+customTabReturnURL+"&scope(0)=email&scope(1)=profile&scope(2)=openid&response_type=id_token";

        openCustomTab(approvalUrl);
    }
    /**
     * Posts a partner-referral request to PayPal's API with the access token the wait task waited
     * for. The reply is searched for an approval link, which is then opened in a custom tab.
     */
    private void startAccountLinking()
    {
        Map<String, String> headers=new LinkedHashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-type", "application/x-www-form-urlencoded");
        headers.put("Authorization", "Bearer "+AppUtils.payPalAccessToken);

        String packageName=getPackageName();

        // Yields 100000 to 1099999, since the scaled part runs from 0 to 999999; it is sent as
        // tracking_id onboarding_ followed by this number.
        String trackingId=""+(100000+(int)(Math.random()*1000000));

        String referralReturnURL="https://payments.acmeapp.example/paypal/partner_referral_android.x?appId="+packageName;

        String body="{\n" +
                "  \"tracking_id\": \"onboarding_"+trackingId+"\",\n" +
                "  \"operations\": [\n" +
                "    {\n" +
                "    \"operation\": \"API_INTEGRATION\",\n" +
                "    \"api_integration_preference\": {\n" +
                "      \"rest_api_integration\": {\n" +
                "      \"integration_method\": \"PAYPAL\",\n" +
                "      \"integration_type\": \"THIRD_PARTY\",\n" +
                "      \"third_party_details\": {\n" +
                "        \"features\": [\n" +
                "        \"PAYMENT\",\n" +
                "        \"REFUND\",\n" +
                "        \"PARTNER_FEE\"\n" +
                "       ]\n" +
                "      }\n" +
                "      }\n" +
                "    }\n" +
                "    }\n" +
                "  ],\n" +
                "  \"partner_config_override\": {\n" +
                "    \"return_url\": \""+referralReturnURL+"\",\n" +
                "    \"partner_logo_url\": \"https://acmeapp.example/images/acme_logo_paypal.png\"\n" +
                "  },\n" +
                "  \"products\": [\n" +
                "    \"EXPRESS_CHECKOUT\"\n" +
                "  ],\n" +
                "  \"legal_consents\": [\n" +
                "    {\n" +
                "    \"type\": \"SHARE_DATA_CONSENT\",\n" +
                "    \"granted\": true\n" +
                "    }\n" +
                "  ]\n" +
                "}\n";

        Map<String, String> data = new HashMap<String, String>();
        // The whole JSON text travels under the POST_JSON key of the data map handed to
        // HttpRequests.
        data.put("POST_JSON", body);

        HttpRequests.RequestTask cpro_query = new HttpRequests.RequestTask(response ->
        {
            handleReferralResponse(response);
        });
        cpro_query.execute("POST", "https://api-m"+(AppUtils.sandboxMode ? ".sandbox" : "")+".paypal.com/v2/customer/partner-referrals", data, headers);

        return;
    }

    /**
     * Requests PayPal's merchant-integration record for the id taken from the return link, under
     * the partner id in AppUtils. The bearer token is whatever AppUtils.payPalAccessToken already
     * holds, because the return-link launch requests no new token.
     */
    private void fetchMerchantStatus(String merchantIdInPayPal)
    {
        Map<String, String> headers=new LinkedHashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-type", "application/json");
        headers.put("Authorization", "Bearer "+AppUtils.payPalAccessToken);

        HttpRequests.RequestTask cpro_query = new HttpRequests.RequestTask(response ->
        {
            handleMerchantStatus(response);
        });
        cpro_query.execute("GET", "https://api-m"+(AppUtils.sandboxMode ? ".sandbox" : "")+".paypal.com/v1/customer/partners/"+AppUtils.payPalPartnerId+"/merchant-integrations/"+merchantIdInPayPal, null, headers);

        return;
    }

    /**
     * Production path for a login return: the server receives the session value, the code and the
     * id token, and answers with payer info for applyPayerInfo. reset() on the shared account runs
     * before execute, so it comes before the callback's writes.
     */
    private void fetchUserInfoFromCode()
    {
        Map<String, String> data = new HashMap<String, String>();
        data.put("s", AppUtils.currentUser.extra);
        data.put("c", authCode);
        data.put("t", idToken);

        HttpRequests.RequestTask cpro_query = new HttpRequests.RequestTask(response ->
        {
            applyPayerInfo(response);
        });
        AppUtils.payPalAccount.reset();
        cpro_query.execute("POST", "https://"+AppUtils.serverHost+"/pp/user_info_from_code.x", data, null);

        return;
    }
    /**
     * Sandbox path: calls PayPal's userinfo endpoint directly, with the id token as bearer.
     */
    private void fetchUserInfo()
    {
        Map<String, String> headers=new LinkedHashMap<>();
        headers.put("Content-type", "application/json");
        headers.put("Authorization", "Bearer "+idToken);

        HttpRequests.RequestTask cpro_query = new HttpRequests.RequestTask(response ->
        {
            applyPayerInfoResponse(response);
        });
        AppUtils.payPalAccount.reset();
        cpro_query.execute("GET", "https://api-m"+(AppUtils.sandboxMode ? ".sandbox" : "")+".paypal.com/v1/identity/oauth2/userinfo?schema=paypalv1.1", null, headers);

        return;
    }

    /**
     * onCreate shows the loading overlay at the start and hides it only when a purchase return
     * link is ready to be paid.
     */
    private void setPanelVisible(boolean visible)
    {
        View query2c_input_panel=findViewById(R.id.loadingOverlay);

        query2c_input_panel.setVisibility(visible ? View.VISIBLE : View.GONE);

    }

    /**
     * Sends the approved order together with the entered comment to the server for capture.
     */
    void capturePayment()
    {
        AppUtils.hideKeyboard(PayPalConnector.this);

        // Hiding the buttons behind the progress view stops a second capture from being sent while
        // this one runs. orderId is the token from the return link.
        findViewById(R.id.paymentButtons).setVisibility(View.GONE);
        findViewById(R.id.paymentProgress).setVisibility(View.VISIBLE);

        Map<String, String> data = new HashMap<String, String>();
        data.put("s", AppUtils.currentUser.extra);
        data.put("o", orderId);
        data.put("c", "1");
        data.put("www", "0");
        data.put("sandbox", !AppUtils.sandboxMode ? "0" : "1");
        data.put("comment", AppUtils.sanitizeText((messageInput.getText().toString()).trim()));

        HttpRequests.RequestTask cpro_query = new HttpRequests.RequestTask(response ->
        {
            handleCaptureResult(response);
        });
        cpro_query.execute("POST", "https://"+AppUtils.serverHost+"/pp/capture_order.x", data, null);

        return;
    }

    @Override
    public void onDialogResult(String code, boolean cancelled, CharSequence text)
    {
        if(!cancelled && code.startsWith("alert:"))
        {
            int alertCode=-1;
            try
            {
                String codeParts[]=code.split(":");
                alertCode=Integer.parseInt(codeParts[1]);
            }
            catch (Exception e)
            {
            }

            if(alertCode==1)
            {
                closeFlow();
            }
        }
        else if (cancelled && code.startsWith("alert:"))
        {
                // nothing
                try
                {
                    String codeParts[]=code.split(":");
                    Integer.parseInt(codeParts[1]);
                }
                catch (Exception e)
                {
                }
        }
    }

    /**
     * Handle click events on the payment panel.
     */
    public void onClick(View view)
    {
        // Only the close button is routed here; the pay and cancel buttons have their own lambdas.
        if(view.getId()==R.id.closeButton)
        {
            closeFlow();
        }
    }

    public void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AppUtils.refreshCategory("cpro_furniture");

        setContentView(R.layout.activity_pay_pal_connector);

        KeyboardResizer.attach(this);

        // Adjust height of certain views as determined by AppUtils
        findViewById(R.id.topBar).getLayoutParams().height= AppUtils.topInsetPx;
        findViewById(R.id.bottomBar).getLayoutParams().height= AppUtils.bottomInsetPx;

        findViewById(R.id.bottomBar).setBackgroundColor(Color.TRANSPARENT);

        bottomSheet=Slidr.attach(this,new SlidrConfig.Builder()
                .sensitivity(0.4f)
                .listener(new SlidrListener() // Control logic for the sliding panel.
                {
                    public void onSlideStateChanged(int state)
                    {
                    }

                    public void onSlideChange(float alpha)
                    {
                    }

                    // Hides the keyboard when the panel is swiped closed.
                    public boolean onSlideClosed()
                    {
                        AppUtils.hideKeyboard(PayPalConnector.this);

                        return false;
                    }

                    public void onSlideOpened()
                    {
                    }
                })
                .build());

        Button button=(Button)findViewById(R.id.closeButton);
        button.setOnClickListener(this);
        button.setTypeface(AppUtils.appTypeface);

        findViewById(R.id.payButton).setOnClickListener(V->{onPayClicked(V);});
        findViewById(R.id.cancelButton).setOnClickListener(V->{onCancelClicked(V);});

        // Define counter and maximum length of submittable text:
        charCounter=findViewById(R.id.charCounter);
        messageInput=findViewById(R.id.messageInput);
        messageInput.addTextChangedListener(new TextWatcher()
        {
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
            @Override
            public void afterTextChanged(Editable s)
            {
                String inputText=s.toString();
                int currentLength=inputText.length();

                charCounter.setText(currentLength+" / "+maxLength);

                // The counter turns red one character before the limit: with maxLength 240, 238
                // characters stay grey and 239 turn red.
                if (currentLength<maxLength-1)
                {
                    charCounter.setTextColor(Color.parseColor("#888888"));
                }
                else
                {
                    charCounter.setTextColor(Color.parseColor("#ff5555"));
                }

            }
        });

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        RelativeLayout rootLayout=findViewById(R.id.rootLayout);

        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Calculate the difference in height to detect keyboard visibility
                Rect r=new Rect();
                rootLayout.getWindowVisibleDisplayFrame(r);
                int screenHeight=rootLayout.getRootView().getHeight();
                // E.g. a 2000 px root with a 1200 px visible frame gives 800, above the 200 px
                // threshold, so the bottom bar, summary and amount are hidden.
                int keypadHeight=screenHeight-(r.bottom-r.top);

                if(keypadHeight>200)
                {
                    // Keyboard is shown
                    findViewById(R.id.bottomBar).setVisibility(View.GONE);
                    findViewById(R.id.summaryPanel).setVisibility(View.GONE);
                    findViewById(R.id.amountText).setVisibility(View.GONE);
                }
                else
                {
                    // Keyboard is hidden
                    findViewById(R.id.bottomBar).setVisibility(View.VISIBLE);
                    findViewById(R.id.summaryPanel).setVisibility(View.VISIBLE);
                    findViewById(R.id.amountText).setVisibility(View.VISIBLE);
                }
            }
        });

        setPanelVisible(true);

        Intent intent=getIntent();
        Uri intentUri=intent.getData();

        // A launch with data is a return from PayPal. The parameters are checked in a fixed order:
        // merchantIdInPayPal wins over token with PayerID, which wins over code with id_token.
        // Without any of them, or with an error parameter, the activity closes.
        if(intentUri != null)
        {
            flow=PaymentFlow.DEEPLINK_RETURN;

            if(intentUri.getQueryParameter("merchantIdInPayPal")!=null)
            {
                String merchantIdInPayPal=intentUri.getQueryParameter("merchantIdInPayPal");
                merchantId=merchantIdInPayPal;
                hasMerchantId=true;
            }
            else if(intentUri.getQueryParameter("token")!=null && intentUri.getQueryParameter("PayerID")!=null)
            {
                orderId=intentUri.getQueryParameter("token");
                payerId=intentUri.getQueryParameter("PayerID");

                hasToken=true;
            }
            else if(intentUri.getQueryParameter("code")!=null && intentUri.getQueryParameter("id_token")!=null)
            {
                authCode=intentUri.getQueryParameter("code");
                idToken=intentUri.getQueryParameter("id_token");

                hasAuthCode=true;
            }

            if((!hasToken && !hasAuthCode && !hasMerchantId) || intentUri.getQueryParameter("error")!=null)
            {
                closeFlow();
            }
        }

        // Extras are read after the data, so a recognised extra replaces DEEPLINK_RETURN;
        // processPayment is checked before loginToPayPal and linkPayPal.
        Bundle extras=getIntent().getExtras();
        if(extras != null)
        {
            if(extras.containsKey("processPayment") && extras.getString("processPayment")!=null)
            {
                try
                {
                    // A processPayment value that is not a float leaves amount at 0 and skips the
                    // three following extras; the amount check below then closes the activity.
                    amount=Float.parseFloat(extras.getString("processPayment"));
                    sellerMerchantId=extras.getString("sellerMerchantId");
                    campaignId=extras.getString("campaignId");
                    paymentDescription=extras.getString("paymentDescription");
                }
                catch (Exception e)
                {
                }
                flow=PaymentFlow.PURCHASE;
            }
            else if(extras.containsKey("loginToPayPal") && extras.getBoolean("loginToPayPal"))
            {
                flow=PaymentFlow.USER_LOGIN;
            }
            else if(extras.containsKey("linkPayPal") && extras.getBoolean("linkPayPal"))
            {
                flow=PaymentFlow.LINK_ACCOUNT;
            }
            if(extras.containsKey("app_id") && extras.getString("app_id") != null)
            {
                appId=extras.getString("app_id");
            }
        }
        if(flow==PaymentFlow.UNDEFINED)
        {
            closeFlow();
        }

        // Amounts below one cent, such as 0.004, end a purchase.
        if(amount < 0.01 && flow==PaymentFlow.PURCHASE)
        {

            // Amount is too small
            closeFlow();
        }

        if(flow==PaymentFlow.DEEPLINK_RETURN)
        {
            // Check how we came back here
            if(hasMerchantId)
            {
                fetchMerchantStatus(merchantId);
            }
            else if(hasToken)
            {
                TextView textView=findViewById(R.id.amountText);
                // The total shown is the shared AppUtils.paymentAmount as last stored, e.g. by
                // startPurchase; the return link carries no amount.
                textView.setText("$"+String.format("%.2f",AppUtils.paymentAmount));

                textView=findViewById(R.id.feeText);
                // The percentage is truncated, so a rate of 0.129 shows as 12%.
                String commissionText="Includes "+(int)(AppUtils.commissionRate*100)+"% Acme transaction fee and PayPal fees.";
                textView.setText(commissionText);

                // We've returned from PayPal; initiate payment
                setPanelVisible(false);
            }
            else if(hasAuthCode)
            {
                if(!AppUtils.sandboxMode)
                {
                    // fetch user info from code
                    fetchUserInfoFromCode();
                }
                else
                {
                    // fetch user info from idToken
                    fetchUserInfo();
                }
            }
        }
        else
        {
            // request the PayPal access token; the selected flow starts once it is available
            AppUtils.requestPayPalToken(appId,AppUtils.sandboxMode);
            // closeFlow may already have run above, for an undefined flow or a too-small amount,
            // so the wait task starts only while the activity is still open.
            if(!finished)
            {
                new PayPalWaitTask().execute(new Void[0]);
            }
        }

        return;
    }

    @Override
    protected void onDestroy()
    {
        // Ends the polling loop if the activity is destroyed while still waiting for the token.
        finished=true;

        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onResumeFragments()
    {
        super.onResumeFragments();
        AppUtils.onActivityResumed(this);
    }
}
