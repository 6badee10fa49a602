package com.valvilin.links2home;

import org.appcelerator.kroll.util.KrollAssetHelper;

/**
 * Access to the app's encrypted assets, as Titanium's build generates it. This build holds no
 * encrypted assets and no decoder, so it decodes nothing: every path falls through to the plain
 * assets.
 */
public final class AssetCryptImpl implements KrollAssetHelper.AssetCrypt {
	public String readAsset(String path) {
		return null;
	}
}
