/* Stand-in for GoMVP: marks the method that takes a successful result of its parameter's type. */
package com.wookii.gomvp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface GoBack {
}
