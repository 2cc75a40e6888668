/*
 * Describes one icon placed on a map or tile layout, identified by a name, an optional index and a
 * position. getKey() joins the name and index. Competitor icons resolve their descriptor and
 * drawable through Competitor, using the index as its id; all other icons use a .png file named
 * after the key.
 */
package com.lanteza.meter;

import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.BitmapDescriptor;

final class TileIcon {
    private final String name;
    private final FloatVector2 position;
    private final boolean removable;
    private final boolean placeholder;
    private int iconIndex;
    private boolean selected;
    private int columnSpan;
    private int rowSpan;

    TileIcon(String name, FloatVector2 position, boolean removable, boolean placeholder) {
        this.name = name;
        // -1 means no index, so getKey() returns the bare name.
        this.iconIndex = -1;
        this.position = position;
        this.removable = removable;
        this.placeholder = placeholder;
        this.columnSpan = -1;
        this.rowSpan = -1;
    }

    boolean isSelected() {
        return selected;
    }

    BitmapDescriptor getIconImage() {
        if (name.equals("icon_competitor")) {
            // A missing competitor gives null.
            Competitor competitor = Competitor.getById(iconIndex);
            if (competitor != null) {
                return competitor.getPinIconDescriptor();
            }
        }

        return null;
    }

    Drawable getDrawable() {
        if (name.equals("icon_competitor")) {
            Competitor competitor = Competitor.getById(iconIndex);
            if (competitor != null) {
                return competitor.getLabelDrawable();
            }
        }

        return null;
    }

    String getIconFileName() {
        if (name.equals("icon_competitor")) {
            return null;
        } else {
            // For example, name "pin" with index 2 gives "pin2.png"; competitor icons return null
            // instead.
            return AppUtils.format("%s.png", getKey());
        }
    }

    boolean isPlaceholder() {
        return placeholder;
    }

    String getKey() {
        if (iconIndex >= 0) {
            return AppUtils.format("%s%d", name, iconIndex);
        } else {
            return name;
        }
    }

    String getName() {
        return name;
    }

    FloatVector2 getPosition() {
        return position;
    }

    void setSelected(boolean selected) {
        this.selected = selected;
    }

    void setColumnSpan(int span) {
        columnSpan = span;
    }

    void setIconIndex(int index) {
        iconIndex = index;
    }

    void setRowSpan(int span) {
        rowSpan = span;
    }

    String getCoordinateKey() {
        String key = getKey();
        // An empty key becomes "", so the coordinate key still starts with the position.
        if (AppUtils.isEmpty(key)) {
            key = "";
        }

        return AppUtils.format("%s%f%f", key, position.x, position.y);
    }

    boolean isRemovable() {
        return removable;
    }
}
