/*
 * Sets up the activity and runs the consent flow before mobile ads start. onCreate stores the ad
 * unit id in default preferences, hands off to the base activity, then asks the User Messaging
 * Platform for updated consent info and shows a consent form when one is required. The ads SDK can
 * be started from two places, at once when consent from an earlier session already allows ads and
 * again after the form closes, and initializeMobileAdsSdk lets only the first of these calls take
 * effect.
 */
package nl.jalsatia.weather;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends MainActivityBase {

    private ConsentInformation consentInformation;
    /**
     * Shared by the direct call in onCreate and the consent-form callback.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Written and committed synchronously before super.onCreate, so the value is already in
        // preferences while the base class's onCreate runs.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(Constants.SETTING_AD_UNIT_ID, "ca-app-pub-0000000000000000/0000000000");
        editor.commit();

        super.onCreate(savedInstanceState);

        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
            .build();

        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                () -> {
                    // Runs once consent info is updated; the form is shown only when required, and
                    // the callback fires on close or failure, initializing ads in either case if
                    // they are allowed.
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                        this,
                        loadAndShowError -> {
                            // Consent gathering failed.
                            if (loadAndShowError != null) {
                                Log.w("Het Weer", String.format("%s: %s",
                                    loadAndShowError.getErrorCode(),
                                    loadAndShowError.getMessage()));
                            }
                            if (consentInformation.canRequestAds()) {
                                initializeMobileAdsSdk();
                            }
                        }
                    );
                },
                requestConsentError -> {
                    // Consent gathering failed.
                    Log.w("Het Weer", String.format("%s: %s",
                        requestConsentError.getErrorCode(),
                        requestConsentError.getMessage()));
                });

        // Uses consent kept from an earlier session so ads can start without waiting for the
        // update above.
        if (consentInformation.canRequestAds()) {
            initializeMobileAdsSdk();
        }
    }

    private void initializeMobileAdsSdk() {
        // getAndSet is atomic, so only the first caller goes on to initialize, even if both paths
        // run close together.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }
        MobileAds.initialize(this, initializationStatus -> {
        });
    }
}
