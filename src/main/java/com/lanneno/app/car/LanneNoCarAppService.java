package com.lanneno.app.car;

import android.content.pm.ApplicationInfo;

import androidx.car.app.CarAppService;
import androidx.car.app.R;
import androidx.car.app.Session;
import androidx.car.app.validation.HostValidator;

/**
 * The Android Auto {@link CarAppService} entry point. Debuggable builds accept any host; other
 * builds accept only the hosts in the allow-list.
 */
public class LanneNoCarAppService extends CarAppService {

    @Override
    public HostValidator createHostValidator() {
        // This bit is set only in debuggable builds.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return HostValidator.ALLOW_ALL_HOSTS_VALIDATOR; // debuggable builds only
        }
        // In other builds, only hosts listed in this resource array pass validation.
        return new HostValidator.Builder(getApplicationContext())
                .addAllowedHosts(R.array.hosts_allowlist_sample)
                .build();
    }

    @Override
    public Session onCreateSession() {
        // A new session is created for each host connection.
        return new LanneNoSession();
    }
}
