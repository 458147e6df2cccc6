package com.elvovia.ad.internal.media_user_attribute;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;

// the app's user attributes, sent in the sdk header
public class MediaUserAttributes {
    @NonNull public final Map<String, String> attributes;

    public MediaUserAttributes(@NonNull final Map<String, String> attributes) {
        this.attributes = attributes;
    }

    // the attributes as JSON, null when there are none
    @Nullable
    public byte[] toBytes() {
        if (attributes.isEmpty()) return null;
        return new JSONObject(attributes).toString().getBytes(StandardCharsets.UTF_8);
    }
}
