/*
 * Plain text holder for one city record: id, names in several forms, parent name and coordinates.
 */
package com.mitara.weather.bean;

public class SinaCity {
    public String cityId;
    public String cityChild;
    public String cityChildEn;
    public String cityNameAB;
    public String cityParent;
    public String counEn;
    public String cityPinyinName;
    public String cityEnglishName;
    public String longitude;
    public String latitude;
}
