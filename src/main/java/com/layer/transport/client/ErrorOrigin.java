/*
 * A plain two-constant enum with no fields or behaviour.
 */
package com.layer.transport.client;

/**
 * Where a client failure came from.
 */
public enum ErrorOrigin {
    CLIENT,
    SERVER
}
