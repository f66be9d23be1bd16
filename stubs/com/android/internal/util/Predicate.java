// Stand-in for Android's own com.android.internal.util.Predicate: Android 11 removed it, and ACRA 4
// still filters its log lines and reports through it.
package com.android.internal.util;

public interface Predicate<T> {
	boolean apply(T t);
}
