/*
 * Serializable device record holding an id and four user identifier strings; serialVersionUID is
 * fixed at 1.
 */
package com.selrelix.models;

import java.io.Serializable;

public class FhDevice implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id;

    public String userEmail;
    public String userFbId;
    public String userGpId;
    public String userTwId;
}
