// Stand-in for IronSource mediation SDK: com.ironsource.mediationsdk.logger.IronSourceLogger; not the real SDK.
package com.ironsource.mediationsdk.logger;

public class IronSourceLogger {
    public enum IronSourceTag {
        API
    }
}
