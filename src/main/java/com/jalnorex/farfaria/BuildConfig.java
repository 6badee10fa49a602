package com.jalnorex.farfaria;

public final class BuildConfig {
    public static final String TI_MODULE_NAME = "FarFaria";
    public static final String TI_MODULE_ID = "com.jalnorex.farfaria";
    public static final String TI_MODULE_VERSION = "2.0.0";
    public static final String TI_MODULE_AUTHOR = "jdoe";
    public static final String TI_MODULE_COPYRIGHT = "Copyright (c) 2021 by Your Company";
    public static final String TI_MODULE_LICENSE = "Specify your license";
    public static final String TI_MODULE_DESCRIPTION = "FarFaria";

    public static final String LIBRARY_PACKAGE_NAME = "com.jalnorex.farfaria";

    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
}
