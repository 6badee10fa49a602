// Stand-in for the bootstrap of the Titanium module "ti.playservices", which Links2HomeApplication loads and which
// is not part of this repository. Its JavaScript bindings are not here, so bootstrap registers nothing.
package ti.playservices;

import org.appcelerator.kroll.KrollExternalModule;

public class TiModuleBootstrap implements KrollExternalModule {
	@Override
	public void bootstrap() {
	}
}
