/*
 * Hands module start-up to native code: bootstrap only calls the native nativeBootstrap method.
 */
package ti.filepicker;

import org.appcelerator.kroll.KrollExternalModule;

public class TiModuleBootstrap implements KrollExternalModule {
    @Override
    public void bootstrap () {
        nativeBootstrap();
    }

    private native void nativeBootstrap();
}
