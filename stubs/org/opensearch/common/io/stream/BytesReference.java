// Host stand-in: bytes.
package org.opensearch.common.io.stream;

import java.nio.charset.StandardCharsets;

public record BytesReference(byte[] bytes) {

    public int length() {
        return bytes.length;
    }

    public String utf8ToString() {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
