/*
 * Receives the consent manager's events: consent info updated, a form loaded, and a form closed.
 */
package com.sytera.plugininterface.avconsentmanagement;

/**
 * Receives the consent manager's events.
 */
public interface AVConsentCallback
{
    void OnConsentInfoUpdated(boolean privacyOptionsRequired);
    void OnConsentFormLoaded(int consentStatus);
    void OnConsentFormClosed();
}
