// Stand-in for the Amazon Appstore In-App Purchasing SDK (com.amazon.device.iap): what the app
// reports after delivering a purchase.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED
}
