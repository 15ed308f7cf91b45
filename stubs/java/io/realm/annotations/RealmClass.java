// Stand-in for io.realm.annotations.RealmClass of Realm Java: the real library's native core cannot
// load on this JVM, so the in-memory Realm of stubs/java/io/realm serves the app. Only the member the
// app uses.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RealmClass {
    /** Internal table name of the class. */
    String name() default "";
}
