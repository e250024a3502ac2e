package com.melsalin.zala.host;

import com.facebook.imagepipeline.core.ImagePipelineExperiments;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in: a device has Fresco's native libraries, and no Android native library loads here
 * (see ShadowSoLoader). Fresco's own switch for a phone without them is on, so its image pipeline
 * keeps fetched bytes in Java buffers (BUFFER_MEMORY) instead of native memory chunks.
 */
@Implements(ImagePipelineExperiments.class)
public class ShadowImagePipelineExperiments {
    @Implementation
    protected boolean isNativeCodeDisabled() {
        return true;
    }
}
