// Stand-in for the Titanium SDK's org.appcelerator.kroll.common.KrollSourceCodeProvider: gives a
// CommonJS module's JavaScript source.
package org.appcelerator.kroll.common;

public interface KrollSourceCodeProvider {
	String getSourceCode();

	String getSourceCode(String name);
}
