// Stand-in for a Layer protocol (Thrift) struct: a piece of synced content.
package com.layer.transport.thrift.sync;

public class Content {
}
