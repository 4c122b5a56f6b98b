/*
 * Keeps the user's solves in a StateFlow and stores them, with deletion tombstones, as JSON in
 * DataStore. Each edit updates memory at once, then a background coroutine persists and tries a
 * sync. Sync sends live solves and tombstones and replaces both lists with the server's reply,
 * under a mutex so two syncs never overlap.
 */
package com.fendetia.cubebattlelive.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.fendetia.cubebattlelive.model.SolvePenalty
import com.fendetia.cubebattlelive.model.SolveRecord
import com.fendetia.cubebattlelive.network.ApiClient
import com.fendetia.cubebattlelive.network.ApiService
import com.fendetia.cubebattlelive.network.AuthTokenHolder
import com.fendetia.cubebattlelive.network.SolveSyncRequest
import com.fendetia.cubebattlelive.network.apiCall
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer

private val Context.solvesDataStore by preferencesDataStore(name = "cbl_solves")

class SolveRepository(
    context: Context,
    private val api: ApiService,
) {
    private val dataStore = context.applicationContext.solvesDataStore
    // SupervisorJob keeps one failed persist or sync from cancelling the scope, so later launches
    // still run.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val syncMutex = Mutex()
    private val listSerializer = ListSerializer(SolveRecord.serializer())
    private val _solves = MutableStateFlow<List<SolveRecord>>(emptyList())
    val solves: StateFlow<List<SolveRecord>> = _solves.asStateFlow()
    // Deleted solves, kept with deletedAt set so the deletion is sent at the next sync.
    private var tombstones: List<SolveRecord> = emptyList()
    private var loaded = false

    suspend fun load() {
        // The flag is set before reading, so a second call made during the first read returns at
        // once, possibly while the lists are still empty.
        if (loaded) return
        loaded = true
        _solves.value = readList(SOLVES_KEY).sortedByDescending { it.createdAt }
        tombstones = readList(TOMBSTONES_KEY)
    }

    fun addSolve(solve: SolveRecord) {
        _solves.value = listOf(solve) + _solves.value
        persistAndSync()
    }

    fun updatePenalty(id: String, penalty: SolvePenalty) {
        _solves.value = _solves.value.map { solve ->
            if (solve.id == id) solve.copy(penalty = penalty, modifiedAt = Instant.now()) else solve
        }
        persistAndSync()
    }

    fun deleteSolve(id: String) {
        val now = Instant.now()
        // An unknown id adds no tombstone; a repeated id replaces its older tombstone rather than
        // adding a second.
        _solves.value.firstOrNull { it.id == id }?.let { solve ->
            tombstones = tombstones.filterNot { it.id == id } + solve.copy(modifiedAt = now, deletedAt = now)
        }
        _solves.value = _solves.value.filterNot { it.id == id }
        persistAndSync()
    }

    /** 오프라인이면 조용히 실패하고 다음 동기화를 기다린다. */
    fun requestSync() {
        // Without a token nothing launches; any sync error is swallowed by runCatching.
        if (AuthTokenHolder.token == null) return
        scope.launch { runCatching { sync() } }
    }

    /** 로컬 풀과 삭제 표시를 서버와 맞바꾸어 병합한다. */
    suspend fun sync() {
        if (AuthTokenHolder.token == null) return
        syncMutex.withLock {
            val outgoing = (_solves.value + tombstones).map { it.toRemote() }
            val response = apiCall { api.syncSolves(SolveSyncRequest(outgoing)) }
            val merged = response.solves.map { SolveRecord.fromRemote(it) }
            // The server response replaces both local lists; a solve added while the request was in
            // flight is kept beside it, so the next sync sends it.
            val sent = outgoing.map { it.clientId }.toSet()
            // For example, if solves A and B were sent and C was added meanwhile, the result is
            // the server's live solves plus C, sorted newest first.
            _solves.value = (merged.filter { it.deletedAt == null } + _solves.value.filter { it.id !in sent })
                .sortedByDescending { it.createdAt }
            // Tombstones become exactly the server's deleted records, so ones sent but not
            // returned are dropped locally.
            tombstones = merged.filter { it.deletedAt != null }
            persist()
        }
    }

    suspend fun clearLocal() {
        _solves.value = emptyList()
        tombstones = emptyList()
        persist()
    }

    private fun persistAndSync() {
        // Persist runs first and outside runCatching, so a disk failure ends the coroutine and
        // skips the sync for that edit.
        scope.launch {
            persist()
            runCatching { sync() }
        }
    }

    private suspend fun persist() {
        dataStore.edit { prefs ->
            prefs[SOLVES_KEY] = ApiClient.json.encodeToString(listSerializer, _solves.value)
            prefs[TOMBSTONES_KEY] = ApiClient.json.encodeToString(listSerializer, tombstones)
        }
    }

    private suspend fun readList(key: Preferences.Key<String>): List<SolveRecord> {
        // A missing key and undecodable JSON both yield an empty list, so corrupt stored data is
        // dropped without an error.
        val raw = dataStore.data.map { it[key] }.first() ?: return emptyList()
        return runCatching {
            ApiClient.json.decodeFromString(listSerializer, raw)
        }.getOrDefault(emptyList())
    }

    private companion object {
        val SOLVES_KEY = stringPreferencesKey("solves_v1")
        val TOMBSTONES_KEY = stringPreferencesKey("solve_tombstones_v1")
    }
}
