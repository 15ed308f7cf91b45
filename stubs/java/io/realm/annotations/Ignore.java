// Stand-in for io.realm.annotations.Ignore of Realm Java: the real library's native core cannot
// load on this JVM, so the in-memory Realm of stubs/java/io/realm serves the app. Fields marked with
// this are not stored.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Ignore {
}
