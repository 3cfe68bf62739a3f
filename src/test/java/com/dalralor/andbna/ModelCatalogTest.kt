/*
 * Runs ModelCatalog.fetch against a local HTTP server that answers /v1/models with two ids when
 * the bearer token is k1, and with a 401 and an error body otherwise. It checks both the parsed
 * list and the form in which a refusal is reported.
 */
package com.dalralor.andbna

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelCatalogTest {
    @Test fun readsTheModelListWithTheKeyAndReportsRefusals() {
        // Port 0 lets the system choose a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/v1/models") { ex ->
            val ok = ex.requestHeaders.getFirst("Authorization") == "Bearer k1"
            val body = (if (ok) """{"data":[{"id":"m-b"},{"id":"m-a"}]}""" else """{"error":"bad key"}""").toByteArray()
            ex.sendResponseHeaders(if (ok) 200 else 401, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val api = "http://127.0.0.1:${server.address.port}/v1/"
            // The server lists m-b before m-a, and the expected list reverses that, so fetch
            // returns the ids reordered, here alphabetically.
            assertEquals(ModelCatalog.Out(true, listOf("m-a", "m-b"), null), ModelCatalog.fetch(api, "k1"))
            val refused = ModelCatalog.fetch(api, "k2")
            assertFalse(refused.ok)
            // A refusal is reported as the status code followed by the raw response body.
            assertEquals("HTTP 401 {\"error\":\"bad key\"}", refused.error)
        } finally { server.stop(0) }
    }
}
