/*
 * Holds the last location found as four strings. Address and city can only be written, while
 * latitude and longitude can also be read back.
 */
package cn.tallezo.jxgj.map;

/** The last location found; sent to pages as JSON. */
public class BaiduMapModel {
    private String address;
    private String city;
    private String lat;
    private String longitude;

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /**
     * The coordinates are stored as text, so a caller converts them before doing any arithmetic.
     */
    public void setLat(String lat) {
        this.lat = lat;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLat() {
        return lat;
    }

    public String getLongitude() {
        return longitude;
    }
}
