// Host stand-in: an in-memory output.
package org.opensearch.common.io.stream;

import java.io.ByteArrayOutputStream;

public class BytesStreamOutput extends ByteArrayOutputStream {

    public BytesReference bytes() {
        return new BytesReference(toByteArray());
    }
}
