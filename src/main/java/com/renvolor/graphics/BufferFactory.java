package com.renvolor.graphics;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Direct buffers in native byte order, as GL texture uploads read them.
 */
public class BufferFactory {

    private BufferFactory() {
    }

    public static ByteBuffer allocate(int size) {
        return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
    }
}
