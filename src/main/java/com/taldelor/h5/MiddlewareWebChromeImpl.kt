/*
 * An AgentWeb chrome-client middleware that keeps all of the base behavior.
 */
package com.taldelor.h5

import com.just.agentweb.MiddlewareWebChromeBase

class MiddlewareWebChromeImpl : MiddlewareWebChromeBase()
