package unnamed;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Single entry point for the reflective calls and file-time reads the app makes.
 */
public class SmaliHook {

	/**
	 * Invokes method on target (null for a static method) with args (null for none) and
	 * returns its result.
	 */
	public static Object invokeHook(Method method, Object target, Object[] args) throws Exception {
		return method.invoke(target, args);
	}

	/**
	 * The file's last-modified time in milliseconds, 0 when it does not exist.
	 */
	public static long lastModified(File file) {
		return file.lastModified();
	}
}
