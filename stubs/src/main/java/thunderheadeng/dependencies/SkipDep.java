// Replacement for the outside framework's thunderheadeng.dependencies.SkipDep, holding only the members the program calls.
package thunderheadeng.dependencies;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a field whose references are not dependencies of the object. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SkipDep {
}
