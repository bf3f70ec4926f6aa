package com.veldaro.zet.utils;

import com.google.android.gms.tagmanager.ContainerHolder;

/**
 * Keeps the last loaded Tag Manager container holder for the whole app.
 */
public class ContainerHolderSingleton {
    private static ContainerHolder sContainerHolder;

    private ContainerHolderSingleton() {
    }

    public static ContainerHolder getContainerHolder() {
        return sContainerHolder;
    }

    public static void setContainerHolder(ContainerHolder containerHolder) {
        sContainerHolder = containerHolder;
    }
}
