/*
 * Callback delivering a loaded palette's type, name, color strings and cloud pattern URL.
 */
package com.evdalio.pixelart.colorbynumber.callback;

import java.util.List;

public interface OnPaletteLoadedListener {
    void onPaletteLoaded(int type, String name, List<String> paletteColors, String cloudPatternUrl);
}
