/*
 * Each getter looks up one section object. section() parses the whole asset on its first call and
 * keeps only the "sections" object, so GBApplication.onCreate must have run before any getter is
 * used.
 */
package com.obvizo.v2.data;

import com.obvizo.v2.GBApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Per-section settings, read once from assets/settings.json: {"sections": {"<id>": {...}}}.
 * A section the file does not hold reads as no setting.
 */
public class Settings {

    private static JSONObject sSections;

    private static JSONObject section(String sectionId) {
        if (sSections == null) {
            try (InputStream in = GBApplication.getAppContext().getAssets().open("settings.json")) {
                // The "\A" delimiter matches only at the start of input, so next() returns the
                // whole stream as one token.
                sSections = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next())
                        .getJSONObject("sections");
            } catch (IOException | JSONException e) {
                // sSections stays null after a failure, so the next call tries to read the file
                // again.
                throw new IllegalStateException("settings.json", e);
            }
        }
        return sSections.optJSONObject(sectionId);
    }

    public static SettingsConstants.ModuleType getGbsettingsSectionsType(String sectionId) {
        JSONObject section = section(sectionId);
        // valueOf needs an exact ModuleType name; a missing "type" reads as "" and, like any
        // unknown name, makes valueOf throw IllegalArgumentException.
        return section == null ? null : SettingsConstants.ModuleType.valueOf(section.optString("type"));
    }

    public static boolean getGbsettingsSectionsDisablenotificationplayer(String sectionId) {
        JSONObject section = section(sectionId);
        // A missing key reads as false through optBoolean, the same as a missing section.
        return section != null && section.optBoolean("disableNotificationPlayer");
    }

    public static boolean getGbsettingsSectionsLivenobufferwhenstopped(String sectionId) {
        JSONObject section = section(sectionId);
        return section != null && section.optBoolean("liveNoBufferWhenStopped");
    }
}
