/*
 * Empty subclass of the support library FileProvider that inherits all of its behaviour unchanged.
 */
package com.melsalin.zala.provider;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
