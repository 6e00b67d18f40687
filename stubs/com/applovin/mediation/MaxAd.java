package com.applovin.mediation;

/** Stand-in for an AppLovin MAX ad, as its listener sees it. */
public interface MaxAd {
    MaxAdFormat getFormat();
}
