// Stand-in for Huawei Mobile Services' push token client, which no registry here serves: like a device
// without HMS Core, it has no token to give. Only the members that MainActivity calls.
package com.huawei.hms.aaid;

import android.content.Context;

import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.common.ApiException;

public class HmsInstanceId {

    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context;
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    public String getToken(String appId, String scope) throws ApiException {
        int availability = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context);
        throw new ApiException(availability, "HMS Core is not available; no " + scope + " token for app " + appId);
    }
}
