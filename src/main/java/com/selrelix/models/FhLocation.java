/*
 * Serializable location record: address and contact strings, a categories list, coordinates, a
 * timezone, opening and closing strings for each weekday, BigDecimal value and maxValue, a
 * footprint count, an open flag, a distance and the last check-in. The list and the amounts start
 * non-null, as an empty list and zero, so callers can add or compare without null checks. The
 * second constructor sets only the name.
 */
package com.selrelix.models;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class FhLocation implements Serializable {
    private static final long serialVersionUID = 1L;

    // Basic

    public String id;
    public String name;
    public String state;
    public String zipcode;
    public String address;
    public String city;
    public String phone;
    public List<String> categories = new ArrayList<String>();

    // Coordinates

    public Double latitude;
    public Double longitude;

    // Timezone

    public String timezone;

    // Open/Close times

    public String openMon;
    public String closeMon;
    public String openTue;
    public String closeTue;
    public String openWed;
    public String closeWed;
    public String openThu;
    public String closeThu;
    public String openFri;
    public String closeFri;
    public String openSat;
    public String closeSat;
    public String openSun;
    public String closeSun;

    public BigDecimal value = BigDecimal.ZERO;

    public BigDecimal maxValue = BigDecimal.ZERO;

    public int footprints;

    public boolean open;

    public Double distance;

    public String lastCheckIn;

    public FhLocation() {
    }

    public FhLocation(String name) {
        this.name = name;
    }
}
