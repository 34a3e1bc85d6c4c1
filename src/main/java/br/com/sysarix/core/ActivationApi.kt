/*
 * Talks to the device activation service over OkHttp on the IO dispatcher. register posts device
 * details and returns a Registration holding the device id, bearer token and activation code, and
 * checkActivation sends that token to read the current activation state. Failed registrations get
 * their text from readError, and successful activation bodies are handed to ActivationParser.
 * Network and parsing errors inside each call become a Failure message or Offline and are not
 * thrown.
 */
package br.com.sysarix.core

import android.os.Build
import br.com.sysarix.BuildConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * When androidIdentity is non-null it goes into the register body and into a header on activation
 * checks. When it is null, register sends JSON null and the header is left off.
 */
class ActivationApi(
    private val baseUrl: String = DEFAULT_BASE_URL,
    private val http: OkHttpClient = defaultClient(),
    private val androidIdentity: String? = null,
) {
    data class Registration(
        val deviceId: String,
        val token: String,
        val code: String,
        val whatsappNumber: String?,
        val whatsappUrl: String?,
        val whatsappMessage: String?,
        val trialHours: Int,
    )

    sealed interface RegisterResult {
        data class Success(val registration: Registration) : RegisterResult
        data class Failure(val message: String) : RegisterResult
    }

    /**
     * A null existingCode is still sent, as an explicit JSON null key.
     */
    suspend fun register(existingCode: String? = null): RegisterResult = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("appVersion", "1.0.3")
            .put("deviceModel", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
            .put("androidVersion", Build.VERSION.RELEASE ?: "")
            .put("existingCode", existingCode ?: JSONObject.NULL)
            .put("androidIdentity", androidIdentity ?: JSONObject.NULL)
        val request = Request.Builder()
            .url("$baseUrl/api/devices/register")
            .post(body.toString().toRequestBody(JSON))
            .build()
        try {
            http.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                // A non-2xx body is never parsed as a registration; readError turns it into the
                // Failure text.
                if (!response.isSuccessful) return@withContext RegisterResult.Failure(readError(text, response.code))
                val root = JSONObject(text)
                val activation = root.optJSONObject("activation")
                val whatsapp = root.optJSONObject("whatsapp")
                // optString gives "" for a missing key and the text "null" for a JSON null, so
                // both are filtered out here and below.
                val whatsappNumber = whatsapp?.optString("number")?.takeIf { it.isNotBlank() && it != "null" }
                RegisterResult.Success(
                    Registration(
                        deviceId = root.getString("deviceId"),
                        token = root.getString("token"),
                        code = activation?.optString("code")?.takeIf { it.isNotBlank() } ?: "--------",
                        whatsappNumber = whatsappNumber,
                        whatsappUrl = whatsapp?.optString("url")?.takeIf { it.isNotBlank() && it != "null" },
                        whatsappMessage = whatsapp?.optString("message")?.takeIf { it.isNotBlank() && it != "null" },
                        trialHours = activation?.optInt("trialHours", 4) ?: 4,
                    ),
                )
            }
        } catch (exception: Exception) {
            // Every exception, malformed JSON included, is reported with this connection prefix.
            RegisterResult.Failure("Falha de conexão: ${exception.message ?: "sem detalhes"}")
        }
    }

    suspend fun checkActivation(token: String): ActivationResult = withContext(Dispatchers.IO) {
        val requestBuilder = Request.Builder()
            .url("$baseUrl/api/activation")
            .header("authorization", "Bearer $token")
        androidIdentity?.let { requestBuilder.header("x-playdeck-android", it) }
        val request = requestBuilder
            .get()
            .build()
        try {
            http.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                // Only a 401 counts as a rejected token (Denied "unauthorized"). Any other error
                // status, such as 500, maps to Offline.
                when {
                    response.code == 401 -> ActivationResult.Denied(status = "unauthorized")
                    !response.isSuccessful -> ActivationResult.Offline
                    else -> ActivationParser.parse(text)
                }
            }
        } catch (_: Exception) {
            // Exceptions thrown by ActivationParser.parse also end up as Offline.
            ActivationResult.Offline
        }
    }

    /**
     * For example, code 503 with body {"message":""} or a non-JSON body gives "Erro HTTP 503".
     */
    private fun readError(body: String, code: Int): String = try {
        val root = JSONObject(body)
        root.optString("message").ifBlank { "Erro HTTP $code" }
    } catch (_: Exception) {
        "Erro HTTP $code"
    }

    companion object {
        private const val DEFAULT_BASE_URL = BuildConfig.API_BASE_URL
        val JSON = "application/json; charset=utf-8".toMediaType()
        /**
         * Connect waits at most 12 s and each read 20 s, and the whole call is capped at 25 s.
         */
        fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .callTimeout(25, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }
}
