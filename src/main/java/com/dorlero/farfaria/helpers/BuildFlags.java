package com.dorlero.farfaria.helpers;

import com.dorlero.farfaria.core.SubscriptionManager.SubscriptionType;

/**
 * The values of this build: the one-book flavour, sold through Google Play. The fields are not
 * final so that another flavour's branch can be selected; no value here grants a subscription.
 */
public class BuildFlags {

    public enum Store { GOOGLE, AMAZON, NONE }

    public static boolean isGooglePlay = false;
    public static boolean isBetaBuild = false;
    public static boolean isAmazon = false;
    public static boolean isSandbox = false;
    public static boolean isFreeTrial = true;
    public static boolean isFableFlavor = false;
    public static boolean noPurchases = false;
    public static boolean isSubscriptionFlavor = false;
    public static boolean isDefaultPlay = false;

    public static Store store = Store.GOOGLE;

    public static Store getStore() {
        return store;
    }

    public static String getFlavorName() {
        return "onebook";
    }

    /**
     * The plan a user has when nothing was bought, redeemed or granted.
     */
    public static SubscriptionType getSubscriptionType() {
        return SubscriptionType.NO_SUBSCRIPTION;
    }

    public static String getApiKey() {
        return "";
    }

    /**
     * Minimum seconds the authentication screen stays up; 0 finishes at once.
     */
    public static float getMinimumAuthenticationDelay() {
        return 0f;
    }

    public static boolean allowsPurchases() {
        return !noPurchases;
    }

    public static boolean allowsRestore() {
        return allowsPurchases();
    }

    /**
     * No build is free: every build needs a subscription from the server to sign in.
     */
    public static boolean isFreeBuild() {
        return false;
    }

    public static boolean isGooglePlayBuild() {
        return getStore() == Store.GOOGLE;
    }

    public static boolean showsUpgradeBanner() {
        return !isFreeBuild();
    }

    public static boolean showsSubscriptionPrompt() {
        return allowsPurchases();
    }

    public static boolean showsTrialBanner() {
        return isFreeTrial;
    }
}
