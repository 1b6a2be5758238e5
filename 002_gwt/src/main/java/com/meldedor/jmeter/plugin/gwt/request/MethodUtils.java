package com.meldedor.jmeter.plugin.gwt.request;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflective lookups and calls of the request transformer (commons-lang3 does the work).
 */
public final class MethodUtils {
	private MethodUtils() {
	}

	/** Invokes the public method of that name and parameter types on the target. */
	public static Object invokeMethod(Object target, String name, Object[] args, Class<?>[] types)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		return org.apache.commons.lang3.reflect.MethodUtils.invokeMethod(target, name, args, types);
	}

	/** @return the accessible method with exactly these parameter types, or null */
	public static Method getAccessibleMethod(Class<?> cls, String name, Class<?>[] types) {
		return org.apache.commons.lang3.reflect.MethodUtils.getAccessibleMethod(cls, name, types);
	}

	/** @return the accessible method whose parameter types accept these types, or null */
	public static Method getMatchingAccessibleMethod(Class<?> cls, String name, Class<?>[] types) {
		return org.apache.commons.lang3.reflect.MethodUtils.getMatchingAccessibleMethod(cls, name, types);
	}
}
