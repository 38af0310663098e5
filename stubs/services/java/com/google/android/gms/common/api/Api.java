/* Stand-in for Play services' Api (see GoogleApiClient in this folder): names one API a client uses. */
package com.google.android.gms.common.api;

public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
