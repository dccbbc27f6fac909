// Stand-in for a Layer protocol (Thrift) struct: a piece of synced content.
package com.calroto.transport.thrift.sync;

public class Content {
}
