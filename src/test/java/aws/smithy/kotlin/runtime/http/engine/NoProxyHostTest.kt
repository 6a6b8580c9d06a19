/*
 * Checks NoProxyHost.matches against parsed URLs: a "*" entry matches any host and port, a host
 * entry matches that host and its dot-separated subdomains, and a port given to the entry must
 * equal the URL's port.
 */
package aws.smithy.kotlin.runtime.http.engine

import aws.smithy.kotlin.runtime.net.url.Url
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NoProxyHostTest {
    @Test
    fun wildcardMatchesEveryHost() {
        assertTrue(NoProxyHost("*").matches(Url.parse("https://anything.example:8443/x")))
    }

    @Test
    fun hostMatchesItselfAndItsSubdomainsOnly() {
        val entry = NoProxyHost("example.com")
        assertTrue(entry.matches(Url.parse("https://example.com/")))
        assertTrue(entry.matches(Url.parse("https://api.example.com/")))
        // badexample.com ends with the same letters but has no dot before them, so it must not
        // count as a subdomain.
        assertFalse(entry.matches(Url.parse("https://badexample.com/")))
        assertFalse(entry.matches(Url.parse("https://example.org/")))
    }

    @Test
    fun portMustMatchWhenGiven() {
        val entry = NoProxyHost("example.com", 8080)
        assertTrue(entry.matches(Url.parse("http://api.example.com:8080/")))
        assertFalse(entry.matches(Url.parse("http://api.example.com:9090/")))
    }
}
