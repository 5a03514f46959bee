/*
 * One mutable switch, off by default, that CameraPreview's autofocus thread checks before
 * focusing.
 */
package com.renvolor.camera;

public class CameraFlags {
    public boolean enabled;

    public CameraFlags() {
        this.enabled = false;
    }
}
