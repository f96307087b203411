package org.taumc.celeritas.lwjgl;

import org.lwjgl.system.MemoryUtil;

/**
 * The library's door to LWJGL: every native memory write goes through {@link #LWJGL}.
 */
public class LWJGLServiceProvider {
    public static final LWJGLServiceProvider LWJGL = new LWJGLServiceProvider();

    public void memPutInt(long ptr, int value) {
        MemoryUtil.memPutInt(ptr, value);
    }

    public void memPutShort(long ptr, short value) {
        MemoryUtil.memPutShort(ptr, value);
    }
}
