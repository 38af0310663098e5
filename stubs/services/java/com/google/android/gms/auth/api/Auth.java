/*
 * Stand-in for Google Play services' Auth entry point (Smart Lock for passwords), a sign-in
 * service that cannot be had here: CREDENTIALS_API names the API for a GoogleApiClient, and
 * CredentialsApi keeps what is saved on the device in memory.
 */
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.credentials.CredentialsApi;
import com.google.android.gms.common.api.Api;

public final class Auth {

    public static final Api CREDENTIALS_API = new Api("Auth.CREDENTIALS_API");

    public static final CredentialsApi CredentialsApi = new CredentialsApi();

    private Auth() {
    }
}
