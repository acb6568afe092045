// Stand-in for Google Play services' connection failure result, written for this project.
// The stand-in client never fails to connect, so this type carries nothing.
package com.google.android.gms.common;

public class ConnectionResult {
}
