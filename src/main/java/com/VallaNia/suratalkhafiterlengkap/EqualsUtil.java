package com.VallaNia.suratalkhafiterlengkap;

/**
 * Null-safe equality.
 */
public final class EqualsUtil {

	private EqualsUtil() {
	}

	/**
	 * @return true when both are null, the same instance, or equal by {@code a.equals(b)}
	 */
	public static boolean equal(Object a, Object b) {
		return a == b || (a != null && a.equals(b));
	}
}
