/*
 * Source-only meta-annotation for annotation types, holding a string list that defaults to empty.
 */
package injector.android;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.ANNOTATION_TYPE})
@interface StringDef {
    String[] value() default {};
}
