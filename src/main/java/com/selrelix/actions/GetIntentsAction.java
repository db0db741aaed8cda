/*
 * Declares a request to /intents without a @Method annotation, unlike the POST action on the same
 * path. It marks the device id as a header, coordinates as a parameter and a list of FhIntent as
 * the result.
 */
package com.selrelix.actions;

import com.selrelix.ActionBase;
import com.selrelix.annotations.Coordinates;
import com.selrelix.annotations.DeviceId;
import com.selrelix.annotations.Header;
import com.selrelix.annotations.Parameter;
import com.selrelix.annotations.Path;
import com.selrelix.annotations.Result;
import com.selrelix.models.FhIntent;

import java.util.List;

@Path("/intents")
public class GetIntentsAction extends ActionBase {

    @DeviceId
    @Header("X-SelreLix-Device-Id")
    public String deviceId;

    @Coordinates
    @Parameter
    public String coordinates;

    @Result
    public List<FhIntent> intents;
}
