// Stand-in for AndroidX Hilt's @ViewModelInject (androidx.hilt:hilt-lifecycle-viewmodel): marks
// a view model's injected constructor; no code generation runs here.
package androidx.hilt.lifecycle;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.CONSTRUCTOR)
@Retention(RetentionPolicy.CLASS)
public @interface ViewModelInject {
}
