/*
 * Declares a POST to /devices that marks the application key as a header. The tracking id, a
 * platform defaulting to "android" and optional user identifiers are marked as parameters. The
 * returned FhDevice's id is saved into the preferences.
 */
package com.selrelix.actions;

import com.selrelix.ActionBase;
import com.selrelix.SelreLix;
import com.selrelix.SelreLixPreferences;
import com.selrelix.SelreLixResponse;
import com.selrelix.annotations.ApplicationKey;
import com.selrelix.annotations.Header;
import com.selrelix.annotations.Method;
import com.selrelix.annotations.Parameter;
import com.selrelix.annotations.Path;
import com.selrelix.annotations.Result;
import com.selrelix.annotations.TrackingId;
import com.selrelix.models.FhDevice;

@Method(Method.Type.POST)
@Path("/devices")
public class RegisterDeviceAction extends ActionBase {

    @ApplicationKey
    @Header("X-SelreLix-Application-Key")
    public String applicationKey;

    @TrackingId
    @Parameter
    public String trackingId;

    @Parameter
    public String platform = "android";
    @Parameter(key = SelreLix.REQUEST_PARAM_USER_EMAIL)
    public String userEmail;

    @Parameter(key = SelreLix.REQUEST_PARAM_USER_FB_ID)
    public String userFbId;

    @Parameter(key = SelreLix.REQUEST_PARAM_USER_GP_ID)
    public String userGpId;

    @Parameter(key = SelreLix.REQUEST_PARAM_USER_TW_ID)
    public String userTwId;

    @Result
    public FhDevice device;

    /**
     * Hook given the built response; it reads the device result field rather than the response
     * argument. Only when that field is non-null does it copy the device id into the preferences
     * and save them, so an empty result keeps any id stored earlier.
     */
    @Override
    public void didBuildResponse(SelreLixResponse response) throws Exception {
        if (device != null) {
            SelreLixPreferences preferences = getPreferences();
            preferences.deviceId = device.id;
            preferences.save();
        }
    }
}
