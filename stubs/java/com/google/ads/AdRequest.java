package com.google.ads;

/**
 * Stand-in for the outside ad SDK: a request for one ad.
 */
public class AdRequest {

    /**
     * ErrorCode holds only NO_FILL here, while the ad SDK's enum names other failures too.
     */
    public enum ErrorCode {
        NO_FILL
    }
}
