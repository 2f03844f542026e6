// Stand-in for Google Play services Nearby Connections (play-services-nearby), which the package registry here does not serve.
package com.google.android.gms.nearby.connection;

import java.io.InputStream;

public final class Payload {

    public interface Type {
        int BYTES = 1;
        /**
         * STREAM is 2 in this stub, while in the library 2 is FILE and STREAM is 3.
         */
        int STREAM = 2;
    }

    private final int type;
    private final byte[] bytes;
    private final Stream stream;

    private Payload(int type, byte[] bytes, Stream stream) {
        this.type = type;
        this.bytes = bytes;
        this.stream = stream;
    }

    public static Payload fromBytes(byte[] bytes) {
        return new Payload(Type.BYTES, bytes, null);
    }

    public static Payload fromStream(InputStream inputStream) {
        return new Payload(Type.STREAM, null, new Stream(inputStream));
    }

    public int getType() {
        return type;
    }

    public byte[] asBytes() {
        return bytes;
    }

    public Stream asStream() {
        return stream;
    }

    public static final class Stream {

        private final InputStream inputStream;

        Stream(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        public InputStream asInputStream() {
            return inputStream;
        }
    }
}
