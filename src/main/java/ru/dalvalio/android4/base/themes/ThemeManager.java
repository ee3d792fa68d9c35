package ru.dalvalio.android4.base.themes;

import app.achievements.DalvalioApp;

import java.lang.reflect.Method;

/**
 * Looks up the entries of the current theme class by name. Each theme class holds its colours,
 * drawables and styles as public static methods; a theme overrides only what differs from its parent.
 * The theme is chosen in the settings (key "theme").
 */
public class ThemeManager {
    public static final String THEME_KEY = "theme";

    private static Class<?> currentTheme;
    // the settings the theme was read from: a new start of the app reads it again
    private static Object readFrom;

    public static Class<?> themeClassFor(String name) {
        if ("night".equals(name)) return NightTheme.class;
        if ("amoled".equals(name)) return AmoledTheme.class;
        if ("classic".equals(name)) return ClassicTheme.class;
        if ("evening".equals(name)) return EveningTheme.class;
        if ("meadow".equals(name)) return MeadowTheme.class;
        if ("morning".equals(name)) return MorningTheme.class;
        if ("ocean".equals(name)) return OceanTheme.class;
        return DayTheme.class;
    }

    public static Class<?> current_theme() {
        if (currentTheme == null || readFrom != DalvalioApp.preferences) {
            readFrom = DalvalioApp.preferences;
            String name = DalvalioApp.preferences != null ? DalvalioApp.preferences.readString(THEME_KEY) : null;
            currentTheme = themeClassFor(name);
        }
        return currentTheme;
    }

    public static void change_current_theme() {
        currentTheme = null;
        current_theme();
    }

    public static boolean is_night_theme() {
        return NightTheme.class.isAssignableFrom(current_theme());
    }

    public static int color_by_name(String name) {
        try {
            Method method = current_theme().getMethod(name);
            return (Integer) method.invoke(null);
        } catch (Exception e) {
            throw new IllegalArgumentException("no theme entry " + name, e);
        }
    }
}
