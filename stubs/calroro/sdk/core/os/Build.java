// Stand-in for the vendor SDK's Build flags (served nowhere): whether this is the international
// build, read from the system property ro.product.international (default false).
package calroro.sdk.core.os;

import calroro.sdk.core.core.util.SystemProperties;

public class Build {
    public static final boolean IS_INTERNATIONAL_BUILD =
            Boolean.parseBoolean(SystemProperties.get("ro.product.international", "false"));
}
