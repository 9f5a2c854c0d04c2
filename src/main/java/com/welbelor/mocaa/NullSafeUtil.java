package com.welbelor.mocaa;

/**
 * null 값에 대한 죽음을 방지 용도
 *
 */
class NullSafeUtil {
	/**
	 * Returns "" for null and the same string otherwise. This keeps JSON keys present instead of
	 * letting put drop them.
	 */
	static String orEmpty(String s) {
		return (s != null ? s : "");
	}
}
