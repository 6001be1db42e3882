// Stand-in for the analytics service's update checker (no jar on Maven Central holds it):
// only the call that KKActivity makes; there is no update server to ask, so it finds no update.
package com.umeng.update;

import android.content.Context;

public final class UmengUpdateAgent {

	/**
	 * Empty here, whereas the real agent asks its server for a newer build.
	 */
	public static void update(Context context) {
	}
}
