// Stand-in for the Titanium SDK's org.appcelerator.kroll.annotations.Kroll: the marks that expose a
// native module's members to JavaScript.
package org.appcelerator.kroll.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public @interface Kroll {
	@Retention(RetentionPolicy.RUNTIME)
	@interface module {
		String name() default "";

		String id() default "";
	}

	@Retention(RetentionPolicy.RUNTIME)
	@interface method {
	}

	@Retention(RetentionPolicy.RUNTIME)
	@interface setProperty {
	}

	@Retention(RetentionPolicy.RUNTIME)
	@interface onAppCreate {
	}
}
