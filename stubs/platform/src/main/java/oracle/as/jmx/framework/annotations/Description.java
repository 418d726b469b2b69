/* Stand-in for the host platform's JMX framework (a plain replacement, not the real platform). */
package oracle.as.jmx.framework.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Names the resource bundle text that describes an MBean. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Description {
    String resourceBundleBaseName();

    String resourceKey();
}
