/*
 * Stand-in for the zbar sample's scan callback (the served zbar camera 1.0.0 decodes with a
 * native library for phones only): receives the decoded text on the main thread.
 */
package com.yanzhenjie.zbar.camera;

public interface ScanCallback {
    void onScanResult(String result);
}
