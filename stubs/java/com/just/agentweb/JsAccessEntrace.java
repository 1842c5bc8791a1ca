/* Stand-in for AgentWeb's JsAccessEntrace: calls a page function with JS expressions as arguments. */
package com.just.agentweb;

public interface JsAccessEntrace {
    void quickCallJs(String method, String... params);
}
