package care.ily.app

import android.app.Application
import care.ily.app.di.AppContainer

/**
 * Casts unconditionally, so it throws ClassCastException when the application is not an
 * IlyApplication.
 */
val Application.container: AppContainer get() = (this as IlyApplication).container
