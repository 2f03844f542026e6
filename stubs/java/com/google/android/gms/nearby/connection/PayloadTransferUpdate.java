// Stand-in for Google Play services Nearby Connections (play-services-nearby), which the package registry here does not serve.
package com.google.android.gms.nearby.connection;

public final class PayloadTransferUpdate {

    public interface Status {
        int SUCCESS = 1;
    }

    private final int status;

    PayloadTransferUpdate(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
