/*
 * Callback reporting a user color change with its effect type, color value and UserColorProperty.
 */
package com.evdalio.pixelart.colorbynumber.callback;

import com.evdalio.pixelart.colorbynumber.databaseAPI.dao.UserColorProperty;

public interface OnUserColorChangedListener {
    void onUserColorChanged(int effectType, int color, UserColorProperty property);
}
