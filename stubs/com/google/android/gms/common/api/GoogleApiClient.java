// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient, the
// deprecated client the SDK still names as a return type.
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {
}
