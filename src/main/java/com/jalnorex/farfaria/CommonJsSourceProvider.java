package com.jalnorex.farfaria;

import org.appcelerator.kroll.common.KrollSourceCodeProvider;
import org.appcelerator.kroll.util.KrollAssetHelper;

public class CommonJsSourceProvider implements KrollSourceCodeProvider
{
	@Override
	public String getSourceCode()
	{
		return getSourceCode("com.jalnorex.farfaria");
	}

	@Override
	public String getSourceCode(String id)
	{
		// The placeholder id maps to the module's main script; any other id loads
		// Resources/com.jalnorex.farfaria/<id>.js.
		return KrollAssetHelper.readAsset("Resources/" + "com.jalnorex.farfaria" + "/" + (id.equals("${moduleid}/com.jalnorex.farfaria") ? "com.jalnorex.farfaria" : id) + ".js");
	}
	
}
