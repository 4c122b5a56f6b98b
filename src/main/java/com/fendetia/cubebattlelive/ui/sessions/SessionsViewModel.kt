package com.fendetia.cubebattlelive.ui.sessions

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fendetia.cubebattlelive.data.SolveRepository
import com.fendetia.cubebattlelive.data.UserPrefsRepository
import com.fendetia.cubebattlelive.model.CubeEvent
import com.fendetia.cubebattlelive.model.SolvePenalty
import com.fendetia.cubebattlelive.model.SolveRecord
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

// ============================================================================
// MARK: - Sessions (본인 풀이 기록)
// ============================================================================

/** 본인 풀이 기록 ViewModel. 이벤트별 조회 + 패널티/삭제를 여기서 직접 처리. */
class SessionsViewModel(
    private val solveRepository: SolveRepository,
    private val prefs: UserPrefsRepository,
) : ViewModel() {

    /** 선택된 이벤트 (설정의 선호 이벤트와 같은 값) */
    val selectedEvent: StateFlow<CubeEvent> = prefs.selectedEvent

    /** 풀이 기록을 선택 이벤트로 필터, 그리고 필터된 목록을 다시 노출 */
    val eventSolves: StateFlow<List<SolveRecord>> = combine(
        solveRepository.solves, prefs.selectedEvent,
    ) { all, event -> all.filter { it.event == event.apiValue } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Writes to the same preference that SettingsViewModel.setDefaultEvent uses, so picking an
     * event here also changes the default event in settings.
     */
    fun selectEvent(event: CubeEvent) = prefs.setSelectedEvent(event)

    /** 선택한 풀이의 패널티를 바꿈 */
    fun updatePenalty(id: String, penalty: SolvePenalty) = solveRepository.updatePenalty(id, penalty)

    /** 풀이 기록 삭제 */
    fun deleteSolve(id: String) = solveRepository.deleteSolve(id)
}
