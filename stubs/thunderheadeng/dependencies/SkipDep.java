/* Stand-in for the framework's dependency tracking (thunderheadeng.dependencies): marks a field
 * whose value is not a reference, so the snapshot's field scan passes it by. */
package thunderheadeng.dependencies;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention (RetentionPolicy.RUNTIME)
@Target (ElementType.FIELD)
public @interface SkipDep
	{
	}
