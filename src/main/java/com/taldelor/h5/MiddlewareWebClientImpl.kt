/*
 * An AgentWeb web-client middleware that keeps all of the base behavior.
 */
package com.taldelor.h5

import com.just.agentweb.MiddlewareWebClientBase

class MiddlewareWebClientImpl : MiddlewareWebClientBase()
