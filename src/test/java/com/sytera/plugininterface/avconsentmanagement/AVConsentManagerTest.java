/*
 * Exercises AVConsentManager under Robolectric using the UMP debug geography. Each callback is
 * recorded as a short string, and the state queries and consent lookups are checked against it.
 * Every Create is followed by idling the main looper so queued callbacks run before the
 * assertions. Consent strings are written straight into the default shared preferences, which is
 * where the manager reads them.
 */
package com.sytera.plugininterface.avconsentmanagement;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.preference.PreferenceManager;

import com.google.android.ump.ConsentDebugSettings.DebugGeography;
import com.google.android.ump.ConsentInformation.ConsentStatus;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AVConsentManagerTest
{
    private static final String AppId = "ca-app-pub-3940256099942544~3347511713";

    private final List<String> events = new ArrayList<>();
    private final AVConsentCallback callbacks = new AVConsentCallback()
    {
        public void OnConsentInfoUpdated(boolean privacyOptionsRequired) { events.add("Updated " + privacyOptionsRequired); }
        public void OnConsentFormLoaded(int consentStatus) { events.add("Loaded " + consentStatus); }
        public void OnConsentFormClosed() { events.add("Closed"); }
    };
    private Activity activity;
    private AVConsentManager manager;

    @Before
    public void StartUnity()
    {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        manager = new AVConsentManager(activity, callbacks, true);
    }

    private void Create(int geography)
    {
        manager.SetDebugSettings(geography, "hashed-device-id");
        manager.Create(false, AppId);
        // Create's callbacks are queued on the main looper, so idling it delivers them before the
        // test checks them.
        shadowOf(getMainLooper()).idle();
    }

    private void Store(String key, String value)
    {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(key, value).commit();
    }

    private long UpdateFailures()
    {
        // Counts failed updates by their log message under the manager's log tag.
        return ShadowLog.getLogsForTag("AVConsentManager.Native").stream()
                .filter(log -> log.msg.startsWith("An error occurred updating consent info!")).count();
    }

    @Test
    public void CreateUpdatesTheConsentInfoThenLoadsAForm()
    {
        Create(DebugGeography.DEBUG_GEOGRAPHY_EEA);
        // In the EEA the update reports that privacy options are required, then a form loads with
        // status REQUIRED.
        assertEquals(List.of("Updated true", "Loaded " + ConsentStatus.REQUIRED), events);
    }

    @Test
    public void AFailedUpdateIsAskedAgainEveryTenSecondsOneRetryAtATime() throws InterruptedException
    {
        // A null app id and an empty one each fail the update once, and neither raises a callback.
        manager.Create(false, null);
        shadowOf(getMainLooper()).idle();
        manager.Create(false, "");
        shadowOf(getMainLooper()).idle();
        assertEquals(2, UpdateFailures());

        // Ten and a half seconds later exactly one retry has failed, not one per failed Create, so
        // only one retry is pending at a time.
        Thread.sleep(10500);
        shadowOf(getMainLooper()).idle();
        assertEquals(3, UpdateFailures());
        assertEquals(List.of(), events);
    }

    @Test
    public void DebugGeographyOutsideTheEEARequiresNeitherConsentNorPrivacyOptions()
    {
        // Outside the EEA no form is loaded and the consent status cannot be updated.
        Create(DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA);
        assertEquals(List.of("Updated false"), events);
        assertFalse(manager.CanUpdateConsentStatus());
    }

    @Test
    public void ShowConsentFormShowsALoadedFormThenLoadsTheNextAndClosesAtOnceWithoutOne()
    {
        // With no form loaded, showing a form closes at once.
        manager.ShowConsentForm();
        assertEquals(List.of("Closed"), events);

        Create(DebugGeography.DEBUG_GEOGRAPHY_EEA);
        manager.ShowConsentForm();
        shadowOf(getMainLooper()).idle();
        // Entries 1 and 2 come from Create. After showing, the close is entry 3, and the next form
        // loads as entry 4 with status OBTAINED.
        assertEquals(List.of("Closed", "Loaded " + ConsentStatus.OBTAINED), events.subList(3, 5));
    }

    @Test
    public void StateAnswersFromTheConsentInformationAndIsFalseBeforeCreate()
    {
        // Before Create every state query answers false.
        assertFalse(manager.CanRequestAds() || manager.ShouldShowConsentForm() || manager.CanUpdateConsentStatus());

        Create(DebugGeography.DEBUG_GEOGRAPHY_EEA);
        assertFalse(manager.CanRequestAds());
        assertTrue(manager.ShouldShowConsentForm());
        assertTrue(manager.CanUpdateConsentStatus());

        // Answering the shown form allows ads and stops asking for a form.
        manager.ShowConsentForm();
        shadowOf(getMainLooper()).idle();
        assertTrue(manager.CanRequestAds());
        assertFalse(manager.ShouldShowConsentForm());
    }

    @Test
    public void ResetForgetsTheConsentStateAfterCreateAndDoesNothingBefore()
    {
        // Resetting before Create is allowed and does not stop the later Create and form from
        // working.
        manager.ResetConsentState();
        Create(DebugGeography.DEBUG_GEOGRAPHY_EEA);
        manager.ShowConsentForm();
        shadowOf(getMainLooper()).idle();

        // After consent was obtained, a reset turns both ad requests and consent-status updates
        // back to false.
        manager.ResetConsentState();
        assertFalse(manager.CanRequestAds());
        assertFalse(manager.CanUpdateConsentStatus());
    }

    @Test
    public void ConsentStringsComeFromTheDefaultSharedPreferences()
    {
        // Absent keys read as empty strings.
        assertEquals("", manager.GetConsentString());
        assertEquals("", manager.GetConsentStringForNonIABReg());

        Store("IABTCF_VendorConsents", "0101");
        Store("IABTCF_AddtlConsent", "2~1.35.41");
        assertEquals("0101", manager.GetConsentString());
        assertEquals("2~1.35.41", manager.GetConsentStringForNonIABReg());
    }

    @Test
    public void NetworkConsentReadsTheVendorBitOrTheAdditionalListAndIsGivenWhereNotRequiredAndRefusedBeforeCreate()
    {
        // Before Create both lookups refuse.
        assertFalse(manager.GetConsentForNetwork(1) || manager.GetConsentForNetworkWithoutIABReg(35));
        Create(DebugGeography.DEBUG_GEOGRAPHY_EEA);
        // In the EEA, with nothing stored yet, the additional-list lookup refuses.
        assertFalse(manager.GetConsentForNetworkWithoutIABReg(35));
        Store("IABTCF_VendorConsents", "0101");
        Store("IABTCF_AddtlConsent", "2~1.35.41");

        // Vendor ids index the bit string from 1: id 2 reads the second character, 1, while id 1
        // reads 0. Ids 0 and 5 fall outside the four characters.
        assertTrue(manager.GetConsentForNetwork(2));
        assertFalse(manager.GetConsentForNetwork(1));
        assertFalse(manager.GetConsentForNetwork(0));
        assertFalse(manager.GetConsentForNetwork(5));
        // Additional ids match whole list entries: 35 and 41 are listed, but 350 and 3 are not,
        // though their digits overlap.
        assertTrue(manager.GetConsentForNetworkWithoutIABReg(35));
        assertTrue(manager.GetConsentForNetworkWithoutIABReg(41));
        assertFalse(manager.GetConsentForNetworkWithoutIABReg(350));
        assertFalse(manager.GetConsentForNetworkWithoutIABReg(3));

        // Outside the EEA both lookups grant consent, even for ids that are not stored.
        Create(DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA);
        assertTrue(manager.GetConsentForNetwork(1));
        assertTrue(manager.GetConsentForNetworkWithoutIABReg(350));
    }
}
