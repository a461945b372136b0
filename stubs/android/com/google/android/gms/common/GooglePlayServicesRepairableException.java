// Stand-in for Play services' GooglePlayServicesRepairableException (Play services need an update). The stand-ins never throw it.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
