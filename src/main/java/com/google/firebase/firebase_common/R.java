package com.google.firebase.firebase_common;

public final class R {
    public static final class styleable {
        public static final int[] a = {2130968783, 2130968784, 2130968785, 2130968786, 2130968787, 2130968788};
        public static final int[] b = {16844082, 16844083, 16844095, 2130968781, 2130968789, 2130968790};
    }

    public static final class style {}

    public static final class string {}

    public static final class layout {}

    public static final class integer {}

    public static final class id {}

    public static final class drawable {}

    public static final class dimen {}

    public static final class color {}

    public static final class bool {}

    public static final class attr {}
}
