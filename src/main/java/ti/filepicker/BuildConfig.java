package ti.filepicker;

public final class BuildConfig {
    public static final String TI_MODULE_NAME = "filepicker";
    public static final String TI_MODULE_ID = "ti.filepicker";
    public static final String TI_MODULE_VERSION = "3.0.0";
    public static final String TI_MODULE_AUTHOR = "sampledev";
    public static final String TI_MODULE_COPYRIGHT = "Copyright (c) 2016 by";
    public static final String TI_MODULE_LICENSE = "Specify your license";
    public static final String TI_MODULE_DESCRIPTION = "Filepicker";

    public static final String LIBRARY_PACKAGE_NAME = "ti.filepicker";

    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
}
