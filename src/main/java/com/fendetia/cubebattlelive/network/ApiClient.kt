package com.fendetia.cubebattlelive.network

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Builds the Retrofit client for the mobile API. The kotlinx.serialization converter
 * needs a content type on the builder. [authInterceptor] injects the Bearer token from
 * [AuthTokenHolder] when one is set.
 */
object ApiClient {
    /**
     * Retrofit requires the base URL to end in "/"; the service paths have no leading slash, so
     * they resolve under this root.
     */
    const val BASE_URL = "https://arena-api.example/"

    /** System property that points the app at another server, e.g. a local one. */
    const val BASE_URL_PROPERTY = "cbl.api.baseUrl"

    /**
     * ignoreUnknownKeys lets the server add fields without breaking decoding. coerceInputValues
     * makes null or unknown enum values fall back to the property default where one exists.
     */
    val json: Json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    /**
     * The token is read on every request, so setting or clearing AuthTokenHolder.token takes
     * effect without rebuilding the client. header() replaces any existing value.
     */
    private val authInterceptor = Interceptor { chain ->
        val request = chain.request().newBuilder()
            .header("Accept", "application/json")
            .apply { AuthTokenHolder.token?.let { header("Authorization", "Bearer $it") } }
            .build()
        chain.proceed(request)
    }

    fun create(): ApiService {
        val client = OkHttpClient.Builder()
            .addInterceptor(authInterceptor)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
        return Retrofit.Builder()
            .baseUrl(System.getProperty(BASE_URL_PROPERTY, BASE_URL))
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(ApiService::class.java)
    }
}

/**
 * Runs one API request and maps failures onto [ApiException]: 401 gets [ApiException.unauthorized]
 * set, other HTTP errors carry the server's `{error}` message, and transport failures
 * (IOException) become a network-style exception.
 */
suspend fun <T> apiCall(block: suspend () -> T): T = try {
    block()
} catch (error: HttpException) {
    val code = error.code()
    // An absent error body becomes "", which fails decoding and falls back to the generic message
    // below.
    val body = error.response()?.errorBody()?.string().orEmpty()
    val serverMessage = runCatching {
        ApiClient.json.decodeFromString(ErrorResponse.serializer(), body).error
    }.getOrNull()
    throw ApiException(code, serverMessage ?: "Request failed ($code).", unauthorized = code == 401)
} catch (error: ApiException) {
    // An ApiException thrown inside block is passed through as is, not wrapped again.
    throw error
} catch (error: IOException) {
    // Status 0 marks a failure with no HTTP response at all.
    throw ApiException(0, "Couldn't reach Cube Battle Live. Check your connection.")
}
