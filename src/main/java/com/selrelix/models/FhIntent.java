/*
 * Serializable record with an id, an expiresAt time, a tags string, a related FhLocation and a
 * used flag.
 */
package com.selrelix.models;

import java.io.Serializable;

public class FhIntent implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id;
    public long expiresAt;
    public String tags;
    public FhLocation location;
    public boolean used;
}
