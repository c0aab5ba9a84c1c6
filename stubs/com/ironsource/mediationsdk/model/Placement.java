// Stand-in for IronSource mediation SDK: com.ironsource.mediationsdk.model.Placement; not the real SDK.
package com.ironsource.mediationsdk.model;

public class Placement {
    private final String placementName;

    public Placement(String placementName) {
        this.placementName = placementName;
    }

    public String getPlacementName() {
        return placementName;
    }
}
