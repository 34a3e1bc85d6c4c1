package br.com.sysarix.core

import br.com.sysarix.app
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.ECPublicKey
import android.util.Base64
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivationTest {
    private val server = MockWebServer()
    private val api by lazy { ActivationApi(baseUrl = server.url("").toString().trimEnd('/')) }
    private val store by lazy { SecureStore(app) }
    private val controller by lazy { AccessController(app, store, api) }
    private val now get() = System.currentTimeMillis() / 1000

    @After
    fun stop() = server.shutdown()

    private fun reply(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    private fun registered() = store.saveRegistration(ActivationApi.Registration("dev-1", "tok", "CODE1234", null, null, null, 4))

    @Test
    fun parserReadsStatusesAndLease() {
        assertEquals(ActivationResult.Pending("pending"), ActivationParser.parse("{}"))
        assertEquals(ActivationResult.Pending("review"), ActivationParser.parse("""{"activation":{"status":"review"}}"""))
        assertEquals(ActivationResult.Denied("expired", 50), ActivationParser.parse("""{"activation":{"status":"expired","trialEndsAt":50}}"""))
        assertEquals(ActivationResult.Denied("blocked", null), ActivationParser.parse("""{"activation":{"status":"blocked","trialEndsAt":null}}"""))
        assertEquals(
            ActivationResult.Authorized("trial", 900, "jws", 800, 700),
            ActivationParser.parse("""{"activation":{"status":"trial","authorized":true,"serverTime":700,"trialEndsAt":900},"lease":{"token":"jws","expiresAt":800}}"""),
        )
        assertEquals(
            ActivationResult.Authorized("active", null, null, null, 1),
            ActivationParser.parse("""{"activation":{"status":"active","authorized":true,"serverTime":1},"lease":{"token":" ","expiresAt":null}}"""),
        )
    }

    @Test
    fun apiReportsEachErrorPath() = runBlocking {
        reply(401, "")
        assertEquals(ActivationResult.Denied("unauthorized"), api.checkActivation("t"))
        reply(503, "")
        assertEquals(ActivationResult.Offline, api.checkActivation("t"))
        reply(200, "not json")
        assertEquals(ActivationResult.Offline, api.checkActivation("t"))
        reply(409, """{"message":"Aparelho já registrado."}""")
        assertEquals(ActivationApi.RegisterResult.Failure("Aparelho já registrado."), api.register())
        reply(500, "<html>")
        assertEquals(ActivationApi.RegisterResult.Failure("Erro HTTP 500"), api.register())
        reply(200, "{")
        assertTrue((api.register() as ActivationApi.RegisterResult.Failure).message.startsWith("Falha de conexão"))
        server.shutdown()
        assertEquals(ActivationResult.Offline, api.checkActivation("t"))
        assertTrue((api.register() as ActivationApi.RegisterResult.Failure).message.startsWith("Falha de conexão"))
    }

    @Test
    fun storedRegistrationIsReusedWithoutTheNetwork() = runBlocking {
        registered()
        val result = controller.ensureRegistered() as ActivationApi.RegisterResult.Success
        assertEquals("CODE1234", result.registration.code)
        assertEquals(0, server.requestCount)
    }

    @Test
    fun authorizedCachesTheLeaseAndPendingOrDeniedClearIt() = runBlocking {
        registered()
        reply(200, """{"activation":{"status":"trial","authorized":true,"trialEndsAt":${now + 3600}},"lease":{"token":"a.b.c","expiresAt":${now + 600}}}""")
        assertEquals(AccessController.Kind.AUTHORIZED, controller.check().kind)
        assertEquals("a.b.c", store.lastLease)
        assertEquals("Bearer tok", server.takeRequest().getHeader("authorization"))

        reply(200, """{"activation":{"status":"pending"}}""")
        assertEquals(AccessController.Kind.PENDING, controller.check().kind)
        assertNull(store.lastLease)
        assertEquals(0L, store.lastTrialEndsAt)

        reply(200, """{"activation":{"status":"trial","authorized":true,"trialEndsAt":${now - 1}},"lease":{"token":"a.b.c","expiresAt":${now + 600}}}""")
        val ended = controller.check()
        assertEquals(AccessController.Kind.DENIED to "expired", ended.kind to ended.status)

        reply(200, """{"activation":{"status":"blocked"}}""")
        assertEquals(AccessController.Kind.DENIED, controller.check().kind)
        assertNull(store.lastLease)
    }

    @Test
    fun offlineGraceNeedsAVerifiedUnexpiredLease() = runBlocking {
        assertEquals(AccessController.Kind.NO_CREDENTIALS, controller.check().kind)
        registered()
        server.shutdown()
        assertEquals(AccessController.Kind.OFFLINE, controller.check().kind)
        // A cached lease that doesn't verify against the built-in key grants nothing.
        store.lastLease = signed(now + 600)
        store.lastLeaseExpiresAt = now + 600
        assertEquals(AccessController.Kind.OFFLINE, controller.check().kind)
        // A trial end already reached on the device clock denies before the lease is read.
        store.lastTrialEndsAt = now - 5
        val expired = controller.check()
        assertEquals(AccessController.Kind.DENIED to "expired", expired.kind to expired.status)
        assertEquals(0L, controller.secondsUntilTrialEnd())
    }

    @Test
    fun leaseVerifierRefusesMalformedForgedAndForeignTokens() {
        val later = now + 600
        listOf("", "abc", "a.b", "a.b.c.d", "!!.??.##").forEach { assertNull(it, LeaseVerifier.verify(it, now)) }
        val foreign = signed(later)
        assertNull(LeaseVerifier.verify(foreign, now))
        val (header, claims, signature) = foreign.split('.')
        val flipped = Base64.decode(signature, Base64.URL_SAFE or Base64.NO_PADDING).also { it[5] = (it[5] + 1).toByte() }
        assertNull(LeaseVerifier.verify("$header.$claims.${b64(flipped)}", now))
        assertNull(LeaseVerifier.verify("$header.$claims.", now))
    }

    /** A well-formed ES256 lease signed by a key that is not the app's. */
    private fun signed(expiresAt: Long): String {
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        assertTrue(keys.public is ECPublicKey)
        val body = b64("""{"alg":"ES256","typ":"JWT"}""".toByteArray()) + "." +
            b64("""{"sub":"dev-1","exp":$expiresAt,"status":"active"}""".toByteArray())
        val der = Signature.getInstance("SHA256withECDSA").run { initSign(keys.private); update(body.toByteArray()); sign() }
        return "$body.${b64(raw(der))}"
    }

    /** DER (r, s) to the 64-byte form JWS uses. */
    private fun raw(der: ByteArray): ByteArray {
        val rLength = der[3].toInt()
        val r = der.copyOfRange(4, 4 + rLength)
        val s = der.copyOfRange(6 + rLength, der.size)
        fun fixed(part: ByteArray) = ByteArray(32).also { part.takeLast(32).toByteArray().copyInto(it, 32 - minOf(32, part.size)) }
        return fixed(r) + fixed(s)
    }

    private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
