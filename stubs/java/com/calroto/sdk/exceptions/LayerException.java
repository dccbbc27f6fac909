// Stand-in for the Layer chat SDK's exception type.
package com.calroto.sdk.exceptions;

public class LayerException extends Exception {
}
