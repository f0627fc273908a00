// Stand-in for the container library's annotation, not the real one.
package pridalia.ubsi.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface USBefore {}
