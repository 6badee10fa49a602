// Stand-in for Google Play services' com.google.android.gms.common.api.Status: the outcome of a call
// (the stand-in's calls succeed).
package com.google.android.gms.common.api;

public final class Status {
}
