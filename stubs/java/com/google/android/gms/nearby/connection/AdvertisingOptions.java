// Stand-in for Google Play services Nearby Connections (play-services-nearby), which the package registry here does not serve.
package com.google.android.gms.nearby.connection;

public final class AdvertisingOptions {

    final Strategy strategy;

    public AdvertisingOptions(Strategy strategy) {
        this.strategy = strategy;
    }
}
