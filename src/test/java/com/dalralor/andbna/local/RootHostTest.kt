/*
 * Drives RootHost through DeviceState's root entry: with the entry unset checkRoot is false; with
 * it set the package is whitelisted, reported as whitelisted and then removed; at the end the
 * entry is cleared and checkRoot is run again, so later tests start without root.
 */
package com.dalralor.andbna.local

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.DeviceState

@RunWith(RobolectricTestRunner::class)
class RootHostTest {
    @Test fun rootWhitelistAddCheckRemove() {
        val pkg = RuntimeEnvironment.getApplication().packageName
        DeviceState.set("root", null)
        assertFalse(RootHost.checkRoot())
        DeviceState.set("root", "")
        try {
            assertTrue(RootHost.checkRoot())
            assertTrue(RootHost.whitelist(pkg).ok)
            assertTrue(RootHost.isWhitelisted(pkg))
            assertTrue(RootHost.unwhitelist(pkg).ok)
            assertFalse(RootHost.isWhitelisted(pkg))
        } finally {
            DeviceState.set("root", null); RootHost.checkRoot()
        }
    }
}
