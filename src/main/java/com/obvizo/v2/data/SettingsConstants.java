/*
 * Module kinds that a section's "type" in settings.json may name.
 */
package com.obvizo.v2.data;

public class SettingsConstants {

    public enum ModuleType { PODCAST, LIVE }
}
