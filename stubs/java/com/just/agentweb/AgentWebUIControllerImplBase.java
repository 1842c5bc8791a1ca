/* Stand-in for AgentWeb's UI controller (this app gives none). */
package com.just.agentweb;

public class AgentWebUIControllerImplBase {
}
