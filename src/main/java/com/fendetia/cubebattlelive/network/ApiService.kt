/*
 * Declares the suspend endpoints that Retrofit implements when ApiClient.create() is called. Each
 * request passes through the auth interceptor, which adds the Accept header and the bearer token
 * whenever AuthTokenHolder holds one. Callers are expected to wrap each call in apiCall so that
 * HTTP and transport failures arrive as ApiException. Paths have no leading slash, so Retrofit
 * resolves them against whatever path the base URL carries.
 */
package com.fendetia.cubebattlelive.network

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

/**
 * Typed Retrofit interface for the Cube Battle Live mobile API. Every `/api/mobile/...` route
 * is mapped to a Kotlin call.
 */
interface ApiService {

    // ---- Auth ----
    @POST("api/mobile/auth/signup")
    suspend fun signup(@Body body: SignupRequest): LoginResponse

    /**
     * Returns the same LoginResponse type as signup, so both flows produce one response shape.
     */
    @POST("api/mobile/auth/login")
    suspend fun login(@Body body: LoginRequest): LoginResponse

    /**
     * Sends no body, so the request carries only the interceptor's headers, including the bearer
     * token when one is set.
     */
    @PUT("api/mobile/auth/verify")
    suspend fun resendVerification(): VerificationResponse

    @POST("api/mobile/auth/password")
    suspend fun requestPasswordReset(@Body body: PasswordResetRequest): PasswordRequestResponse

    // ---- Session ----
    @GET("api/mobile/me")
    suspend fun me(): MeResponse

    @POST("api/mobile/profile/wca")
    suspend fun connectWca(@Body body: WcaConnectRequest): WcaResponse

    @HTTP(method = "DELETE", path = "api/mobile/account", hasBody = true)
    suspend fun deleteAccount(@Body body: DeleteAccountRequest): OkResponse

    // ---- Solves ----
    @POST("api/mobile/solves")
    suspend fun syncSolves(@Body body: SolveSyncRequest): SolveSyncResponse

    // ---- Rankings ----
    @GET("api/mobile/leaderboards")
    suspend fun leaderboards(@Query("event") event: String): LeaderboardFeedResponse

    @POST("api/mobile/rankings/submit")
    suspend fun submitRanked(@Body body: RankedSubmitRequest): RankedSubmitResponse

    // ---- Tournaments ----
    @GET("api/mobile/tournaments")
    suspend fun tournaments(): TournamentFeedResponse

    @POST("api/mobile/tournaments/register")
    suspend fun registerTournament(@Body body: RegisterTournamentRequest): OkResponse

    /**
     * Shares its path and body type with registerTournament, so only the HTTP method tells the two
     * apart.
     */
    @HTTP(method = "DELETE", path = "api/mobile/tournaments/register", hasBody = true)
    suspend fun withdrawTournament(@Body body: RegisterTournamentRequest): OkResponse

    @POST("api/mobile/tournaments/check-in")
    suspend fun checkIn(@Body body: CheckInRequest): CheckInResponse

    @POST("api/mobile/tournaments/seeding/start")
    suspend fun startTournamentAttempt(@Body body: TournamentAttemptStartRequest): TournamentAttempt

    @POST("api/mobile/tournaments/seeding/submit")
    suspend fun submitTournamentAttempt(@Body body: TournamentSubmissionRequest): OkResponse

    // ---- Friends ----
    @GET("api/mobile/friends")
    suspend fun friends(): FriendsFeedResponse

    /**
     * One friends path serves four actions, and the HTTP method selects which one runs.
     */
    @POST("api/mobile/friends")
    suspend fun sendFriendRequest(@Body body: FriendUsernameRequest): FriendActionResponse

    @PATCH("api/mobile/friends")
    suspend fun respondToFriendRequest(@Body body: FriendRespondRequest): OkResponse

    @HTTP(method = "DELETE", path = "api/mobile/friends", hasBody = true)
    suspend fun removeFriend(@Body body: FriendRemoveRequest): OkResponse

    // ---- Notifications ----
    @GET("api/mobile/notifications")
    suspend fun notifications(): NotificationsFeedResponse

    @PATCH("api/mobile/notifications")
    suspend fun markNotificationsRead(@Body body: MarkNotificationsRequest): OkResponse

    @GET("api/mobile/preferences")
    suspend fun preferences(): PreferencesResponse

    /**
     * Sends NotificationPreferences as the whole body, while preferences() reads it back inside a
     * PreferencesResponse wrapper.
     */
    @PATCH("api/mobile/preferences")
    suspend fun updatePreferences(@Body body: NotificationPreferences): OkResponse

    @POST("api/mobile/devices")
    suspend fun registerDevice(@Body body: DeviceRegisterRequest): OkResponse

    /**
     * Mirrors registerDevice on the same path, using DELETE with a body.
     */
    @HTTP(method = "DELETE", path = "api/mobile/devices", hasBody = true)
    suspend fun unregisterDevice(@Body body: DeviceUnregisterRequest): OkResponse
}
