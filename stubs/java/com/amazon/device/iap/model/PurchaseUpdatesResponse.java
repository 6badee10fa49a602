// Stand-in for the Amazon Appstore In-App Purchasing SDK (com.amazon.device.iap): the answer to
// PurchasingService.getPurchaseUpdates, one page of the user's receipts.
package com.amazon.device.iap.model;

import java.util.List;

/**
 * RequestStatus lacks NOT_SUPPORTED and there is no request ID, unlike the real SDK.
 */
public final class PurchaseUpdatesResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED }

    private final RequestStatus requestStatus;
    private final List<Receipt> receipts;
    private final UserData userData;
    private final boolean hasMore;

    public PurchaseUpdatesResponse(RequestStatus requestStatus, List<Receipt> receipts, UserData userData, boolean hasMore) {
        this.requestStatus = requestStatus;
        this.receipts = receipts;
        this.userData = userData;
        this.hasMore = hasMore;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public List<Receipt> getReceipts() {
        return receipts;
    }

    public UserData getUserData() {
        return userData;
    }

    public boolean hasMore() {
        return hasMore;
    }
}
