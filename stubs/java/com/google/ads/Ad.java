package com.google.ads;

/**
 * Stand-in for the outside ad SDK, which no registry serves: a shown ad.
 */
public interface Ad {
}
