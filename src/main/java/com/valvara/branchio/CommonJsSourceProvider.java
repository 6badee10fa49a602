/*
 * Supplies the module's bundled JavaScript by reading a .js asset under Resources/<package name>/.
 * The no-argument form asks for the asset named after the package.
 */
package com.valvara.branchio;

import org.appcelerator.kroll.common.KrollSourceCodeProvider;
import org.appcelerator.kroll.util.KrollAssetHelper;

public class CommonJsSourceProvider implements KrollSourceCodeProvider {
    public String getSourceCode() {
        return getSourceCode(BuildConfig.LIBRARY_PACKAGE_NAME);
    }

    public String getSourceCode(String name) {
        String assetName = name;
        // The unsubstituted placeholder maps to the module id, giving
        // "Resources/com.valvara.branchio/com.valvara.branchio.js".
        if (name.equals("${moduleid}/com.valvara.branchio")) {
            assetName = BuildConfig.TI_MODULE_ID;
        }
        // For example, "foo" reads Resources/com.valvara.branchio/foo.js.
        return KrollAssetHelper.readAsset("Resources/"
                + BuildConfig.LIBRARY_PACKAGE_NAME + "/" + assetName + ".js");
    }
}
