/*
 * Describes a region crossing as a command of type "RegionCrossing", carrying application, region,
 * device alias, timing, user and coordinates. It offers three encodings: a key-value map with
 * snake_case keys, an Android Parcel, and a JSON string with camelCase keys. apply returns the
 * device unchanged, so the command only carries data. The Parcel reader and writer must keep the
 * same field order, and the JSON keys differ from the map keys.
 */
package com.melrerel.internal.api.command;

import android.os.Parcel;
import android.os.Parcelable;

import com.melrerel.internal.model.Device;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegionStatus extends SetAttributes implements Parcelable{
    /**
     * Keys used only by getKeyValuePairs; TIME_STAMP is "timeStamp", unlike the other snake_case
     * keys, while toJson and fromJson use their own camelCase literals.
     */
    protected static final String VERSION = "version";
    protected static final String APPLICATION_ID = "application_id";
    protected static final String REGION_ID = "region_id";
    protected static final String ALIAS = "alias";
    protected static final String EVENT_TYPE = "event_type";
    protected static final String TIME_STAMP = "timeStamp";
    protected static final String TIME_ZONE = "time_zone";
    protected static final String DMC_USER_ID = "dmc_user_id";
    protected static final String LATITUDE = "latitude";
    protected static final String LONGITUDE = "longitude";
    protected static final String EVENT_KEY = "event_key";
    protected int version;
    protected String applicationId;
    protected long regionId;
    protected String alias;
    protected int eventType;
    protected long timeStamp;
    protected String timeZone;
    protected String dmcUserId;
    private double latitude;
    private double longitude;
    protected String eventKey;

    /**
     * Returned by getCommandType as this command's type.
     */
    public static final String NAME = "RegionCrossing";


    public double getLatitude() {
        return latitude;
    }

    /**
     * Only the two coordinates have setters; the other fields are set only by the constructors.
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public int getVersion() {
        return version;
    }

    public String getAlias() {
        return alias;
    }

    public int getEventType() {
        return eventType;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public String getDmcUserId() {
        return dmcUserId;
    }
    public String getEventKey ()   {return this.eventKey;}


    /**
     * @param applicationId   Application id.
     * @param version         Version.
     * @param regionId        Region id.
     * @param alias           Device alias.
     * @param eventType       Region event type.
     * @param timeStamp       Event time occurrence.
     * @param timeZone        Event time zone.
     * @param dmcUserId       DMC user id.
     * @param latitude        Latitude.
     * @param longitude       Longitude.
     * @param eventKey        Event key.
     */
    public RegionStatus(String applicationId, int version, long regionId, String alias, int eventType, long timeStamp, String timeZone, String dmcUserId, double latitude, double longitude, String eventKey) {
        // Values are stored as given, with no checks; null strings stay null.
        this.applicationId = applicationId;
        this.version = version;
        this.regionId = regionId;
        this.alias = alias;
        this.eventType = eventType;
        this.timeStamp = timeStamp;
        this.timeZone = timeZone;
        this.dmcUserId = dmcUserId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.eventKey = eventKey;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them (latitude, longitude,
     * applicationId, version, regionId, alias, eventType, timeStamp, timeZone, dmcUserId,
     * eventKey); changing one side without the other scrambles the fields.
     */
    protected RegionStatus(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
        applicationId = in.readString();
        version = in.readInt();
        regionId = in.readLong();
        alias = in.readString();
        eventType = in.readInt();
        timeStamp = in.readLong();
        timeZone = in.readString();
        dmcUserId = in.readString();
        eventKey = in.readString();
    }

    /**
     * The public static CREATOR field that Android's Parcelable contract requires in order to
     * rebuild instances from a Parcel.
     */
    public static final Creator<RegionStatus> CREATOR = new Creator<RegionStatus>() {
        @Override
        public RegionStatus createFromParcel(Parcel in) {
            return new RegionStatus(in);
        }

        @Override
        public RegionStatus[] newArray(int size) {
            return new RegionStatus[size];
        }
    };

    /**
     * Leaves the numbers at 0 and the strings null, unlike fromJson, which defaults missing
     * strings to "".
     */
    public RegionStatus()   {}

    public long getRegionId() {
        return this.regionId;
    }

    @Override
    public int describeContents() {
        // 0 means the Parcel carries no file descriptors.
        return 0;
    }

    @Override
    public Map<String, String> getKeyValuePairs() {
        // Builds a new map on each call. Numbers become decimal strings through String.valueOf
        // (latitude 52.5 becomes "52.5"), and null strings are stored as null values.
        final Map<String, String> keyValuePairs = new HashMap<>();
        keyValuePairs.put(VERSION, String.valueOf(version));
        keyValuePairs.put(APPLICATION_ID, applicationId);
        keyValuePairs.put(REGION_ID, String.valueOf(regionId));
        keyValuePairs.put(ALIAS, alias);
        keyValuePairs.put(EVENT_TYPE, String.valueOf(eventType));
        keyValuePairs.put(TIME_STAMP, String.valueOf(timeStamp));
        keyValuePairs.put(TIME_ZONE, timeZone);
        keyValuePairs.put(DMC_USER_ID, dmcUserId);
        keyValuePairs.put(LATITUDE, String.valueOf(latitude));
        keyValuePairs.put(LONGITUDE, String.valueOf(longitude));
        keyValuePairs.put(EVENT_KEY, eventKey);
        return keyValuePairs;
    }

    @Override
    public Device apply(Device device) {
        return device;
    }

    @Override
    protected String getCommandType() {
        return NAME;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(applicationId);
        dest.writeInt(version);
        dest.writeLong(regionId);
        dest.writeString(alias);
        dest.writeInt(eventType);
        dest.writeLong(timeStamp);
        dest.writeString(timeZone);
        dest.writeString(dmcUserId);
        dest.writeString(eventKey);
    }

    /**
     * Does not read this object's fields and returns a new instance. It returns null for null or
     * empty input, or when parsing fails, for example a non-numeric "version". Missing keys
     * default to 0 or "", so '{"regionId":7}' yields regionId 7, every other number 0 and every
     * string "".
     */
    public RegionStatus fromJson(String json) {
        RegionStatus r = null;
        if (json!=null && !json.isEmpty()){
            try {
                JSONObject jsonObject = new JSONObject(json);
                double latitude = 0.0;
                double longitude = 0.0;
                String applicationId = "";
                long regionId = 0;
                int version = 0;
                String alias = "";
                int eventType = 0;
                long timeStamp = 0;
                String timeZone = "";
                String dmcUserId = "";
                String eventKey = "";

                if(jsonObject.has("latitude"))  {
                    latitude = jsonObject.getDouble("latitude");
                }
                if(jsonObject.has("longitude"))  {
                    longitude = jsonObject.getDouble("longitude");
                }
                if(jsonObject.has("applicationId"))  {
                    applicationId = jsonObject.getString("applicationId");
                }
                if(jsonObject.has("version"))  {
                    version = jsonObject.getInt("version");
                }
                if(jsonObject.has("regionId"))  {
                    regionId = jsonObject.getLong("regionId");
                }
                if(jsonObject.has("alias"))  {
                    alias = jsonObject.getString("alias");
                }
                if(jsonObject.has("eventType"))  {
                    eventType = jsonObject.getInt("eventType");
                }
                if(jsonObject.has("timeStamp"))  {
                    timeStamp = jsonObject.getLong("timeStamp");
                }
                if(jsonObject.has("timeZone"))  {
                    timeZone = jsonObject.getString("timeZone");
                }
                if(jsonObject.has("dmcUserId"))  {
                    dmcUserId = jsonObject.getString("dmcUserId");
                }
                if(jsonObject.has("eventKey"))  {
                    eventKey = jsonObject.getString("eventKey");
                }



                r = new RegionStatus(applicationId, version, regionId, alias, eventType, timeStamp, timeZone, dmcUserId, latitude,longitude, eventKey);
            } catch (JSONException e) {
                // The error is only printed; the caller sees null.
                e.printStackTrace();
            }
        }
        return r;
    }

    /**
     * Writes the same camelCase keys that fromJson reads. A null string is dropped, because
     * org.json's put removes the key on null, and comes back from fromJson as "". A NaN or
     * infinite coordinate makes put throw, so the result is null.
     */
    public String toJson()  {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("latitude", this.latitude);
            jsonObject.put("longitude", this.longitude);
            jsonObject.put("applicationId", this.applicationId);
            jsonObject.put("version", this.version);
            jsonObject.put("regionId", this.regionId);
            jsonObject.put("alias", this.alias);
            jsonObject.put("eventType", this.eventType);
            jsonObject.put("timeStamp", this.timeStamp);
            jsonObject.put("timeZone", this.timeZone);
            jsonObject.put("dmcUserId", this.dmcUserId);
            jsonObject.put("eventKey", this.eventKey);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
