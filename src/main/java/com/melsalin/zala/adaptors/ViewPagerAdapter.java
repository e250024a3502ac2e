package com.melsalin.zala.adaptors;

/**
 * Holds no members or behavior.
 */
public class ViewPagerAdapter {
}
