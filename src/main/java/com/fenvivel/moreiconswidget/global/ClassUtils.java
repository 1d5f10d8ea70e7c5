/*
 * Cuts a class name after its last dot, so a.b.C gives C, and a name with no dot stays whole.
 */
package com.fenvivel.moreiconswidget.global;

public class ClassUtils {

	/**
	 * The class name without its package, for example "AppInfo".
	 */
	public static String getClassName(Class<?> c) {
		String name = c.getName();
		return name.substring(name.lastIndexOf('.') + 1);
	}
}
