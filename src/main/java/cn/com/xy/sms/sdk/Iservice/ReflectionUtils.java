/*
 * Loads SDK classes by name through a static cache and calls their static methods reflectively,
 * turning every reflective failure into an unchecked exception.
 */
package cn.com.xy.sms.sdk.Iservice;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reaches the SDK's modules by class name. Classes are loaded once and kept under the key that
 * first asked for them. Nothing is declared as checked: a missing class or method, or an exception
 * thrown by the method, reaches the caller as an unchecked exception.
 */
public class ReflectionUtils {

    /**
     * Keyed by the caller's key, not by className, so a later call with the same key gets the
     * cached class even if it names another class.
     */
    private static final Map<String, Class<?>> classMap = new HashMap<String, Class<?>>();

    /**
     * With a blank methodName only loads the class and returns null; otherwise calls the static
     * method methodName(parameterTypes) with args and returns its result.
     */
    public static Object invoke(String key, String className, String methodName, Class<?>[] parameterTypes,
            Object[] args) {
        try {
            Class<?> clazz = classMap.get(key);
            if (clazz == null) {
                clazz = Class.forName(className);
                classMap.put(key, clazz);
            }
            // The class is loaded and cached before this check, so a call with a blank method name
            // serves to preload it.
            if (methodName == null || methodName.trim().length() == 0) {
                return null;
            }
            return clazz.getMethod(methodName, parameterTypes).invoke(null, args);
        } catch (InvocationTargetException e) {
            // The method's own RuntimeException is rethrown unchanged; checked exceptions and
            // errors from the method arrive wrapped in a new RuntimeException.
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
