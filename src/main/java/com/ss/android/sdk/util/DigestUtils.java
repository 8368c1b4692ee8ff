/*
 * Makes the common digest helpers callable through this package.
 */
package com.ss.android.sdk.util;

public class DigestUtils extends com.ss.android.common.util.DigestUtils {
}
