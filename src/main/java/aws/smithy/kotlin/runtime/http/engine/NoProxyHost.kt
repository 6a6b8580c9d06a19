/*
 * Decides whether a URL's host, and optionally its port, falls under a no-proxy rule by matching
 * the rule as a host suffix.
 */
package aws.smithy.kotlin.runtime.http.engine

import aws.smithy.kotlin.runtime.net.url.Url

internal data class NoProxyHost(val hostMatch: String, val port: Int? = null) {
    fun matches(url: Url): Boolean {
        if (hostMatch == "*") {
            return true
        }

        if (port != null && url.port != port) {
            return false
        }

        val host = url.host.toString()
        // The rule must end the host and either be the whole host or follow a dot, so
        // "example.com" matches "api.example.com" but not "badexample.com".
        return hostMatch.length <= host.length &&
            host.endsWith(hostMatch) &&
            ((host.length - hostMatch.length - 1).let { it < 0 || host[it] == '.' })
    }
}
