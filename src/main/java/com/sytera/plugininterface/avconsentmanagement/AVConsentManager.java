/*
 * Runs the Google User Messaging Platform consent flow for one Android activity and reports
 * progress through an AVConsentCallback. Create builds the request parameters and fetches consent
 * information. On success it loads a consent form on the UI thread; on failure it retries after
 * ten seconds. ShowConsentForm displays a loaded form, and each dismissal reloads the form for
 * next time. The query methods read consent state from the SDK and the IAB TCF strings in the
 * default SharedPreferences to decide consent for each vendor. SetDebugSettings only takes effect
 * if called before Create, and the show and query methods need Create to have run.
 */
package com.sytera.plugininterface.avconsentmanagement;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AVConsentManager
{
    /**
     * Used for every UMP call, for posting work to the UI thread and for looking up the default
     * SharedPreferences.
     */
    private final Activity thisActivity;
    /**
     * Null until Create runs; each public method that reads it checks for null first.
     */
    private ConsentInformation consentInfo;
    /**
     * Set only when a form load succeeds; ShowConsentForm and ShouldShowConsentForm both require
     * it to be non-null.
     */
    private ConsentForm consentForm;
    private ConsentRequestParameters requestParams;
    private final AVConsentCallback callbacks;

    private final String LogTag = "AVConsentManager.Native";
    private int consentStatus = ConsentInformation.ConsentStatus.UNKNOWN;
    /**
     * Null unless SetDebugSettings ran. Only Create reads it, while building the request
     * parameters, so setting it afterwards has no effect until Create runs again.
     */
    private ConsentDebugSettings debugSettings = null;

    private boolean verboseLoggingEnabled = false;

    /**
     * Created on the first failed update and then reused; scheduledDelayAction tracks the pending
     * retry so that repeated failures do not stack retries.
     */
    private ScheduledExecutorService scheduledDelayService = null;
    private ScheduledFuture<?> scheduledDelayAction;

    /**
     * Static instance of the AVConsentManager that was most recently constructed
     */
    public static AVConsentManager currentInstance;

    /**
     * Creates a consent manager instance
     * @param activity The activity used for consent requests and UI
     * @param callbacksListener The callback listener
     * @param verboseLogging Enable more detailed logs?
     */
    public AVConsentManager(Activity activity, AVConsentCallback callbacksListener, boolean verboseLogging)
    {
        thisActivity = activity;
        callbacks = callbacksListener;

        // Must run before the log check below, which reads the flag this sets.
        SetVerboseLogging(verboseLogging);

        // Constructing another manager replaces this static reference with the newer instance.
        currentInstance = this;

        if(verboseLoggingEnabled) Log.i(LogTag, "Construction company");
    }

    /**
     * Create the consent manager instance and fetch the latest consent info
     * @param isUnderAgeOfConsent Is the user under the age of consent?
     * @param adMobApplicationId The application ID from AdMob
     */
    public void Create(boolean isUnderAgeOfConsent, String adMobApplicationId)
    {
        if(verboseLoggingEnabled) Log.i(LogTag, "Creating...");

        ConsentRequestParameters.Builder consentParamBuilder = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(isUnderAgeOfConsent);

        // A null or empty id leaves the builder's app id unset rather than passing an empty value.
        if(adMobApplicationId != null && !adMobApplicationId.isEmpty())
            consentParamBuilder.setAdMobAppId(adMobApplicationId);

        if(debugSettings != null)
            consentParamBuilder.setConsentDebugSettings(debugSettings);

        requestParams = consentParamBuilder.build();

        if(verboseLoggingEnabled) Log.i(LogTag, "RequestParams built, getting consent info...");

        //get the consent info
        consentInfo = UserMessagingPlatform.getConsentInformation(thisActivity);
        // The update is asynchronous, so Create returns before any listener fires; the "Created!"
        // log does not mean consent info is ready.
        RequestConsentInfoUpdate();

        if(verboseLoggingEnabled) Log.i(LogTag, "Created!");
    }

    private void RequestConsentInfoUpdate()
    {
        if(verboseLoggingEnabled) Log.i(LogTag, "Requesting consent info update...");

        consentInfo.requestConsentInfoUpdate(thisActivity, requestParams,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener()
                {
                    @Override
                    public void onConsentInfoUpdateSuccess()
                    {
                        consentStatus = consentInfo.getConsentStatus();

                        if(verboseLoggingEnabled) Log.i(LogTag, "Consent status == " + consentStatus);
                        // Passes true only when the privacy options entry point is REQUIRED;
                        // NOT_REQUIRED or UNKNOWN pass false.
                        callbacks.OnConsentInfoUpdated(consentInfo.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED);

                        // Chaining the form load onto each successful update makes a form
                        // available without a separate call from the caller.
                        LoadConsentForm();
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener()
                {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError)
                    {
                        Log.e(LogTag,"An error occurred updating consent info! Message: " + formError.getMessage());
                        // Every failure routes here, so failures keep being retried until one
                        // update succeeds. A retry reuses the stored requestParams, so debug
                        // settings changed in the meantime are not applied.
                        RetryCreateWithDelay();
                    }
                });
    }

    //retries the consent info update after 10 seconds, unless a retry is already pending
    private void RetryCreateWithDelay()
    {
        if(scheduledDelayService == null)
            scheduledDelayService = Executors.newSingleThreadScheduledExecutor();

        // A retry that is still pending blocks a new one. For example, two failures within ten
        // seconds produce a single retry. The retry runs on the executor's thread, not the UI
        // thread.
        if(scheduledDelayAction == null || scheduledDelayAction.isDone())
        {
            scheduledDelayAction = scheduledDelayService.schedule(()->
                    RequestConsentInfoUpdate(), 10000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Sets up debug info such as test device
     * @param debugGeography Geography to fake
     * @param hashedDeviceID Hashed version of the device ID to be used as the test device
     */
    public void SetDebugSettings(int debugGeography, String hashedDeviceID)
    {
        if(verboseLoggingEnabled) Log.i(LogTag, "Setting up debug info...");

        // Each call replaces the earlier settings and registers just this one hashed test device,
        // with testing forced on.
        debugSettings = new ConsentDebugSettings.Builder(thisActivity)
                .setDebugGeography(debugGeography)
                .addTestDeviceHashedId(hashedDeviceID)
                .setForceTesting(true)
                .build();

        if(verboseLoggingEnabled) Log.i(LogTag, "Debug info built!");
    }

    public void SetVerboseLogging(boolean enable)
    {
        verboseLoggingEnabled = enable;
    }

    //loads the consent form if one is available
    public void LoadConsentForm()
    {
        if(verboseLoggingEnabled) Log.i(LogTag, "LoadConsentForm()");
        //check if consent form is available
        if(consentInfo == null)
        {
            Log.e(LogTag, "ConsentInfo is NULL, did you forget to call Create?");
            return;
        }

        // When no form is available, this branch only logs; OnConsentFormLoaded is never called in
        // that case.
        if(consentInfo.isConsentFormAvailable())
            thisActivity.runOnUiThread(()-> LoadForm());
        else
            Log.e(LogTag, "Consent form unavailable");
    }

    private void LoadForm()
    {
        if(verboseLoggingEnabled) Log.i(LogTag, "Attempting to load the form...");

        UserMessagingPlatform.loadConsentForm(thisActivity,
                new UserMessagingPlatform.OnConsentFormLoadSuccessListener()
                {
                    @Override
                    public void onConsentFormLoadSuccess(ConsentForm loadedForm)
                    {
                        // Overwrites any earlier form, so ShowConsentForm always uses the most
                        // recently loaded one.
                        consentForm = loadedForm;
                        if(verboseLoggingEnabled) Log.i(LogTag, "Form load success!");

                        //let the callbacks know that the form has been loaded
                        callbacks.OnConsentFormLoaded(consentInfo.getConsentStatus());
                    }
                },
                new UserMessagingPlatform.OnConsentFormLoadFailureListener()
                {
                    @Override
                    public void onConsentFormLoadFailure(FormError formError)
                    {
                        // Failure only logs; consentForm keeps its previous value, so a first-time
                        // failure leaves it null and ShouldShowConsentForm keeps returning false.
                        Log.e(LogTag,"An error occurred loading the consent form! Message: " + formError.getMessage());
                    }
                }
        );
    }

    public void ShowConsentForm()
    {
        if(verboseLoggingEnabled) Log.i(LogTag, "Attempting to show consent form...");

        //if consent form and info have loaded
        if(consentInfo != null && consentForm != null)
        {
            // The status is read fresh on each call rather than from the cached field.
            int _consentStatus = consentInfo.getConsentStatus();
            //if not valid consent status
            if(!(_consentStatus == ConsentInformation.ConsentStatus.REQUIRED ||
                    _consentStatus == ConsentInformation.ConsentStatus.OBTAINED))
            {
                if(verboseLoggingEnabled) Log.i(LogTag, "Not showing consent form. ConsentStatus not valid for show. Status = " + _consentStatus);
            }
            else
            {
                if(verboseLoggingEnabled) Log.i(LogTag, "Showing consent form...");
                //show the ui
                thisActivity.runOnUiThread(()->{
                    OnShow();
                });
            }
        }
        else
        {
            //swallow error and inform the callback
            Log.e(LogTag, "An error occurred showing the consent form! Did you forget to call create or wait for the form to load?");
            // Reporting a close here lets callers that wait for the form to close continue even
            // though nothing was shown.
            callbacks.OnConsentFormClosed();
        }
    }

    private void OnShow()
    {
        // Runs on the UI thread and reads consentForm at that moment, so it uses whichever form
        // was loaded last.
        consentForm.show(thisActivity, new ConsentForm.OnConsentFormDismissedListener()
        {
            @Override
            public void onConsentFormDismissed(FormError formError)
            {
                if(formError != null)
                    Log.e(LogTag, "An error occurred showing the consent form! Message: " + formError.getMessage());
                else
                    if(verboseLoggingEnabled) Log.i(LogTag, "Consent form dismissed!");


                //let the callbacks know the consent form was closed
                callbacks.OnConsentFormClosed();

                // Until this reload finishes, consentForm still refers to the form that was just
                // dismissed.
                LoadConsentForm();//for the next time the form needs to be shown
            }
        });
    }

    public boolean CanRequestAds()
    {
        // Returns false before Create; after that the answer comes from the SDK.
        return consentInfo != null && consentInfo.canRequestAds();
    }

    public boolean ShouldShowConsentForm()
    {
        //if form and info haven't loaded
        if(consentInfo == null || consentForm == null)
        {
            if(verboseLoggingEnabled) Log.i(LogTag, "ShouldShowConsentForm -> No. Consent info or consent form is null!");
            return false;
        }

        int _consentStatus = consentInfo.getConsentStatus();
        //only show when consent is required
        boolean canShow = _consentStatus == ConsentInformation.ConsentStatus.REQUIRED;

        String logMsg = canShow ? "Yes!" : "No. ConsentStatus is not valid for showing. Status = " + _consentStatus;
        if(verboseLoggingEnabled) Log.i(LogTag, "ShouldShowConsentForm -> " + logMsg);
        return canShow;
    }

    public boolean CanUpdateConsentStatus()
    {
        if(consentInfo == null)
        {
            if(verboseLoggingEnabled) Log.i(LogTag, "CanUpdateConsentStatus -> No. Consent info is null!");
            return false;
        }

        // REQUIRED means the user can reopen the form to change an earlier choice; NOT_REQUIRED
        // and UNKNOWN both return false.
        boolean canUpdatePrivacyConsent = consentInfo.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
        if(canUpdatePrivacyConsent)
        {
            if(verboseLoggingEnabled) Log.i(LogTag, "CanUpdateConsentStatus -> Yes!");
            return true;
        }
        else
        {
            if(verboseLoggingEnabled) Log.i(LogTag, "CanUpdateConsentStatus -> No. PrivacyOptionsRequirementStatus != REQUIRED.");
            return false;
        }
    }

    public void ResetConsentState()
    {
        if(verboseLoggingEnabled) Log.i(LogTag, "Resetting consent state.");

        // Only the SDK's stored consent is reset; consentForm and consentStatus keep their current
        // values here.
        if(consentInfo != null)
            consentInfo.reset();
    }

    public String GetConsentString()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(thisActivity);
        // Reads the IAB TCF vendor consent string, one '0' or '1' character per vendor id. Returns
        // an empty string when the key is absent.
        return sharedPref.getString("IABTCF_VendorConsents", "");
    }

    public String GetConsentStringForNonIABReg()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(thisActivity);
        // Reads the additional consent string for networks outside the IAB framework; empty when
        // absent.
        return sharedPref.getString("IABTCF_AddtlConsent", "");
    }

    public boolean GetConsentForNetwork(int vendorId)
    {
        if(verboseLoggingEnabled) Log.i(LogTag, "Getting consent for network with id [" + vendorId + "]...");

        // Before Create there is no consent information, and consent is not given.
        if(consentInfo == null)
            return false;

        //if consent not required
        if(consentInfo.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.NOT_REQUIRED)
        {
            if(verboseLoggingEnabled) Log.i(LogTag, "Consent not required. Returning consent given = TRUE");
            return true;
        }

        String tcfString = GetConsentString();

        //if invalid vendor id
        if(vendorId <= 0 || vendorId > tcfString.length())
        {
            Log.e(LogTag, "Could not find vendor [" + vendorId + "] in TCF string!");
            return false;
        }

        //check tcf string for consent for this vendor
        char vConsent = tcfString.charAt(vendorId - 1);
        // Any character other than '1' counts as no consent.
        boolean consentGiven = vConsent == '1';

        if(verboseLoggingEnabled) Log.i(LogTag, "Consent found for network [" + vendorId + "]! Consent given = " + consentGiven);
        return consentGiven;
    }

    //for networks that are not registered with the IAB framework, checks the additional consent string
    public boolean GetConsentForNetworkWithoutIABReg(int networkId)
    {
        if(verboseLoggingEnabled) Log.i(LogTag, "Getting consent for network without IAB Regulation [" + networkId + "]...");

        // Before Create there is no consent information, and consent is not given.
        if(consentInfo == null)
            return false;

        //if consent is not required
        if(consentInfo.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.NOT_REQUIRED)
        {
            if(verboseLoggingEnabled) Log.i(LogTag, "Consent not required. Returning consent given = TRUE");
            return true;
        }

        // No string at all means no network has consent.
        String addConsentString = GetConsentStringForNonIABReg();
        if(addConsentString.isEmpty())
        {
            if(verboseLoggingEnabled) Log.i(LogTag, "Additional consent is empty, returning consent given = FALSE");
            return false;
        }

        // Keeps everything after the first '~'; with no '~', indexOf returns -1 and the whole
        // string is kept. For example, "2~1.35.41" becomes "1.35.41".
        String ids = addConsentString.substring(addConsentString.indexOf('~') + 1);
        // Splits on literal dots, and limit 0 drops trailing empty entries, so "1.35.41" gives
        // ["1","35","41"].
        String[] networkIds = ids.split("\\.", 0);
        // The comparison is on exact text, so network 35 matches "35" but not "035".
        String nId = String.valueOf(networkId);

        for(String id: networkIds)
        {
            if(id.equals(nId))
            {
                if(verboseLoggingEnabled) Log.i(LogTag, "Network found in list, meaning consent was granted, returning consent given = TRUE");
                return true;
            }
        }

        if(verboseLoggingEnabled) Log.i(LogTag, "Could not find network in list, meaning consent has not been given, returning consent given = FALSE");
        return false;
    }
}
