/*
 * The user's choice for sound: unspecified, on or off.
 */
package com.elvovia.ad.internal.ad;

public enum SoundSetting {
    UNSPECIFIED,
    ENABLED,
    DISABLED
}
