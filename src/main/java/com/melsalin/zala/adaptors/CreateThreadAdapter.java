/*
 * Declares an empty public class in the adaptors package, with no members.
 */
package com.melsalin.zala.adaptors;

public class CreateThreadAdapter {

}
