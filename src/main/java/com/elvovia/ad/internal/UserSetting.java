/*
 * Holds the user's sound choice, with a default that leaves it unspecified and a text form used
 * for storage.
 */
package com.elvovia.ad.internal;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ad.SoundSetting;

public class UserSetting {
    @NonNull public static final UserSetting DEFAULT = new UserSetting(SoundSetting.UNSPECIFIED);

    @NonNull public final SoundSetting soundSetting;

    public UserSetting(@NonNull final SoundSetting soundSetting) {
        this.soundSetting = soundSetting;
    }

    // the stored form, one "key:value" a line, read back by CacheStorage.restore()
    @NonNull
    @Override
    public String toString() {
        // SoundSetting.ENABLED gives "soundEnabled:ENABLED"; the enum name, not a boolean, follows
        // the colon.
        return "soundEnabled:" + soundSetting.name();
    }
}
