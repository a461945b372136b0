// Stand-in for the framework's hidden com.android.internal.util.Predicate, gone from Android 11 (API
// 30) on, which ACRA 4.9.2 (org.acra.util.IOUtils) still uses when ACRA.init reads the process name:
// without it ACRA.init fails with NoClassDefFoundError. The interface as IOUtils calls it.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
