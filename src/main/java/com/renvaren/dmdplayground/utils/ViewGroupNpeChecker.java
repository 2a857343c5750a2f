/*
 * Returns true only for a NullPointerException whose topmost stack frame is
 * android.view.ViewGroup.resetCancelNextUpFlag; other types, empty or null stacks, and matches
 * deeper in the stack give false.
 */
package com.renvaren.dmdplayground.utils;

/**
 * Recognizes the NullPointerException thrown from
 * {@code android.view.ViewGroup.resetCancelNextUpFlag}.
 */
public abstract class ViewGroupNpeChecker {

    public static boolean isViewGroupNpe(Throwable throwable) {
        if (!(throwable instanceof NullPointerException)) return false;
        StackTraceElement[] stack = throwable.getStackTrace();
        if (stack == null || stack.length == 0) return false;
        StackTraceElement top = stack[0];
        return "android.view.ViewGroup".equals(top.getClassName())
                && "resetCancelNextUpFlag".equals(top.getMethodName());
    }
}
