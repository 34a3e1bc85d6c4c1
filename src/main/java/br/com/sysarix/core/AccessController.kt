/*
 * Decides whether this device may use the app by combining the credentials held in SecureStore
 * with activation responses from ActivationApi. ensureRegistered obtains and persists a
 * registration. check asks the server for the current status and caches the returned lease and
 * trial end. When the server is unreachable, it falls back to that cached lease. A mutex makes
 * registration and checks run one at a time, so cache writes never interleave.
 */
package br.com.sysarix.core

import android.content.Context
import android.provider.Settings
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Coordena registro, autorização e validade local do trial.
 */
class AccessController(
    private val context: Context,
    private val store: SecureStore,
    private val api: ActivationApi = ActivationApi(
        androidIdentity = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)?.lowercase()
    ),
) {
    /**
     * Shared by ensureRegistered and check. While one of them is running, the other suspends until
     * it finishes.
     */
    private val mutex = Mutex()

    fun currentCode(): String? = store.deviceCode
    fun hasCredentials(): Boolean = store.hasInstallation

    /**
     * With a stored token, this answers from the stored fields without any network call;
     * trialHours is fixed at 4 and whatsappMessage is null. Otherwise it registers with any
     * existing code. A server Success whose save fails is turned into a Failure, so the caller
     * never sees success without persisted credentials.
     */
    suspend fun ensureRegistered(): ActivationApi.RegisterResult = mutex.withLock {
        store.installationToken?.let {
            return ActivationApi.RegisterResult.Success(
                ActivationApi.Registration(
                    deviceId = store.deviceId.orEmpty(),
                    token = it,
                    code = store.deviceCode.orEmpty(),
                    whatsappNumber = store.whatsappNumber,
                    whatsappUrl = store.whatsappUrl,
                    whatsappMessage = null,
                    trialHours = 4,
                )
            )
        }
        api.register(store.deviceCode).also { result ->
            if (result is ActivationApi.RegisterResult.Success && !store.saveRegistration(result.registration)) {
                return ActivationApi.RegisterResult.Failure("Não foi possível salvar a ativação.")
            }
        }
    }

    /**
     * Times are in epoch seconds. A null trialEndsAt is cached as 0, which later means no trial
     * end. Even when the server authorizes, the local clock can deny: trialEndsAt=1000 and
     * now=1005 gives DENIED "expired".
     */
    suspend fun check(): Snapshot = mutex.withLock {
        val token = store.installationToken
            ?: return Snapshot(Kind.NO_CREDENTIALS, "unregistered", store.deviceCode)
        when (val result = api.checkActivation(token)) {
            is ActivationResult.Authorized -> {
                store.lastLease = result.lease
                store.lastLeaseExpiresAt = result.leaseExpiresAt ?: 0L
                store.lastTrialEndsAt = result.trialEndsAt ?: 0L
                val ends = result.trialEndsAt
                val now = System.currentTimeMillis() / 1000
                if (ends != null && now >= ends) {
                    Snapshot(Kind.DENIED, "expired", store.deviceCode, ends)
                } else {
                    Snapshot(
                        Kind.AUTHORIZED,
                        result.status,
                        store.deviceCode,
                        ends,
                        result.leaseExpiresAt,
                        result.serverTime,
                    )
                }
            }
            is ActivationResult.Pending -> {
                // Pending and denied answers wipe the cached lease, so offlineSnapshot cannot
                // later grant access from an older authorization.
                clearCachedAuthorization()
                Snapshot(Kind.PENDING, result.status, store.deviceCode)
            }
            is ActivationResult.Denied -> {
                clearCachedAuthorization()
                Snapshot(Kind.DENIED, result.status, store.deviceCode, result.trialEndsAt)
            }
            ActivationResult.Offline -> offlineSnapshot()
        }
    }

    private fun clearCachedAuthorization() {
        store.lastLease = null
        store.lastLeaseExpiresAt = 0L
        store.lastTrialEndsAt = 0L
    }

    /**
     * Grants offline access only if all of these hold: the lease is non-blank, its cached expiry
     * is in the future, the trial has not ended, and the lease verifies with a subject equal to
     * the stored deviceId. Any other case yields OFFLINE.
     */
    private fun offlineSnapshot(): Snapshot {
        val now = System.currentTimeMillis() / 1000
        val lease = store.lastLease
        val leaseExp = store.lastLeaseExpiresAt
        // Grace local só vale se o snapshot ainda está dentro do prazo e não
        // ultrapassou nenhum vencimento. O app nunca soma tempo por conta própria.
        val trialEnd = store.lastTrialEndsAt.takeIf { it > 0 }
        if (!lease.isNullOrBlank() && leaseExp > now) {
            if (trialEnd != null && now >= trialEnd) {
                return Snapshot(Kind.DENIED, "expired", store.deviceCode, trialEnd)
            }
            val claims = LeaseVerifier.verify(lease, now)
            if (claims != null && claims.subject == store.deviceId) {
                // Example: leaseExp=1000, claims.expiresAt=900 and no trial end gives
                // effectiveEnd=900, returned as leaseExpiresAt.
                val effectiveEnd = minOf(
                    leaseExp,
                    claims.expiresAt,
                    trialEnd ?: Long.MAX_VALUE
                )
                // Reached when the signed expiry is not after now even though the cached expiry
                // still is.
                if (effectiveEnd <= now) {
                    return Snapshot(
                        Kind.OFFLINE, "offline", store.deviceCode,
                        trialEnd, offline = true
                    )
                }
                return Snapshot(
                    Kind.AUTHORIZED, claims.status, store.deviceCode,
                    trialEnd, effectiveEnd, serverTime = now, offline = true
                )
            }
        }
        return Snapshot(
            Kind.OFFLINE, "offline", store.deviceCode,
            trialEnd, offline = true
        )
    }

    /**
     * All times are epoch seconds. serverTime defaults to the local clock at construction, so the
     * offline and error results carry device time.
     */
    data class Snapshot(
        val kind: Kind,
        val status: String,
        val code: String?,
        val trialEndsAt: Long? = null,
        val leaseExpiresAt: Long? = null,
        val serverTime: Long = System.currentTimeMillis() / 1000,
        val offline: Boolean = false,
    ) {
        val authorized: Boolean get() = kind == Kind.AUTHORIZED
    }

    enum class Kind { AUTHORIZED, PENDING, DENIED, OFFLINE, NO_CREDENTIALS }

    /**
     * Returns null when no trial end is cached (stored as 0). Otherwise it returns the remaining
     * seconds, floored at zero: ends=1000 and now=1200 gives 0.
     */
    fun secondsUntilTrialEnd(): Long? {
        val ends = store.lastTrialEndsAt
        if (ends <= 0) return null
        return (ends - System.currentTimeMillis() / 1000).coerceAtLeast(0)
    }

    /**
     * Delegates entirely to store.clear. The next ensureRegistered call registers again only if
     * the token is gone afterwards.
     */
    fun clearRegistration() {
        store.clear()
    }
}
