package com.melsalin.zala.host;

import com.facebook.imagepipeline.core.ImagePipelineExperiments;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in: a device loads Fresco's native library (libimagepipeline) for the pipeline's
 * memory chunks and JPEG transcoding; the host can load none (see ShadowSoLoader). Here Fresco's
 * own switch for a pipeline without native code is on, so it keeps images in Java memory.
 */
@Implements(ImagePipelineExperiments.class)
public class ShadowImagePipelineExperiments {
    @Implementation
    protected boolean isNativeCodeDisabled() {
        // Fixed; Fresco returns the builder's setting.
        return true;
    }
}
