package com.belrivio.pp.remote;

import com.niklabs.a.a.g;

/**
 * The listener StandbyService hands to the remote-control receiver server when it is given none.
 */
public class StandbyListener implements g {
    private final StandbyService service;

    public StandbyListener(StandbyService service) {
        this.service = service;
    }
    // gap: [remote]
}
