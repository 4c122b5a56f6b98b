/*
 * Keeps a login token and a user JSON string in a preferences DataStore, reading one snapshot per
 * call and writing or removing both keys together.
 */
package com.fendetia.cubebattlelive.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

internal val Context.sessionDataStore: DataStore<Preferences>
    by preferencesDataStore(name = "cbl_session")

class TokenStore(context: Context) {
    // The application context keeps an Activity from being held by the process-wide store.
    private val dataStore = context.applicationContext.sessionDataStore

    // first() returns one current value rather than a stream, and null if nothing was saved.
    suspend fun readToken(): String? =
        dataStore.data.map { it[TOKEN_KEY] }.first()

    suspend fun readUserJson(): String? =
        dataStore.data.map { it[USER_KEY] }.first()

    suspend fun save(token: String, userJson: String) {
        // One edit block commits both keys as a single transaction, so a reader never sees a new
        // token paired with an old user.
        dataStore.edit {
            it[TOKEN_KEY] = token
            it[USER_KEY] = userJson
        }
    }

    suspend fun clear() {
        dataStore.edit {
            it.remove(TOKEN_KEY)
            it.remove(USER_KEY)
        }
    }

    private companion object {
        val TOKEN_KEY = stringPreferencesKey("mobile_api_token")
        val USER_KEY = stringPreferencesKey("mobile_user")
    }
}
