// Stand-in for the Titanium SDK's org.appcelerator.kroll.util.KrollAssetHelper: reads the app's
// assets as text, asking the app's AssetCrypt first for an encrypted asset.
package org.appcelerator.kroll.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class KrollAssetHelper {
	// Gives the decrypted text of an encrypted asset, or null when it holds no asset by that path.
	public interface AssetCrypt {
		String readAsset(String path);
	}

	private static AssetCrypt assetCrypt;
	private static AssetManager assetManager;

	public static void setAssetCrypt(AssetCrypt crypt) {
		assetCrypt = crypt;
	}

	static void init(Context context) {
		assetManager = context.getAssets();
	}

	public static String readAsset(String path) {
		if (assetCrypt != null) {
			String source = assetCrypt.readAsset(path);
			if (source != null) {
				return source;
			}
		}
		try (InputStream in = assetManager.open(path)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}
}
