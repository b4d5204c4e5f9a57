// Stand-in for AndroidX Hilt's @Assisted (androidx.hilt:hilt-common): marks a constructor
// parameter that the view-model factory supplies; no code generation runs here.
package androidx.hilt;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.CLASS)
public @interface Assisted {
}
