// Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult. The stand-in's
// calls finish at once, so the callback gets the result straight away.
package com.google.android.gms.common.api;

public class PendingResult<R> {
	protected final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	public void setResultCallback(ResultCallback<R> callback) {
		callback.onResult(result);
	}
}
