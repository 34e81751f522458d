/*
 * Builds the networking stack once and hands the same instances to every repository and service.
 * TokenStore is the shared state, and the HTTP interceptor reads it on each request. Properties
 * initialize from top to bottom, so client must be declared before api, and api before the
 * repositories that receive it.
 */
package care.ily.app.di

import android.app.Application
import care.ily.app.config.ApiConfig
import care.ily.app.data.AuthRepository
import care.ily.app.data.EnrollRepository
import care.ily.app.data.GuardianRepository
import care.ily.app.data.local.TokenStore
import care.ily.app.data.remote.IlyApi
import care.ily.app.net.IlyWebSocket
import care.ily.app.sensor.SensorProbe
import care.ily.app.update.UpdateManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Application-wide objects, created once by IlyApplication.
 */
class AppContainer(app: Application) {
    val tokenStore = TokenStore(app)
    val sensorProbe = SensorProbe(app)
    /**
     * With ignoreUnknownKeys, extra fields from the server decode without failing. The same Json
     * serves Retrofit, the WebSocket and the update manager.
     */
    val json = Json { ignoreUnknownKeys = true }

    // Requests of a signed-in guardian carry the stored access token.
    private val client = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val access = runBlocking { tokenStore.guardianAccess.first() }
            val request = chain.request()
            // The token is read fresh for every request, blocking OkHttp's calling thread until
            // DataStore emits. Signing in or out therefore applies to the next request without
            // rebuilding the client.
            chain.proceed(
                if (access == null) request
                else request.newBuilder().header("Authorization", "Bearer $access").build(),
            )
        }
        .build()

    private val api: IlyApi = Retrofit.Builder()
        .baseUrl(ApiConfig.BASE_API)
        .client(client)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(IlyApi::class.java)

    /**
     * GuardianRepository gets only the api, because its token travels through the interceptor. The
     * auth and enroll repositories also receive the TokenStore itself.
     */
    val authRepository = AuthRepository(api, tokenStore)
    val guardianRepository = GuardianRepository(api)
    val enrollRepository = EnrollRepository(api, tokenStore)
    /**
     * The WebSocket and the update manager share this client, and with it the interceptor that
     * adds the token header.
     */
    val webSocket = IlyWebSocket(client, tokenStore, json)
    val updateManager = UpdateManager(app, client, json)
}
