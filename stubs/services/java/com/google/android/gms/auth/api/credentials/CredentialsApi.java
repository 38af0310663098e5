/*
 * Stand-in for Play services' CredentialsApi (Smart Lock for passwords; see auth/api/Auth). Saves
 * go to an in-memory store on the device; a save through a client that is not connected or was
 * built without the credentials API fails, as with Play services.
 */
package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public class CredentialsApi {

    private static final int NOT_CONNECTED = 4;

    private final List<Credential> saved = new ArrayList<>();

    public PendingResult<Status> save(GoogleApiClient client, Credential credential) {
        if (client == null || !client.isConnected() || !client.hasApi(com.google.android.gms.auth.api.Auth.CREDENTIALS_API)) {
            return new PendingResult<>(new Status(NOT_CONNECTED, "client not connected to the credentials API"));
        }
        synchronized (saved) {
            saved.add(credential);
        }
        return new PendingResult<>(new Status(Status.SUCCESS, null));
    }

    /** The credentials saved so far, oldest first. */
    public List<Credential> getSavedCredentials() {
        synchronized (saved) {
            return new ArrayList<>(saved);
        }
    }
}
