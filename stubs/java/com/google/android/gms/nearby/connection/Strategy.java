// Stand-in for Google Play services Nearby Connections (play-services-nearby), which the package registry here does not serve.
package com.google.android.gms.nearby.connection;

public final class Strategy {

    public static final Strategy P2P_STAR = new Strategy();
}
