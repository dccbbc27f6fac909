// Stand-in for SnappyDB (published only as an AAR with native code): its checked exception.
package com.snappydb;

public class SnappydbException extends Exception {
    public SnappydbException(String message) {
        super(message);
    }

    public SnappydbException(Throwable cause) {
        super(cause);
    }
}
