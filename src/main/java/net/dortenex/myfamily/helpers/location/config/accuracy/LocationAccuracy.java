package net.dortenex.myfamily.helpers.location.config.accuracy;

/**
 * Accuracy hint: AccuracyHigh listens to GPS and network together, AccuracyBalanced to the network
 * provider (GPS when no network provider is on).
 */
public enum LocationAccuracy {
    AccuracyHigh,
    AccuracyBalanced
}
