/*
 * Stand-in for Tag Manager's ContainerHolder: the loaded container and whether loading succeeded.
 */
package com.google.android.gms.tagmanager;

import com.google.android.gms.common.api.Status;

public class ContainerHolder {
    private final Container mContainer;
    private final Status mStatus;

    ContainerHolder(Container container, Status status) {
        mContainer = container;
        mStatus = status;
    }

    public Container getContainer() {
        return mContainer;
    }

    public Status getStatus() {
        return mStatus;
    }
}
