/*
 * Holds the device registration from ActivationApi, plus the last lease and trial end, in a
 * preferences file encrypted with a Keystore-backed master key. Each property reads straight from
 * preferences on every access. Every write uses commit, so the data is on disk before the call
 * returns.
 */
package br.com.sysarix.core

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/** Armazenamento seguro (Keystore) das credenciais. */
class SecureStore(context: Context) {
    private val prefs: SharedPreferences = createPrefs(context.applicationContext)

    /**
     * If building the master key or the encrypted file throws, the store switches to an ordinary
     * private preferences file. Reads and writes keep working, but the values are then stored
     * unencrypted.
     */
    private fun createPrefs(context: Context): SharedPreferences {
        return try {
            val masterKey = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            EncryptedSharedPreferences.create(
                context,
                "iptv_secure",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (e: Exception) {
            // Keystore indisponível: usa SharedPreferences comuns.
            context.getSharedPreferences("iptv_secure_fallback", Context.MODE_PRIVATE)
        }
    }

    val installationToken: String? get() = prefs.getString(KEY_TOKEN, null)
    val deviceId: String? get() = prefs.getString(KEY_DEVICE_ID, null)
    val deviceCode: String? get() = prefs.getString(KEY_CODE, null)
    val whatsappNumber: String? get() = prefs.getString("whatsapp_number", null)
    val whatsappUrl: String? get() = prefs.getString("whatsapp_url", null)

    /**
     * Writes all five registration values in one edit, so they are replaced together, and returns
     * commit's result, which is true once the write reached storage.
     */
    fun saveRegistration(registration: ActivationApi.Registration) = prefs.edit()
        .putString(KEY_TOKEN, registration.token)
        .putString(KEY_DEVICE_ID, registration.deviceId)
        .putString(KEY_CODE, registration.code)
        .putString("whatsapp_number", registration.whatsappNumber)
        .putString("whatsapp_url", registration.whatsappUrl)
        .commit()

    var lastLease: String?
        get() = prefs.getString(KEY_LEASE, null)
        set(value) {
            prefs.edit().apply { if (value == null) remove(KEY_LEASE) else putString(KEY_LEASE, value) }.commit()
        }
    /**
     * Defaults to 0 when nothing has been saved. It is stored apart from lastLease, so setting
     * lastLease to null leaves this value unchanged.
     */
    var lastLeaseExpiresAt: Long
        get() = prefs.getLong(KEY_LEASE_EXP, 0L)
        set(value) { prefs.edit().putLong(KEY_LEASE_EXP, value).commit() }

    var lastTrialEndsAt: Long
        get() = prefs.getLong(KEY_TRIAL_END, 0L)
        set(value) { prefs.edit().putLong(KEY_TRIAL_END, value).commit() }

    /**
     * False when the token is missing, empty or only whitespace.
     */
    val hasInstallation: Boolean get() = !installationToken.isNullOrBlank()

    /**
     * Wipes the whole file, including the lease and trial values, not only the registration.
     */
    fun clear() {
        prefs.edit().clear().commit()
    }

    private companion object {
        const val KEY_TOKEN = "installation_token"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_CODE = "device_code"
        const val KEY_LEASE = "last_lease"
        const val KEY_LEASE_EXP = "last_lease_exp"
        const val KEY_TRIAL_END = "last_trial_end"
    }
}
