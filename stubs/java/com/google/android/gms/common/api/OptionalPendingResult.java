// Stand-in for Google Play services' com.google.android.gms.common.api.OptionalPendingResult: a result
// that may already be there (it always is in the stand-in).
package com.google.android.gms.common.api;

public class OptionalPendingResult<R> extends PendingResult<R> {
	public OptionalPendingResult(R result) {
		super(result);
	}

	public boolean isDone() {
		return true;
	}

	public R get() {
		return result;
	}
}
