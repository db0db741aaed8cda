/*
 * Declares a POST to /footprints with the same inputs as the intent declaration: the device id as
 * a header, and coordinates, location id and tags as parameters. An FhFootprint is the result.
 */
package com.selrelix.actions;

import com.selrelix.ActionBase;
import com.selrelix.SelreLix;
import com.selrelix.annotations.Coordinates;
import com.selrelix.annotations.DeviceId;
import com.selrelix.annotations.Header;
import com.selrelix.annotations.Method;
import com.selrelix.annotations.Parameter;
import com.selrelix.annotations.Path;
import com.selrelix.annotations.Result;
import com.selrelix.models.FhFootprint;

@Method(Method.Type.POST)
@Path("/footprints")
public class LeaveFootprintAction extends ActionBase {

    @DeviceId
    @Header("X-SelreLix-Device-Id")
    public String deviceId;

    @Coordinates
    @Parameter
    public String coordinates;

    @Parameter(key = SelreLix.REQUEST_PARAM_LOCATION_ID)
    public String locationId;

    @Parameter(key = SelreLix.REQUEST_PARAM_TAGS)
    public String tags;

    @Result
    public FhFootprint footprint;
}
