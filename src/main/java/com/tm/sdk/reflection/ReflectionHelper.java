package com.tm.sdk.reflection;

import java.lang.reflect.Method;

public class ReflectionHelper {
	/**
	 * Calls a method of any visibility, looking it up the class hierarchy. When the method is
	 * missing or cannot be called the answer is Boolean.FALSE: the one caller asks a yes/no
	 * question (Socket.usingSocks, which newer runtimes lack) and unboxes the result.
	 */
	public static Object invokeMethod(Object target, String name, Class[] types, Object[] args) {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Method m = c.getDeclaredMethod(name, types);
				m.setAccessible(true);
				return m.invoke(target, args);
			} catch (NoSuchMethodException e) {
				// look in the superclass
			} catch (Exception e) {
				return Boolean.FALSE;
			}
		}
		return Boolean.FALSE;
	}
}
