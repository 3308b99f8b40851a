/*
 * Describes a saved location; both constructors copy the key, name, English name and parent name
 * from a SinaCity, leaving every other field at its default.
 */
package com.mitara.weather.bean;

public class SmartisanLocation {
    public int id;
    public String locationKey;
    public String locationName;
    public String locationEnglishName;
    public String locationParentName;
    public String locationParentEnglishName;
    public int currentLocationFlag; // 是否是为当前地点，0 - 不是；1 - 是
    /**
     * Defaults to -1, and no constructor here changes it.
     */
    public int nextItemId = -1;

    public SmartisanLocation() {
    }

    /**
     * A null city leaves the key and names null; passing true marks this as the current location
     * with flag 1, while false leaves flag 0.
     */
    public SmartisanLocation(SinaCity city, boolean isCurrentLocation) {
        if (city != null) {
            locationKey = city.cityId;
            locationEnglishName = city.cityEnglishName;
            locationName = city.cityChild;
            locationParentName = city.cityParent;
        }
        if (isCurrentLocation) {
            currentLocationFlag = 1;
        }
    }

    public SmartisanLocation(SinaCity city) {
        if (city != null) {
            locationKey = city.cityId;
            locationEnglishName = city.cityEnglishName;
            locationName = city.cityChild;
            locationParentName = city.cityParent;
        }
    }
}
