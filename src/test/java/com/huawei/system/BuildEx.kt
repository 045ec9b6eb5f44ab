/*
 * Test-supplied copy of the HarmonyOS device's com.huawei.system.BuildEx: only the OS brand that
 * isHarmonyOs reads, settable by a test; null as on a device that isn't HarmonyOS.
 */
package com.huawei.system

object BuildEx {
    @JvmStatic var osBrand: String? = null
}
