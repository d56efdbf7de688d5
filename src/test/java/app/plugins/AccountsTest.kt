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
    class V : InstallationsApi, SettingsCache, SessionEventSink, BackgroundContext, SessionGenerator, AppEnvironment, SettingsStore, SettingsFetcher

    private val failures = ArrayList<String>()
    private val callback = object : k_2 {
        override val d = d9_2()
        override fun m(o: j0_2) {}
        override fun zza_3(s: String) { failures.add(s) }
    }
    private val client = b0_2(listOf())
    private val token = q1_2("refresh", "id", 60L, "Bearer")
    private val seen = ArrayList<List<Any?>>()
    private val scheduler = EventScheduler({ it.run() }, { it.takeIf { it == "cloud" } }, Deferred(), { c, e -> seen.add(listOf(c.backendName, c.priority, e.transportName, e.eventMillis, e.uptimeMillis, String(e.payload!!.bytes))) }, { _, _ -> })

    private fun user(vararg providers: String) = n1_2().apply { d = "Old"; f.a.addAll(providers) }

    private fun schedule(backend: String, transformer: Transformer?) = ServiceHandler(EventContext(backend, 0), "logs", Encoding("json"),
        transformer, EventRuntime(scheduler, { 100 }, { 7 }), 0).schedule(Event("hi", 2)) { seen.add(listOf(it)) }

    @Test
    fun update() {
        val user = user("phone").apply { m = listOf("key") }
        val request = y1_2(0).apply { d = "new@x"; O.a.addAll(listOf("DISPLAY_NAME", "delete_passkey")) }
        val handler = ServiceHandler(client, callback, user, token, request, d9_2())
        handler.m(a2_2().apply { c = "id2"; d = "refresh2"; e = 90 })
        val t = client.token!!
        handler.m(a2_2().apply { b = m1_2().apply { a.add("password") }; c = "id3" })
        handler.zza_3("a")
        assertEquals(listOf("new@x", null, q4_2.e, listOf("password"), user, token, "refresh2", "id2", 90L, "Bearer", listOf("a")),
            listOf(user.b, user.d, user.m, user.f.a, client.user, client.token, t.a, t.b, t.c, t.d, failures))
    }

    @Test
    fun lookupThenUpdate() {
        val first = user("phone", "password")
        with(ServiceHandler(client, callback, token, y1_2(0).apply { c = "New" }, d9_2())) {
            m(l1_2().apply { a.a.addAll(listOf(first, user())) })
            m(l1_2())
            zza_3("b")
        }
        val named = client.user
        with(ServiceHandler(callback, token, "phone", client, callback, 5)) {
            m(l1_2().apply { a.a.add(first) })
            m(l1_2())
            zza_3("E: gone")
        }
        assertEquals(listOf("New", first, listOf("password"), listOf("No users", "b", "No users."), "E", "gone"),
            listOf(first.d, named, first.f.a, failures, client.failure!!.code, client.failure!!.detail))
    }

    @Test
    fun create() {
        val keys = List(5) { object : QualifiedKey {} }
        assertEquals(listOf(0, 1, 2, 3, 4), (ServiceHandler(keys[0], keys[1], keys[2], keys[3], keys[4], 0).create { keys.indexOf(it) } as b0_2).components)
    }

    @Test
    fun factories() {
        val v = List(5) { V() }
        val p = v.map { ValueProvider { it } }
        val app = AppHandle(RuntimeEnvironment.getApplication(), "a", AppHandle.Options(null, null, null), mapOf())
        val r = ServiceHandler(object : AppModule { override val app = app }, p[0], p[1], p[2], p[3], 13).get() as SessionReporter
        val s = ServiceHandler(p[0], p[1], p[2], p[3], p[4], 14).get() as RemoteSettings
        assertEquals(listOf(app) + v + v.take(4), listOf(r.app, s.sessionGenerator, s.installations, s.environment, s.settingsStore,
            s.settingsFetcher, r.installations, r.settingsCache, r.eventSink, r.backgroundContext))
        val parts = with(scheduler) { listOf(executor, backendRegistry, Deferred(), eventStore, guard) }
        val b = parts.map { BoundProvider { it } }
        val e = ServiceHandler(b[0], b[1], Deferred().apply { onSuccess(parts[2]) }, b[3], b[4], 0).get() as EventScheduler
        assertEquals(parts, listOf(e.executor, e.backendRegistry, e.workScheduler, e.eventStore, e.guard))
    }

    @Test
    fun schedule() {
        schedule("cloud") { (it as String).uppercase().toByteArray() }
        assertEquals(listOf(listOf("cloud", 2, "logs", 100L, 7L, "HI"), listOf(null)), seen)
        schedule("other") { ByteArray(0) }
        assertTrue(seen[2][0] is IllegalArgumentException)
        assertEquals("Null transformer", assertThrows(NullPointerException::class.java) { schedule("cloud", null) }.message)
    }
}
