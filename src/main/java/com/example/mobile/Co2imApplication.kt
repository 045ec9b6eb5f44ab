/*
 * Calls HarmonyNativeLoader.install with the application as soon as the base context is attached,
 * before onCreate runs.
 */
package com.example.mobile

import android.app.Application
import android.content.Context

class Co2imApplication : Application() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        HarmonyNativeLoader.install(this)
    }
}
