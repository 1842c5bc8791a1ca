/* Stand-in for AgentWeb's IWebLayout (a custom WebView layout; this app gives none). */
package com.just.agentweb;

public interface IWebLayout<T, V> {
}
