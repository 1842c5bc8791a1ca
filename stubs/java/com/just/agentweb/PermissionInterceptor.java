/* Stand-in for AgentWeb's PermissionInterceptor (this app gives none). */
package com.just.agentweb;

public interface PermissionInterceptor {
}
