/*
 * A single-method callback whose onDone takes no arguments and returns nothing.
 */
package com.obriBex.sdk.e;

public interface DoneCallback {
    void onDone();
}
