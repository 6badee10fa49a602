/*
 * Holds the API credentials and endpoint URLs as static fields, which stay null until something
 * assigns them.
 */
package com.dorlero.farfaria;

public class ApiConfig {

    public static String APP_ID;
    public static String APP_SECRET;
    public static String BASE_URL;
    public static String ALT_URL;

}
