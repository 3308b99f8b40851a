/*
 * Holds integer ids for a day and night icon pair, a small-icon pair and a description. Each
 * getter falls back to the day id when the night id is not set.
 */
package com.mitara.weather.custom;

public class WeatherResId {
    public int icon;
    public int iconNight;
    public int littleIcon;
    public int littleIconNight;
    public int description;

    public WeatherResId(int icon, int iconNight, int littleIcon, int littleIconNight,
                        int description) {
        this.icon = icon;
        this.iconNight = iconNight;
        this.littleIcon = littleIcon;
        this.littleIconNight = littleIconNight;
        this.description = description;
    }

    /**
     * Only a positive night id counts as set, so getIcon(true) with iconNight 0 returns icon.
     */
    public int getIcon(boolean isNight) {
        return isNight && iconNight > 0 ? iconNight : icon;
    }

    public int getLittleIcon(boolean isNight) {
        return isNight && littleIconNight > 0 ? littleIconNight : littleIcon;
    }
}
