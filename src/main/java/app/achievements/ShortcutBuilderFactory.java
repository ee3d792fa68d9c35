/*
 * Creates an Android ShortcutInfo.Builder for a context and shortcut id, leaving configuration and
 * build to callers.
 */
package app.achievements;

import android.content.Context;
import android.content.pm.ShortcutInfo;

public final class ShortcutBuilderFactory {
    public static ShortcutInfo.Builder newShortcutBuilder(Context context, String uniqueName) {
        return new ShortcutInfo.Builder(context, uniqueName);
    }
}
