/*
 * Connects the XUA client's shared configuration object to the CfgReloader interface under the
 * name "XUAClient", turning reload's true or false into SUCCESS or FAILED.
 */
package com.lanbelor.xua.configuration.client;

import com.lanbelor.cfg.reload.CfgReloader;
import com.lanbelor.cfg.reload.define.ReloadStatus;

/**
 * Reloads the IHE XUA plugin configuration
 *
 */
public class ClientXUAConfigurationReloader implements CfgReloader {

    /**
     * Fetched when the reloader is created, so creating one also builds the shared configuration
     * object if it does not yet exist.
     */
    private final ClientXUAConfiguration c = ClientXUAConfiguration.getInstance();


    @Override
    public ReloadStatus cfgReload() {
        return c.reload()
                ? ReloadStatus.SUCCESS
                : ReloadStatus.FAILED;
    }

    @Override
    public String getName() {
        return "XUAClient";
    }
}
