package br.com.sysarix.core

/** Resposta do servidor de ativação para um token de instalação. */
sealed interface ActivationResult {
    /** Times are Unix seconds; [lease] is the signed grant kept for offline checks. */
    data class Authorized(
        val status: String,
        val trialEndsAt: Long?,
        val lease: String?,
        val leaseExpiresAt: Long?,
        val serverTime: Long,
    ) : ActivationResult

    data class Pending(val status: String) : ActivationResult

    data class Denied(val status: String, val trialEndsAt: Long? = null) : ActivationResult

    /** No usable answer: the network failed or the server replied with an error. */
    data object Offline : ActivationResult
}
