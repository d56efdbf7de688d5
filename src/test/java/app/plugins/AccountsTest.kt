/*
 * Robolectric tests of ServiceHandler's account update and lookup, component creation, factories
 * and event scheduling. A shared callback records failure messages and the scheduler records
 * persisted events; each test drives a handler and compares these records and the touched objects
 * with expected lists.
 */
package app.plugins

import api.*
import binding.BoundProvider
import com.google.android.gms.internal.firebase_auth_api.*
import components.QualifiedKey
import dispatch.BackgroundContext
import fbcore.AppHandle
import fis.InstallationsApi
import injection.ValueProvider
import modules.AppModule
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import results.Deferred
import runtime.*
import scheduling.EventScheduler
import sessions.*
import settings.*

@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    // Implements all eight dependency interfaces, so one instance fits any constructor slot and
    // can be matched by identity in the asserts.
    class Dependency : InstallationsApi, SettingsCache, SessionEventSink, BackgroundContext, SessionGenerator, AppEnvironment, SettingsStore, SettingsFetcher

    private val failures = ArrayList<String>()
    private val callback = object : BackendCallback {
        override val backend = AuthBackend()
        override fun onResponse(response: Response) {}
        override fun onFailure(message: String) { failures.add(message) }
    }
    private val client = SignedInState(listOf())
    private val token = SecureToken("refresh", "id", 60L, "Bearer")
    private val seen = ArrayList<List<Any?>>()
    // Tasks run inline. The registry answers only for cloud and returns null otherwise. The store
    // records backend, priority, transport, both times and the payload text, and the guard ignores
    // everything.
    private val scheduler = EventScheduler({ it.run() }, { it.takeIf { it == "cloud" } }, Deferred(), { c, e -> seen.add(listOf(c.backendName, c.priority, e.transportName, e.eventMillis, e.uptimeMillis, String(e.payload!!.bytes))) }, { _, _ -> })

    private fun user(vararg providers: String) = AccountUser().apply { displayName = "Old"; this.providers.values.addAll(providers) }

    // Schedules event hi with priority 2 under transport logs from a priority-0 context, with
    // clocks fixed at 100 and 7. Completion records its argument, which is null on success.
    private fun schedule(backend: String, transformer: Transformer?) = ServiceHandler(EventContext(backend, 0), "logs", Encoding("json"),
        transformer, EventRuntime(scheduler, { 100 }, { 7 }), 0).schedule(Event("hi", 2)) { seen.add(listOf(it)) }

    @Test
    fun update() {
        val user = user("phone").apply { passkeys = listOf("key") }
        // Asks to change the email and to delete the display name and passkeys; the asserts expect
        // null and Passkeys.EMPTY for them.
        val request = UpdateRequest(0).apply { email = "new@x"; deleteAttributes.values.addAll(listOf("DISPLAY_NAME", "delete_passkey")) }
        val handler = ServiceHandler(client, callback, user, token, request, AuthBackend())
        handler.onResponse(UpdateReply().apply { idToken = "id2"; refreshToken = "refresh2"; expiresIn = 90 })
        // Read between the two replies: the asserts expect it to carry refresh2, id2, 90 and
        // Bearer. client.token at the end equals the token the handler started with.
        val replaced = client.token!!
        handler.onResponse(UpdateReply().apply { providers = ListHolder().apply { values.add("password") }; idToken = "id3" })
        handler.onFailure("a")
        assertEquals(listOf("new@x", null, Passkeys.EMPTY, listOf("password"), user, token, "refresh2", "id2", 90L, "Bearer", listOf("a")),
            listOf(user.email, user.displayName, user.passkeys, user.providers.values, client.user, client.token, replaced.refreshToken, replaced.idToken, replaced.expiresIn, replaced.tokenType, failures))
    }

    @Test
    fun lookupThenUpdate() {
        val first = user("phone", "password")
        // The first lookup renames the first returned user to New and signs it in; an empty reply
        // fails with No users.
        with(ServiceHandler(client, callback, token, UpdateRequest(0).apply { displayName = "New" }, AuthBackend())) {
            onResponse(LookupReply().apply { users.values.addAll(listOf(first, user())) })
            onResponse(LookupReply())
            onFailure("b")
        }
        val named = client.user
        // Unlinks phone from the looked-up user, leaving only password. An empty reply fails with
        // "No users." with a period, and the failure "E: gone" is split into code and detail on
        // client.failure instead of reaching the callback.
        with(ServiceHandler(callback, token, "phone", client, callback, 5)) {
            onResponse(LookupReply().apply { users.values.add(first) })
            onResponse(LookupReply())
            onFailure("E: gone")
        }
        assertEquals(listOf("New", first, listOf("password"), listOf("No users", "b", "No users."), "E", "gone"),
            listOf(first.displayName, named, first.providers.values, failures, client.failure!!.code, client.failure!!.detail))
    }

    @Test
    fun create() {
        val keys = List(5) { object : QualifiedKey {} }
        // The lambda maps each qualified key to its index, so components 0 to 4 show every key
        // resolved once and in order.
        assertEquals(listOf(0, 1, 2, 3, 4), (ServiceHandler(keys[0], keys[1], keys[2], keys[3], keys[4], 0).create { keys.indexOf(it) } as SignedInState).components)
    }

    @Test
    fun factories() {
        val dependencies = List(5) { Dependency() }
        val providers = dependencies.map { ValueProvider { it } }
        val app = AppHandle(RuntimeEnvironment.getApplication(), "a", AppHandle.Options(null, null, null), mapOf())
        // Type 13 builds a SessionReporter from the module's app and four providers; type 14
        // builds RemoteSettings from all five.
        val reporter = ServiceHandler(object : AppModule { override val app = app }, providers[0], providers[1], providers[2], providers[3], 13).get() as SessionReporter
        val settings = ServiceHandler(providers[0], providers[1], providers[2], providers[3], providers[4], 14).get() as RemoteSettings
        assertEquals(listOf(app) + dependencies + dependencies.take(4), listOf(reporter.app, settings.sessionGenerator, settings.installations,
            settings.environment, settings.settingsStore, settings.settingsFetcher, reporter.installations, reporter.settingsCache,
            reporter.eventSink, reporter.backgroundContext))
        val parts = with(scheduler) { listOf(executor, backendRegistry, Deferred(), eventStore, guard) }
        val bound = parts.map { BoundProvider { it } }
        // A Deferred that already holds parts[2] fills the third slot, so workScheduler must be
        // that value. The other four come through BoundProvider lambdas.
        val built = ServiceHandler(bound[0], bound[1], Deferred().apply { onSuccess(parts[2]) }, bound[3], bound[4], 0).get() as EventScheduler
        assertEquals(parts, listOf(built.executor, built.backendRegistry, built.workScheduler, built.eventStore, built.guard))
    }

    @Test
    fun schedule() {
        // The transformer upper-cases the text, so the stored payload reads HI and the record
        // carries priority 2 rather than the context's 0.
        schedule("cloud") { (it as String).uppercase().toByteArray() }
        assertEquals(listOf(listOf("cloud", 2, "logs", 100L, 7L, "HI"), listOf(null)), seen)
        // The registry has no backend named other, so completion receives an
        // IllegalArgumentException, which becomes the third record.
        schedule("other") { ByteArray(0) }
        assertTrue(seen[2][0] is IllegalArgumentException)
        assertEquals("Null transformer", assertThrows(NullPointerException::class.java) { schedule("cloud", null) }.message)
    }
}
