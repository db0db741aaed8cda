/*
 * Declares a request to /locations that marks the device id as a header, and coordinates and
 * search options as parameters. It has two result fields: the location list and a count.
 */
package com.selrelix.actions;

import com.selrelix.ActionBase;
import com.selrelix.SelreLix;
import com.selrelix.annotations.Coordinates;
import com.selrelix.annotations.DeviceId;
import com.selrelix.annotations.Header;
import com.selrelix.annotations.Parameter;
import com.selrelix.annotations.Path;
import com.selrelix.annotations.Result;
import com.selrelix.models.FhLocation;

import java.util.List;

@Path("/locations")
public class GetLocationsAction extends ActionBase {

    @DeviceId
    @Header("X-SelreLix-Device-Id")
    public String deviceId;

    @Coordinates
    @Parameter
    public String coordinates;

    @Parameter(key = SelreLix.REQUEST_PARAM_RADIUS)
    public float radius = 20 * 1609;

    @Parameter(key = SelreLix.REQUEST_PARAM_SORT)
    public String sort = "distance";

    @Parameter(key = SelreLix.REQUEST_PARAM_LIMIT)
    public int limit = 20;

    @Parameter(key = SelreLix.REQUEST_PARAM_CATEGORIES)
    public String categories;

    @Result
    public List<FhLocation> locations;

    @Result
    public int count;
}
