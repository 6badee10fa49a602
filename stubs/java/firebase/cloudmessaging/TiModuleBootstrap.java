// Stand-in for the bootstrap of the Titanium module "firebase.cloudmessaging", which Links2HomeApplication loads and which
// is not part of this repository. Its JavaScript bindings are not here, so bootstrap registers nothing.
package firebase.cloudmessaging;

import org.appcelerator.kroll.KrollExternalModule;

public class TiModuleBootstrap implements KrollExternalModule {
	@Override
	public void bootstrap() {
	}
}
