package com.fendetia.cubebattlelive.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate must stay a single top-level property; a second DataStore on the same file name in
 * one process fails.
 */
internal val Context.sessionDataStore: DataStore<Preferences>
    by preferencesDataStore(name = "cbl_session")
