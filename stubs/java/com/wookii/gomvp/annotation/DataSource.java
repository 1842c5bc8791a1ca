/* Stand-in for GoMVP (not served here): marks a presenter field and names its repository. */
package com.wookii.gomvp.annotation;

import com.wookii.gomvp.respository.DataSourceInjection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DataSource {
    Class<? extends DataSourceInjection> value();
}
