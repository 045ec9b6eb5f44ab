/*
 * Calls HarmonyNativeLoader.install with the application as soon as the base context is attached,
 * before onCreate runs.
 */
package com.example.mobile

import android.app.Application
import android.content.Context
import android.os.Build
import java.io.File

class Co2imApplication : Application() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        HarmonyNativeLoader.install(this)
    }
}

/*
 * Top-level device checks compiled into the Co2imApplicationKt class. One reads the OS brand
 * through reflection. The other matches build fields, marker file paths and build.prop lines
 * against fixed keywords.
 */

/** 通过 com.huawei.system.BuildEx 的系统品牌判定是否鸿蒙 */
fun isHarmonyOs(): Boolean {
    // Uses reflection because the class exists only on some devices; a missing class or method, or
    // a non-string result, gives false.
    return runCatching {
        val cls = Class.forName("com.huawei.system.BuildEx")
        val fn = cls.getMethod("getOsBrand")
        (fn.invoke(null) as? String)?.equals("harmony", ignoreCase = true) == true
    }.getOrDefault(false)
}

/**
 * 识别雷电模拟器：依次检查 Build 字段关键词、特征文件以及 /system/build.prop 内容。
 */
fun isLdPlayer(): Boolean {
    val fields = arrayOf(
        Build.MANUFACTURER,
        Build.BRAND,
        Build.MODEL,
        Build.DEVICE,
        Build.PRODUCT,
        Build.HARDWARE,
        Build.FINGERPRINT,
        Build.HOST,
        Build.BOARD,
    )
    fun containsLd(s: String?): Boolean {
        // Null becomes empty and the text is lowercased, so matching ignores case.
        val t = (s ?: "").lowercase()
        return "ldplayer" in t || "leidian" in t || "ldmnq" in t || "changzhi" in t
    }
    if (fields.any(::containsLd)) return true

    // 文件侧指纹
    val marker = arrayOf(
        "/system/bin/ldinit",
        "/system/bin/ldmountsf",
        "/system/lib/libldutils.so",
        "/system/lib64/libldutils.so",
    )
    // Any one existing marker path is enough.
    if (marker.any { File(it).exists() }) return true

    return runCatching {
        // useLines closes the file afterwards, and read failures give false; this step does not
        // check "changzhi".
        File("/system/build.prop").useLines { lines ->
            lines.any {
                val t = it.lowercase()
                "ldplayer" in t || "leidian" in t || "ldmnq" in t
            }
        }
    }.getOrDefault(false)
}
