/*
 * Creates one AppContainer in onCreate and exposes it through an Application extension that casts
 * to IlyApplication, so it fails under any other Application class.
 */
package care.ily.app

import android.app.Application
import care.ily.app.di.AppContainer

class IlyApplication : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}

val Application.container: AppContainer get() = (this as IlyApplication).container
