// Stands in for the ads and consent library, which cannot be had here: no consent form is needed
// and no ads are shown.
package ads;

import android.app.Activity;

/**
 * Consent and ads of the program.
 */
public class Ads {
    /**
     * Asks the user's consent when the library needs it; the stand-in never needs it.
     */
    public static void requestConsent(Activity activity) {
    }

    /**
     * Shows or refreshes the ads of the activity; the stand-in shows none.
     */
    public static void update(Activity activity) {
    }
}
