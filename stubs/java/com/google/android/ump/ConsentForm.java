// Stand-in for Google's User Messaging Platform (consent SDK, not served here): the consent form's listener type.
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
