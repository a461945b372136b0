// Stand-in for Play services' GooglePlayServicesNotAvailableException (no Play services). The stand-ins never throw it.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
