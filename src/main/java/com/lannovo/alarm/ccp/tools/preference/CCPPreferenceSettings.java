package com.lannovo.alarm.ccp.tools.preference;

/**
 * Chat settings with their keys and defaults.
 */
public enum CCPPreferenceSettings {
    /** Voice messages play through the earpiece (true) or the speaker. */
    SETTING_HANDSET("com.lannovo.alarm.ccp.handset", Boolean.TRUE);

    private final String mId;
    private final Object mDefaultValue;

    CCPPreferenceSettings(String id, Object defaultValue) {
        mId = id;
        mDefaultValue = defaultValue;
    }

    public String getId() {
        return mId;
    }

    public Object getDefaultValue() {
        return mDefaultValue;
    }
}
