package com.fendetia.cubebattlelive.ui.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fendetia.cubebattlelive.data.SolveRepository
import com.fendetia.cubebattlelive.data.UserPrefsRepository
import com.fendetia.cubebattlelive.model.CubeEvent
import com.fendetia.cubebattlelive.network.ApiService
import com.fendetia.cubebattlelive.network.NotificationPreferences
import com.fendetia.cubebattlelive.network.apiCall
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

// ============================================================================
// MARK: - Settings
// ============================================================================

/** 설정/설정값 ViewModel */
class SettingsViewModel(
    private val api: ApiService,
    private val prefs: UserPrefsRepository,
    private val solveRepository: SolveRepository,
) : ViewModel() {

    /** 로컬 사용자 설정값 */
    val selectedEvent: StateFlow<CubeEvent> = prefs.selectedEvent
    val inspectionEnabled: StateFlow<Boolean> = prefs.inspectionEnabled

    /** 서버의 알림 설정 */
    var notificationPreferences by mutableStateOf(NotificationPreferences())
        private set
    /** 가장 최근 동기화 성공 시각 (없으면 아직 성공한 적 없음) */
    var lastSyncAt by mutableStateOf<Instant?>(null)
        private set
    /** 수동 동기화가 진행 중이면 true */
    var syncBusy by mutableStateOf(false)
        private set
    /** The first load of the server's settings; a toggle made before it answers cancels it. */
    private val preferencesLoad: Job

    init {
        // 진입 시 서버의 알림 설정 가져오기
        preferencesLoad = viewModelScope.launch {
            // On failure the defaults from NotificationPreferences() stay in place with no error
            // shown.
            runCatching { apiCall { api.preferences() } }
                .onSuccess { notificationPreferences = it.preferences }
        }
    }

    fun setInspection(enabled: Boolean) = prefs.setInspectionEnabled(enabled)
    fun setDefaultEvent(event: CubeEvent) = prefs.setSelectedEvent(event)

    /** 설정 변경을 낙관적으로 적용한 뒤 서버에 보냄. */
    fun updatePreference(update: (NotificationPreferences) -> NotificationPreferences) {
        // The new value shows in the UI at once. If the server call fails, the old value comes
        // back, unless another change was made meanwhile.
        preferencesLoad.cancel()
        val previous = notificationPreferences
        val updated = update(previous)
        notificationPreferences = updated
        viewModelScope.launch {
            // Sends the whole current object, not just the changed field. If two updates arrive
            // quickly, the last request to finish wins on the server.
            runCatching { apiCall { api.updatePreferences(notificationPreferences) } }
                .onFailure { if (notificationPreferences == updated) notificationPreferences = previous }
        }
    }

    /** 즉시 동기화하고, 성공하면 시각을 기록. */
    fun syncNow() {
        // Only one sync runs at a time. A second tap while busy is dropped rather than queued.
        if (syncBusy) return
        syncBusy = true
        viewModelScope.launch {
            // runCatching also catches CancellationException. So if viewModelScope is cancelled,
            // the code continues with a failed result instead of stopping.
            val result = runCatching { solveRepository.sync() }
            // 실패하면 성공 시각을 건드리지 않음
            if (result.isSuccess) lastSyncAt = Instant.now()
            // Reset after both success and failure, otherwise a failed sync would leave the button
            // locked.
            syncBusy = false
        }
    }

}
