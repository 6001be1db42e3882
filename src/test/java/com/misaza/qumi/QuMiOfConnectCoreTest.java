/*
 * Tests QuMiOfConnectCore.parseUpdateInfo. It returns true for a success reply and sets the static
 * update fields only when new_version is the string "true"; it returns false for an error state or
 * a body that is not JSON.
 */
package com.misaza.qumi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuMiOfConnectCoreTest {

	@Test
	public void parseUpdateInfoAcceptsSuccessAndTakesAnUpdate() {
		QuMiOfConnectCore.updateAvailable = false;
		assertTrue(QuMiOfConnectCore.parseUpdateInfo("{\"state\":\"success\",\"data\":{\"update\":{\"new_version\":\"false\"}}}"));
		assertFalse(QuMiOfConnectCore.updateAvailable);

		assertTrue(QuMiOfConnectCore.parseUpdateInfo("{\"state\":\"success\",\"data\":{\"update\":{\"new_version\":\"true\","
				+ "\"version_code\":\"2\",\"version_name\":\"2.0\",\"download_url\":\"http://h/a.apk\",\"app_name\":\"A\"}}}"));
		assertTrue(QuMiOfConnectCore.updateAvailable);
		assertEquals("A", QuMiOfConnectCore.updateAppName);
		assertEquals("http://h/a.apk", QuMiOfConnectCore.updateDownloadUrl);
		// The flag is static, so it is cleared to keep later tests in this JVM from seeing an
		// update.
		QuMiOfConnectCore.updateAvailable = false;
	}

	@Test
	public void parseUpdateInfoRejectsAnErrorAndBrokenJson() {
		assertFalse(QuMiOfConnectCore.parseUpdateInfo("{\"state\":\"error\",\"data\":{}}"));
		assertFalse(QuMiOfConnectCore.parseUpdateInfo("Not Found"));
	}
}
