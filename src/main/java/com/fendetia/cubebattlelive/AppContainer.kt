/*
 * Builds the network service and the repositories once from a Context; the session repository
 * shares the API with a token store that only it receives, while the solve and preferences
 * repositories take the context directly.
 */
package com.fendetia.cubebattlelive

import android.content.Context
import com.fendetia.cubebattlelive.data.SessionRepository
import com.fendetia.cubebattlelive.data.SolveRepository
import com.fendetia.cubebattlelive.data.TokenStore
import com.fendetia.cubebattlelive.data.UserPrefsRepository
import com.fendetia.cubebattlelive.network.ApiClient
import com.fendetia.cubebattlelive.network.ApiService

class AppContainer(context: Context) {
    val api: ApiService = ApiClient.create()
    private val tokenStore = TokenStore(context)

    val sessionRepository: SessionRepository = SessionRepository(api, tokenStore)
    val solveRepository: SolveRepository = SolveRepository(context, api)
    val userPrefsRepository: UserPrefsRepository = UserPrefsRepository(context)
}
