/*
 * Small working replacement for the image resizer's resize modes: FIT_TO_WIDTH, the one the app
 * uses, keeps the aspect ratio and takes the asked width.
 */
package com.melsalin.zala.libs.ImageResize.operations;

public enum ResizeMode {
    FIT_TO_WIDTH
}
