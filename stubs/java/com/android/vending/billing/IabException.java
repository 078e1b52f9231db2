/*
 * Stand-in for the in-app billing helper (com.android.vending.billing), which is not served here.
 * See IabHelper: the store knows no purchases, and a purchase flow ends cancelled, unpaid.
 */
package com.android.vending.billing;

public class IabException extends Exception {
}
