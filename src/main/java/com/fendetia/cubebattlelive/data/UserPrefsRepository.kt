/*
 * Keeps the chosen cube event and the inspection toggle in memory as state flows, backed by a
 * DataStore file on disk. Until load runs, the flows hold their defaults: the three-by-three event
 * and inspection off. Each setter updates its flow at once and writes to disk in the background,
 * so the stored value can briefly lag the in-memory one.
 */
package com.fendetia.cubebattlelive.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.fendetia.cubebattlelive.model.CubeEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The delegate shares one DataStore per process for this file name, so every repository instance
 * reads and writes the same file.
 */
internal val Context.prefsDataStore by preferencesDataStore(name = "cbl_prefs")

/**
 * Persists small user preferences (selected event, inspection toggle) using
 * DataStore, and keeps their current values in memory as state flows.
 */
class UserPrefsRepository(context: Context) {
    private val dataStore: DataStore<Preferences> = context.applicationContext.prefsDataStore
    // SupervisorJob keeps a failed write from cancelling the writes launched after it.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _selectedEvent = MutableStateFlow(CubeEvent.THREE_BY_THREE)
    val selectedEvent: StateFlow<CubeEvent> = _selectedEvent.asStateFlow()

    private val _inspectionEnabled = MutableStateFlow(false)
    val inspectionEnabled: StateFlow<Boolean> = _inspectionEnabled.asStateFlow()

    /** Reads the stored values from disk into the state flows. */
    suspend fun load() {
        val prefs = dataStore.data.first()
        // A missing key leaves the default in place.
        prefs[EVENT_KEY]?.let { _selectedEvent.value = CubeEvent.fromApiValue(it) }
        prefs[INSPECTION_KEY]?.let { _inspectionEnabled.value = it }
    }

    fun setSelectedEvent(event: CubeEvent) {
        _selectedEvent.value = event
        // The event is stored as its apiValue string, which load turns back into an event with
        // fromApiValue.
        scope.launch { dataStore.edit { it[EVENT_KEY] = event.apiValue } }
    }

    fun setInspectionEnabled(enabled: Boolean) {
        _inspectionEnabled.value = enabled
        scope.launch { dataStore.edit { it[INSPECTION_KEY] = enabled } }
    }

    private companion object {
        /**
         * Changing either key string orphans values already saved under the old name.
         */
        val EVENT_KEY = stringPreferencesKey("selected_event")
        val INSPECTION_KEY = booleanPreferencesKey("inspection_enabled")
    }
}
