// Stand-in for IronSource mediation SDK: com.ironsource.mediationsdk.logger.LogListener; not the real SDK.
package com.ironsource.mediationsdk.logger;

public interface LogListener {
    void onLog(IronSourceLogger.IronSourceTag tag, String message, int logLevel);
}
