/*
 * Declares one static native method; calling it needs a loaded native library that provides it.
 */
package com.garnevex.xxwulian.ui;

public class SayHello {
    public static native String sayHello();
}
