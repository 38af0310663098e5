/* Stand-in for Play services' Result (see GoogleApiClient in this folder). */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
