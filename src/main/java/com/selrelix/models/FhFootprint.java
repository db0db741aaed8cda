/*
 * Serializable record tying a location id to a BigDecimal value that starts at zero, plus an open
 * flag and a distance.
 */
package com.selrelix.models;

import java.io.Serializable;
import java.math.BigDecimal;

public class FhFootprint implements Serializable {
    private static final long serialVersionUID = 1L;

    public String locationId;

    public BigDecimal value = BigDecimal.ZERO;

    public boolean open;

    public double distance;
}
