/*
 * Runs the consent step and then AVAdMobManager.Initialise under Robolectric, then checks the
 * privacy values each ad network's SDK class holds for several mixes of region, age and
 * additional-consent string. Those SDK classes keep what they receive in static fields and
 * collections. StartUnity clears them before each test so the assertions see only that test's
 * calls. Several tests call Start more than once, so an assertion checks what the latest
 * Initialise left behind.
 */
package com.sytera.admob.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.preference.PreferenceManager;

import com.bytedance.sdk.openadsdk.api.init.PAGConfig;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.privacy.model.GDPR;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.google.ads.mediation.pangle.PangleMediationAdapter;
import com.google.android.ump.ConsentDebugSettings.DebugGeography;
import com.ironsource.mediationsdk.IronSource;
import com.mbridge.msdk.MBridgeSDK;
import com.mbridge.msdk.out.MBridgeSDKFactory;
import com.sytera.plugininterface.avconsentmanagement.AVConsentCallback;
import com.sytera.plugininterface.avconsentmanagement.AVConsentManager;
import com.unity3d.ads.metadata.MetaData;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AVAdMobManagerTest
{
    // Additional consent given to Chartboost, IronSource and Unity Ads.
    private static final String AllConsent = "2~2898.2878.3234";

    private ActivityController<UnityPlayerActivity> unity;
    /**
     * The Mintegral assertions read consentStatus and coppaStatus from this object after
     * Initialise.
     */
    private final MBridgeSDK mintegral = MBridgeSDKFactory.getMBridgeSDK();

    @Before
    public void StartUnity()
    {
        // setup() takes the Unity activity through create, start and resume, so its lifecycle is
        // running before the adapters see it.
        unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        Chartboost.consents.clear();
        // Resetting these to null lets the Fyber tests tell a value that was never set from one
        // set to false.
        InneractiveAdManager.gdprConsent = InneractiveAdManager.audienceAppliesToCoppa = null;
        InneractiveAdManager.gdprConsentString = null;
        IronSource.metaData.clear();
        IronSource.resumed.clear();
        IronSource.paused.clear();
        mintegral.coppaStatus = null;
        MetaData.commits.clear();
    }

    // Does what the game does: consent first, in or outside the EEA, then the ads.
    private void Start(boolean inEEA, boolean underage, String additionalConsent)
    {
        Activity activity = unity.get();
        AVConsentManager consent = new AVConsentManager(activity, new AVConsentCallback()
        {
            public void OnConsentInfoUpdated(boolean privacyOptionsRequired) { }
            public void OnConsentFormLoaded(int consentStatus) { }
            public void OnConsentFormClosed() { }
        }, false);
        // The debug geography makes the consent step behave as inside or outside the EEA, which is
        // what IsInEEA later reports.
        consent.SetDebugSettings(inEEA ? DebugGeography.DEBUG_GEOGRAPHY_EEA : DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA, "hashed-device-id");
        consent.Create(underage, "ca-app-pub-3940256099942544~3347511713");
        // Idling the main looper runs the callbacks queued by Create before the TCF strings are
        // written and the adapters start.
        shadowOf(getMainLooper()).idle();
        // The strings play the user's answers. They are committed synchronously after the consent
        // step so Initialise finds them already stored.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("IABTCF_VendorConsents", "0101")
                .putString("IABTCF_AddtlConsent", additionalConsent)
                .commit();
        AVAdMobManager.Initialise(activity, underage);
    }

    /**
     * Reads the consent value of one standard's entry. A standard with no entry throws
     * NullPointerException, so absence is checked on the map itself, as the Chartboost test does
     * for gdpr.
     */
    private static Object Chartboost(String standard)
    {
        return Chartboost.consents.get(standard).consent;
    }

    @Test
    public void InitialiseStartsTheSixAdaptersAndEachHandsItsNetworkTheConsent()
    {
        // In the EEA with the full additional list, the expected values are: behavioral GDPR for
        // Chartboost, the TCF vendor string for Fyber, true for IronSource, 0 for Mintegral and
        // Pangle, and gdpr.consent true on Unity Ads' second metadata commit.
        Start(true, false, AllConsent);
        assertTrue(AVAdMobManager.IsInEEA());
        assertFalse(AVAdMobManager.IsUserUnderage());

        assertEquals(GDPR.GDPR_CONSENT.BEHAVIORAL, Chartboost("gdpr"));
        assertEquals("0101", InneractiveAdManager.gdprConsentString);
        assertEquals(Boolean.TRUE, IronSource.consent);
        assertEquals(Integer.valueOf(0), mintegral.consentStatus);
        assertEquals(Integer.valueOf(0), PangleMediationAdapter.gdprConsent);
        assertEquals(true, MetaData.commits.get(1).get("gdpr.consent"));

        // A second Start outside the EEA as an underage user flips both answers: the region is
        // read again from preferences and the age comes from the latest call.
        Start(false, true, AllConsent);
        assertFalse(AVAdMobManager.IsInEEA());
        assertTrue(AVAdMobManager.IsUserUnderage());
    }

    @Test
    public void ChartboostGetsBehavioralGDPRForConsentingEEAAdultsAndCOPPAOutside()
    {
        // A list with this single entry leaves Chartboost at non-behavioral, and so does the full
        // list for an underage user.
        Start(true, false, "2~3234");
        assertEquals(GDPR.GDPR_CONSENT.NON_BEHAVIORAL, Chartboost("gdpr"));
        Start(true, true, AllConsent);
        assertEquals(GDPR.GDPR_CONSENT.NON_BEHAVIORAL, Chartboost("gdpr"));

        // Clearing here shows that the calls outside the EEA add only a coppa entry and no gdpr
        // entry. coppa is true for the underage user and false for the adult.
        Chartboost.consents.clear();
        Start(false, true, AllConsent);
        assertEquals(true, Chartboost("coppa"));
        Start(false, false, AllConsent);
        assertEquals(false, Chartboost("coppa"));
        assertNull(Chartboost.consents.get("gdpr"));
    }

    @Test
    public void FyberGetsTheTCFStringInTheEEARefusalForItsUnderageAndCOPPAOutsideOnlyForTheUnderage()
    {
        // Underage in the EEA, Fyber gets GDPR consent false and no TCF string, even though the
        // full additional list is stored.
        Start(true, true, AllConsent);
        assertEquals(Boolean.FALSE, InneractiveAdManager.gdprConsent);
        assertNull(InneractiveAdManager.gdprConsentString);

        // Outside the EEA the COPPA flag is set only for the underage user. For the adult it stays
        // at the null StartUnity left.
        Start(false, false, AllConsent);
        assertNull(InneractiveAdManager.audienceAppliesToCoppa);
        Start(false, true, AllConsent);
        assertEquals(Boolean.TRUE, InneractiveAdManager.audienceAppliesToCoppa);
    }

    @Test
    public void IronSourceGetsConsentChildFlagsAndTheLifecycleOfTheGivenActivityOnly()
    {
        // An adult in the EEA with this shorter list gets IronSource consent false and all three
        // metadata flags as the string false.
        Start(true, false, "2~2898");
        assertEquals(Boolean.FALSE, IronSource.consent);
        assertEquals(Map.of("is_deviceid_optout", "false", "is_child_directed", "false", "Google_Family_Self_Certified_SDKS", "false"), IronSource.metaData);

        // Only the activity handed to Initialise is forwarded to IronSource's pause and resume.
        // The second activity's pause is not recorded, so each list holds one entry.
        unity.pause().resume();
        Robolectric.buildActivity(Activity.class).setup().pause();
        assertEquals(List.of(unity.get()), IronSource.paused);
        assertEquals(List.of(unity.get()), IronSource.resumed);

        // Outside the EEA an adult is granted consent even with an empty additional list. An
        // underage user is refused, and all three flags become the string true.
        Start(false, false, "");
        assertEquals(Boolean.TRUE, IronSource.consent);
        Start(false, true, AllConsent);
        assertEquals(Boolean.FALSE, IronSource.consent);
        assertEquals(Map.of("is_deviceid_optout", "true", "is_child_directed", "true", "Google_Family_Self_Certified_SDKS", "true"), IronSource.metaData);
    }

    @Test
    public void MintegralRefusesInTheEEAAndOutsideRefusesOnlyTheUnderageWithCOPPA()
    {
        // Outside the EEA, an adult gives consentStatus 1 and no COPPA value, while an underage
        // user gives 0 with COPPA true.
        Start(false, false, AllConsent);
        assertEquals(Integer.valueOf(1), mintegral.consentStatus);
        assertNull(mintegral.coppaStatus);

        Start(false, true, AllConsent);
        assertEquals(Integer.valueOf(0), mintegral.consentStatus);
        assertEquals(Boolean.TRUE, mintegral.coppaStatus);
    }

    @Test
    public void PangleGetsGDPRConsentByRegionAndChildDirectedByAge()
    {
        // childDirected follows age alone: 1 for the underage user in the EEA and 0 for the adult
        // outside it. Outside the EEA gdprConsent is 1 despite the empty additional list.
        Start(true, true, AllConsent);
        assertEquals(Integer.valueOf(1), PAGConfig.childDirected);

        Start(false, false, "");
        assertEquals(Integer.valueOf(1), PangleMediationAdapter.gdprConsent);
        assertEquals(Integer.valueOf(0), PAGConfig.childDirected);
    }

    @Test
    public void UnityAdsGetsPrivacyMetaDataFromAgeRegionAndConsent()
    {
        // For an adult, Unity Ads commits metadata twice: first the age-limit flag, then that flag
        // again with gdpr.consent, which is false with this shorter list.
        Start(true, false, "2~2898");
        assertEquals(List.of(Map.of("privacy.useroveragelimit", true), Map.of("privacy.useroveragelimit", true, "gdpr.consent", false)), MetaData.commits);

        // Cleared between calls so commit indexes count from this Start. An underage EEA user gets
        // a third commit that adds user.nonbehavioral and sets the age-limit flag to false.
        MetaData.commits.clear();
        Start(true, true, AllConsent);
        assertEquals(Map.of("user.nonbehavioral", true, "privacy.useroveragelimit", false, "gdpr.consent", false), MetaData.commits.get(2));

        MetaData.commits.clear();
        // Outside the EEA, gdpr.consent is true on the second commit even with an empty additional
        // list.
        Start(false, false, "");
        assertEquals(true, MetaData.commits.get(1).get("gdpr.consent"));
    }
}
