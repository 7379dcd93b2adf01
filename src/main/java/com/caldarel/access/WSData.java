/*
 * Subclasses print as their own JSON through the shared CacheUtils Gson.
 */
package com.caldarel.access;

import com.caldarel.access.cache.CacheUtils;

public class WSData  {
	@Override
	public String toString() {
		return CacheUtils.GSON().toJson(this);
	}
}
