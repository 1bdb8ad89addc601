/*
 * Calls a method declared directly on clazz, not an inherited one, chosen by name and parameter
 * types; when accessible is true it can reach private methods too. Any failure is logged and gives
 * null, including an exception thrown by the method itself. A void method also returns null, so
 * null does not show which case happened.
 */
package utils;

import android.util.Log;

import java.lang.reflect.Method;

public class ReflectUtils {

	private static final String TAG = "ReflectUtils";

	public static Object invokeMethod(Class<?> clazz, Object target, String methodName, Class<?>[] parameterTypes,
			Object[] args, boolean accessible) {
		try {
			Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
			if (accessible)
				method.setAccessible(true);
			return method.invoke(target, args);
		} catch (Exception e) {
			Log.w(TAG, "invoke " + clazz.getName() + "." + methodName + " failed", e);
			return null;
		}
	}
}
