package care.ily.app.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The app's one Preferences DataStore, read and written by [TokenStore]. */
val Context.ilyDataStore: DataStore<Preferences> by preferencesDataStore(name = "ily")
