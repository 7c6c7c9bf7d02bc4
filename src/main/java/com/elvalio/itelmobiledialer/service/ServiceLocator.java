package com.elvalio.itelmobiledialer.service;

/**
 * Gives the running DialerService, or null when none is running.
 */
public final class ServiceLocator {

    public static DialerService getService() {
        return DialerService.instance;
    }
}
