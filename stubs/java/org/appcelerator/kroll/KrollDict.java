// Stand-in for the Titanium SDK's org.appcelerator.kroll.KrollDict: a JavaScript object's keys and values.
package org.appcelerator.kroll;

import java.util.HashMap;

public class KrollDict extends HashMap<String, Object> {
}
