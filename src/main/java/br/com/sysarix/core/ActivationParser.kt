/*
 * Maps the activation endpoint's JSON to an ActivationResult. A body without an activation object
 * is Pending. An unauthorized status of blocked or expired is Denied and any other unauthorized
 * status is Pending. An authorized one carries lease details.
 */
package br.com.sysarix.core

import org.json.JSONObject

object ActivationParser {
    fun parse(body: String): ActivationResult {
        val root = JSONObject(body)
        val activation = root.optJSONObject("activation") ?: return ActivationResult.Pending("pending")
        val status = activation.optString("status", "pending")
        val authorized = activation.optBoolean("authorized", false)
        // If serverTime is absent it falls back to the device clock in seconds.
        val serverTime = activation.optLong("serverTime", System.currentTimeMillis() / 1000)
        // isNull covers both missing and null keys, so trialEndsAt becomes null instead of 0.
        val trialEndsAt = if (activation.isNull("trialEndsAt")) null else activation.optLong("trialEndsAt")
        if (!authorized) {
            return when (status) {
                "blocked", "expired" -> ActivationResult.Denied(status, trialEndsAt)
                else -> ActivationResult.Pending(status)
            }
        }
        val lease = root.optJSONObject("lease")
        // leaseToken is null when the lease, its token or its text is missing or blank.
        val leaseToken = lease?.takeIf { !it.isNull("token") }?.optString("token")?.takeIf { it.isNotBlank() }
        val expiresAt = lease?.takeUnless { it.isNull("expiresAt") }?.optLong("expiresAt")
        return ActivationResult.Authorized(status, trialEndsAt, leaseToken, expiresAt, serverTime)
    }
}
