/*
 * Lets the Titanium Kroll runtime start this module, whose bootstrap work runs in native code.
 */
package com.valvara.oauth2;

import org.appcelerator.kroll.KrollExternalModule;

public class TiModuleBootstrap implements KrollExternalModule
{
    public void bootstrap() {
        nativeBootstrap();
    }

    /**
     * The native bootstrap code
     */
    private native void nativeBootstrap();
}
