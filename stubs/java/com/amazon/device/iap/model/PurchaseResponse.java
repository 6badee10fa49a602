// Stand-in for the Amazon Appstore In-App Purchasing SDK (com.amazon.device.iap): the answer to
// PurchasingService.purchase.
package com.amazon.device.iap.model;

/**
 * RequestStatus has only SUCCESSFUL; the real SDK adds FAILED, INVALID_SKU, ALREADY_PURCHASED,
 * NOT_SUPPORTED.
 */
public final class PurchaseResponse {
    public enum RequestStatus { SUCCESSFUL }

    private final RequestStatus requestStatus;
    private final Receipt receipt;
    private final UserData userData;

    public PurchaseResponse(RequestStatus requestStatus, Receipt receipt, UserData userData) {
        this.requestStatus = requestStatus;
        this.receipt = receipt;
        this.userData = userData;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    public UserData getUserData() {
        return userData;
    }
}
