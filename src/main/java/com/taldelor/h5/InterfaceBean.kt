package com.taldelor.h5

/**
 * A page message; des names what the page asks for.
 */
class InterfaceBean {
    var des: String? = null
}
