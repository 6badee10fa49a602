/*
 * Holds one email string, set in the constructor and read by getEmail.
 */
package com.dorlero.farfaria.model;

public class EmailParams {
    private String mEmail;

    public EmailParams(String email) {
        this.mEmail = email;
    }

    public String getEmail() {
        return mEmail;
    }
}
