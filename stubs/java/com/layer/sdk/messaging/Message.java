// Stand-in for the Layer chat SDK's message.
package com.layer.sdk.messaging;

import java.util.List;

public interface Message {
    List<MessagePart> getMessageParts();
}
