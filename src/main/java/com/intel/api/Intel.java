/*
 * Entry point of the cloud services client: the process-wide context service and the
 * authentication that every request is authorized through.
 */
package com.intel.api;

import com.intel.core.auth.Auth;
import com.intel.core.context.Context;

public final class Intel {

    public static Context context = new Context();
    public static Auth auth = new Auth();

    private Intel() {
    }
}
