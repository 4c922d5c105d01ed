// Stand-in for Capacitor's @CapacitorPlugin (Capacitor's Android runtime is not served in a form that builds here).
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names a plugin as the web app calls it: Plugins.<name>.<method>(data). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    String name();
}
