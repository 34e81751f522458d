/*
 * Declares every HTTP call the app makes as a Retrofit suspend function, and a non-2xx response
 * surfaces as a thrown retrofit2.HttpException. The Authorization header is never declared here:
 * AppContainer's interceptor adds it to every request whenever a guardian access token is stored.
 */
package care.ily.app.data.remote

import care.ily.app.data.remote.dto.ActivityBucketDto
import care.ily.app.data.remote.dto.AlertDto
import care.ily.app.data.remote.dto.AlertRuleDto
import care.ily.app.data.remote.dto.CreateDeviceRequest
import care.ily.app.data.remote.dto.CreateDeviceResponse
import care.ily.app.data.remote.dto.DeviceDto
import care.ily.app.data.remote.dto.EnrollRequest
import care.ily.app.data.remote.dto.EnrollResponse
import care.ily.app.data.remote.dto.EventDto
import care.ily.app.data.remote.dto.GoogleLoginRequest
import care.ily.app.data.remote.dto.LoginRequest
import care.ily.app.data.remote.dto.RefreshRequest
import care.ily.app.data.remote.dto.RegisterRequest
import care.ily.app.data.remote.dto.TokenPair
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/** REST API under [care.ily.app.config.ApiConfig.BASE_API]; paths are relative to it. */
interface IlyApi {
    /**
     * The three sign-in calls answer with a TokenPair. On a first sign-in no token is stored yet,
     * so these requests go out without a bearer header.
     */
    @POST("auth/register") suspend fun register(@Body body: RegisterRequest): TokenPair
    @POST("auth/login") suspend fun login(@Body body: LoginRequest): TokenPair
    @POST("auth/google") suspend fun loginGoogle(@Body body: GoogleLoginRequest): TokenPair
    /**
     * Logout sends the refresh token in the body and expects no response body.
     */
    @POST("auth/logout") suspend fun logout(@Body body: RefreshRequest)

    /**
     * The pairing call made from the dependent's phone, using the code the guardian showed.
     */
    @POST("devices/enroll") suspend fun enroll(@Body body: EnrollRequest): EnrollResponse

    @GET("devices") suspend fun devices(): List<DeviceDto>
    @POST("devices") suspend fun createDevice(@Body body: CreateDeviceRequest): CreateDeviceResponse
    @GET("devices/{id}") suspend fun device(@Path("id") id: String): DeviceDto
    @PATCH("devices/{id}") suspend fun rename(@Path("id") id: String, @Body body: Map<String, String>): DeviceDto
    @DELETE("devices/{id}") suspend fun delete(@Path("id") id: String)

    /**
     * from and to are sent as query strings exactly as given, so their format is up to the caller.
     */
    @GET("devices/{id}/activity")
    suspend fun activity(
        @Path("id") id: String,
        @Query("from") from: String,
        @Query("to") to: String,
    ): List<ActivityBucketDto>

    @GET("devices/{id}/events") suspend fun events(@Path("id") id: String, @Query("limit") limit: Int): List<EventDto>
    @GET("devices/{id}/rules") suspend fun rules(@Path("id") id: String): AlertRuleDto
    /**
     * PUT replaces the whole rule set and returns the version the server stored.
     */
    @PUT("devices/{id}/rules") suspend fun putRules(@Path("id") id: String, @Body rule: AlertRuleDto): AlertRuleDto

    @GET("alerts") suspend fun alerts(): List<AlertDto>
    /**
     * Acknowledging an alert returns no body.
     */
    @POST("alerts/{id}/ack") suspend fun ack(@Path("id") id: String)
}
