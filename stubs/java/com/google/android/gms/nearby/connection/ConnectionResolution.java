// Stand-in for Google Play services Nearby Connections (play-services-nearby), which the package registry here does not serve.
package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.api.Status;

public final class ConnectionResolution {

    private final Status status;

    ConnectionResolution(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
