/*
 * Memberless marker annotation, retained only in source, not in class files.
 */
package injector.android;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface Scope {
}
