/*
 * The validator's verdict on a matched frame: VALID or MALFORMED.
 */
package app.bluetooth;

public enum ResponseValidity {
    VALID,
    MALFORMED
}
