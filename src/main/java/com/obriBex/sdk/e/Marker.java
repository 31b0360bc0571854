/*
 * An interface with no methods, so implementing it adds no behaviour.
 */
package com.obriBex.sdk.e;

public interface Marker {
}
