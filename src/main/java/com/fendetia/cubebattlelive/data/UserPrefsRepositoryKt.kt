@file:JvmName("UserPrefsRepositoryKt")

package com.fendetia.cubebattlelive.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate yields one DataStore per file name, which DataStore requires for a given file.
 */
internal val Context.prefsDataStore by preferencesDataStore(name = "cbl_prefs")
