/*
 * Stores itself in app at onCreate, so reading app before that throws. It also adds Logger's
 * Android log adapter.
 */
package com.syrafen.coldchainpad.app

import android.app.Application
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger

class MApp : Application() {
    companion object {
        lateinit var app: MApp
            private set
    }

    override fun onCreate() {
        super.onCreate()
        app = this
        Logger.addLogAdapter(AndroidLogAdapter())
    }
}
