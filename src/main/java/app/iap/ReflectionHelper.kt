/*
 * Wraps Java reflection lookups and calls so that each returns null instead of throwing. A caller
 * typically chains them: find a class by name or through a context's loader, find a method on it,
 * then invoke it. Every method first checks the CrashShieldHandler flag for this class. Each then
 * uses the same nested try: the inner catch silences only the expected "not found" or invocation
 * failure, and the outer catch reports anything else. No state is kept here beyond that flag.
 */
package app.iap

import android.content.Context
import com.facebook.internal.instrument.crashshield.CrashShieldHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

/**
 * Lookups return null when the class or method is absent. Any other throw is handed to CrashShieldHandler
 * and also yields null.
 */
object ReflectionHelper {
    @JvmStatic
    fun findClass(className: String): Class<*>? {
        // Once CrashShieldHandler has flagged this class, every helper here returns null without trying.
        if (CrashShieldHandler.isObjectCrashing(ReflectionHelper::class.java)) return null
        // The inner try catches only ClassNotFoundException, so a missing class returns null
        // without being reported. Any other failure, such as a class that fails to initialise,
        // reaches the outer catch and is reported to CrashShieldHandler.
        return try {
            try {
                Class.forName(className)
            } catch (e: ClassNotFoundException) {
                null
            }
        } catch (t: Throwable) {
            CrashShieldHandler.handleThrowable(t, ReflectionHelper::class.java)
            null
        }
    }

    /**
     * Loads through the given context's class loader rather than the caller's, so it can reach
     * classes visible only to that loader.
     */
    @JvmStatic
    fun findClassWithLoader(context: Context, className: String): Class<*>? {
        if (CrashShieldHandler.isObjectCrashing(ReflectionHelper::class.java)) return null
        return try {
            try {
                context.classLoader.loadClass(className)
            } catch (e: ClassNotFoundException) {
                null
            }
        } catch (t: Throwable) {
            CrashShieldHandler.handleThrowable(t, ReflectionHelper::class.java)
            null
        }
    }

    /**
     * getDeclaredMethod finds methods of any visibility declared on clazz itself, but not
     * inherited ones.
     */
    @JvmStatic
    fun findDeclaredMethod(clazz: Class<*>, methodName: String, vararg paramTypes: Class<*>): Method? {
        if (CrashShieldHandler.isObjectCrashing(ReflectionHelper::class.java)) return null
        return try {
            try {
                clazz.getDeclaredMethod(methodName, *paramTypes)
            } catch (e: NoSuchMethodException) {
                null
            }
        } catch (t: Throwable) {
            CrashShieldHandler.handleThrowable(t, ReflectionHelper::class.java)
            null
        }
    }

    /**
     * getMethod finds only public methods, but includes those inherited from superclasses and
     * interfaces.
     */
    @JvmStatic
    fun findMethod(clazz: Class<*>, methodName: String, vararg paramTypes: Class<*>): Method? {
        if (CrashShieldHandler.isObjectCrashing(ReflectionHelper::class.java)) return null
        return try {
            try {
                clazz.getMethod(methodName, *paramTypes)
            } catch (e: NoSuchMethodException) {
                null
            }
        } catch (t: Throwable) {
            CrashShieldHandler.handleThrowable(t, ReflectionHelper::class.java)
            null
        }
    }

    /**
     * IllegalAccessException, and InvocationTargetException thrown by the invoked method itself,
     * both yield null without being reported. A null result therefore can't be told apart from a
     * method that returned null or void.
     */
    @JvmStatic
    fun invokeMethod(clazz: Class<*>, method: Method, instance: Any?, vararg args: Any?): Any? {
        if (CrashShieldHandler.isObjectCrashing(ReflectionHelper::class.java)) return null
        return try {
            try {
                // A null instance passes through as null for static methods. A non-null instance
                // that is not a clazz makes cast throw, which goes to CrashShieldHandler.
                val instanceObj = if (instance != null) clazz.cast(instance) else instance
                method.invoke(instanceObj, *args)
            } catch (e: IllegalAccessException) {
                null
            } catch (e: InvocationTargetException) {
                null
            }
        } catch (t: Throwable) {
            CrashShieldHandler.handleThrowable(t, ReflectionHelper::class.java)
            null
        }
    }
}
