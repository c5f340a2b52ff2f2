// Stands in for the store's billing library, which cannot be had here: every purchase comes back
// unpaid. Only a test's own call to setPaidForTest makes it answer paid.
package billing;

/**
 * The purchase of the full version.
 */
public class Billing {
    private static boolean paid = false;

    /**
     * True when the full version has been bought; the stand-in answers false.
     */
    public static boolean isPurchased() {
        return paid;
    }

    /**
     * Starts the purchase flow and answers whether it ended paid; the stand-in answers unpaid.
     */
    public static boolean purchase() {
        return paid;
    }

    /**
     * For tests only: the answer of the stand-in.
     */
    public static void setPaidForTest(boolean isPaid) {
        paid = isPaid;
    }
}
