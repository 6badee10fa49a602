// Stand-in for the Amazon Appstore In-App Purchasing SDK (com.amazon.device.iap): the answer to a
// user data request.
package com.amazon.device.iap.model;

public final class UserDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED }

    private RequestStatus requestStatus;

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }
}
