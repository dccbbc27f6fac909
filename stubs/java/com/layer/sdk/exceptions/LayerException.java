// Stand-in for the Layer chat SDK's exception type.
package com.layer.sdk.exceptions;

public class LayerException extends Exception {
}
