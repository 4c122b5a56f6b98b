/*
 * Creates the container in onCreate; reading container before that throws, since it is lateinit.
 */
package com.fendetia.cubebattlelive

import android.app.Application

/** Application that owns the process-wide [AppContainer]. */
class CubeBattleLiveApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
