// Stand-in for the Layer chat SDK's message part.
package com.layer.sdk.messaging;

public interface MessagePart {
    String getMimeType();

    byte[] getData();
}
