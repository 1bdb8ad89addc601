/*
 * Null-tolerant string helpers for emptiness tests, number parsing with a fallback, size
 * formatting, random tokens and truncation.
 */
package util;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Random;

public class StringUtils {
	private static final Random RANDOM = new SecureRandom();

	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}

	public static boolean isEmpty(String str, boolean trim) {
		return str == null || (trim ? str.trim() : str).isEmpty();
	}

	/**
	 * A null input throws NullPointerException at trim, and the RuntimeException catch turns that
	 * into the default, just as it does for bad or out-of-range text. For example, " 42 " gives 42
	 * and "4x" gives defaultValue.
	 */
	public static int parseInt(String str, int defaultValue) {
		try {
			return Integer.parseInt(str.trim());
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	public static long parseLong(String str, long defaultValue) {
		try {
			return Long.parseLong(str.trim());
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	public static String formatSize(double bytes, int decimals) {
		String[] units = {"B", "KB", "MB", "GB", "TB"};
		int i = 0;
		// Divides by 1024 until the value drops below 1024 or reaches TB. For example, 1536 with 1
		// decimal gives "1.5 KB", and larger amounts stay counted in TB.
		while (bytes >= 1024 && i < units.length - 1) {
			bytes /= 1024;
			i++;
		}
		// Locale.US keeps the decimal separator a dot on every device.
		return String.format(Locale.US, "%." + decimals + "f %s", bytes, units[i]);
	}

	public static String randomString(int length) {
		String chars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++)
			sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
		return sb.toString();
	}

	public static String truncate(String str, int maxLength) {
		// A negative maxLength fails the length check and makes substring throw.
		return str == null || str.length() <= maxLength ? str : str.substring(0, maxLength);
	}
}
