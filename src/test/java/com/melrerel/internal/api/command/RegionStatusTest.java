/*
 * Checks RegionStatus: the key-value pairs it reports, its command type, that applying it returns
 * the same device, and that it survives Parcel and JSON round trips. Bad JSON must read back as
 * null, and fields left out must read back as zero or empty.
 */
package com.melrerel.internal.api.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Parcel;

import com.melrerel.internal.model.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RegionStatusTest {

    /**
     * The null alias exercises how a missing string is reported and serialized.
     */
    private final RegionStatus status = new RegionStatus("app", 3, 42L, null, 1, 1700000000000L, "UTC", "user", 52.5, 13.25, "key");

    /**
     * Compares two statuses through their reported pairs rather than through equals.
     */
    private static void assertSameFields(RegionStatus expected, RegionStatus actual) {
        assertEquals(expected.getKeyValuePairs(), actual.getKeyValuePairs());
    }

    @Test
    public void isRegionCrossingAttributesThatLeaveTheDeviceAsItIs() {
        Map<String, String> pairs = status.getKeyValuePairs();
        assertEquals("RegionCrossing", status.getCommandType());
        // Eleven pairs are expected; only those checked below have names known to the test.
        assertEquals(11, pairs.size());
        assertEquals("3", pairs.get("version"));
        assertEquals("app", pairs.get("application_id"));
        assertEquals("42", pairs.get("region_id"));
        assertNull(pairs.get("alias"));
        assertEquals("1700000000000", pairs.get("timeStamp"));
        assertEquals("52.5", pairs.get("latitude"));
        assertEquals("13.25", pairs.get("longitude"));
        assertEquals("key", pairs.get("event_key"));
        Device device = new Device();
        // Applying leaves the device as it is and returns the very same instance.
        assertSame(device, status.apply(device));
    }

    @Test
    public void survivesAParcelRoundTrip() {
        Parcel parcel = Parcel.obtain();
        status.writeToParcel(parcel, 0);
        // Rewinds the parcel so that reading starts at the first value written.
        parcel.setDataPosition(0);
        assertSameFields(status, RegionStatus.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }

    @Test
    public void survivesAJsonRoundTripAndReadsBadJsonAsNull() {
        RegionStatus withAlias = new RegionStatus("app", 3, 42L, "alias", 1, 1700000000000L, "UTC", "user", 52.5, 13.25, "key");
        RegionStatus read = new RegionStatus().fromJson(withAlias.toJson());
        assertSameFields(withAlias, read);
        assertEquals(42L, read.getRegionId());
        // A null string is left out of the JSON and read back as empty.
        assertEquals("", new RegionStatus().fromJson(status.toJson()).getAlias());

        // Null, empty, malformed and wrongly typed input each give null rather than an exception.
        assertNull(new RegionStatus().fromJson(null));
        assertNull(new RegionStatus().fromJson(""));
        assertNull(new RegionStatus().fromJson("{not json"));
        assertNull(new RegionStatus().fromJson("{\"latitude\":\"north\"}"));

        // Fields absent from the JSON read back as zero for numbers and as empty for strings.
        RegionStatus defaults = new RegionStatus().fromJson("{\"regionId\":7}");
        assertEquals(7L, defaults.getRegionId());
        assertEquals(0, defaults.getVersion());
        assertEquals(0.0, defaults.getLatitude(), 0.0);
        assertEquals("", defaults.getApplicationId());
        assertEquals("", defaults.getEventKey());
    }
}
