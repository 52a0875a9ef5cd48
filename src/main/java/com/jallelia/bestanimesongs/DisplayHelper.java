package com.jallelia.bestanimesongs;

import android.content.Context;

/**
 * Screen facts that the grid layout reads from resources.
 */
public final class DisplayHelper {
    private DisplayHelper() {
    }

    /**
     * The width, in pixels, that the grid's columns together aim for.
     */
    public static int getTargetGridWidth(final Context context) {
        // getDimensionPixelSize rounds to whole pixels, and the resource can differ per screen
        // configuration.
        return context.getResources().getDimensionPixelSize(R.dimen.target_grid_width);
    }

    /**
     * Whether the screen is wide enough (600dp and up) to fit the column count to its width.
     */
    public static boolean supportsColumns(final Context context) {
        // A boolean resource, so the configuration qualifiers decide the answer.
        return context.getResources().getBoolean(R.bool.supports_columns);
    }
}
