/*
 * Declares the SDK's Koin singletons and view model, and starts Koin with them when the app
 * process starts.
 */
package com.synevik.library

import android.app.Application
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.startKoin
import org.koin.core.qualifier.StringQualifier
import org.koin.dsl.module

/** The SDK's objects, as Koin hands them out. */
val hcSdkModule = module {
    single { SessionStore(androidContext()) }
    // Registered under the "hc_sdk" qualifier, so a lookup must name it; get() fills in the
    // SessionStore single.
    single(StringQualifier("hc_sdk")) { ChatRepository(get()) }
    single { ThemeHolder() }
    viewModel { FilePickerViewModel(get()) }
}

/** Starts the SDK: Koin with [hcSdkModule]. */
class HcSdkApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Koin must be started here, before any screen or service asks it for an object.
        startKoin {
            androidContext(this@HcSdkApplication)
            modules(hcSdkModule)
        }
    }
}
