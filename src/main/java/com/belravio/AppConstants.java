package com.belravio;

/**
 * The app's shared constants.
 */
public interface AppConstants {
}
