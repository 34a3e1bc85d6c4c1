package br.com.sysarix.core

import android.util.Base64
import br.com.sysarix.BuildConfig
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import org.json.JSONObject

/**
 * Confere o lease em cache (JWS compacto, ES256) com a chave pública embutida no app. Só um lease
 * assinado por essa chave e ainda válido libera o acesso offline.
 */
object LeaseVerifier {
    data class Claims(val subject: String, val expiresAt: Long, val status: String)

    private val publicKey: PublicKey by lazy { key(BuildConfig.LEASE_PUBLIC_X, BuildConfig.LEASE_PUBLIC_Y) }

    /** Gives the claims only for a lease with a valid signature whose expiry is after [now]. */
    fun verify(lease: String, now: Long): Claims? = runCatching {
        val parts = lease.split('.')
        if (parts.size != 3) return null
        val header = JSONObject(String(decode(parts[0]), Charsets.UTF_8))
        if (header.optString("alg") != "ES256") return null
        val signature = decode(parts[2])
        if (signature.size != 64) return null
        val verifier = Signature.getInstance("SHA256withECDSA")
        verifier.initVerify(publicKey)
        verifier.update("${parts[0]}.${parts[1]}".toByteArray(Charsets.US_ASCII))
        if (!verifier.verify(der(signature))) return null
        val claims = JSONObject(String(decode(parts[1]), Charsets.UTF_8))
        val expiresAt = claims.getLong("exp")
        if (expiresAt <= now) return null
        Claims(claims.getString("sub"), expiresAt, claims.optString("status", "active"))
    }.getOrNull()

    private fun key(x: String, y: String): PublicKey {
        val parameters = AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
        val point = ECPoint(BigInteger(1, decode(x)), BigInteger(1, decode(y)))
        return KeyFactory.getInstance("EC")
            .generatePublic(ECPublicKeySpec(point, parameters.getParameterSpec(ECParameterSpec::class.java)))
    }

    private fun decode(value: String): ByteArray =
        Base64.decode(value, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    /** JWS carries r and s as two 32-byte halves; the JCA verifier takes them DER-encoded. */
    private fun der(raw: ByteArray): ByteArray {
        fun integer(half: ByteArray): ByteArray {
            val value = BigInteger(1, half).toByteArray()
            return byteArrayOf(0x02, value.size.toByte()) + value
        }
        val body = integer(raw.copyOfRange(0, 32)) + integer(raw.copyOfRange(32, 64))
        return byteArrayOf(0x30, body.size.toByte()) + body
    }
}
