/*
 * Tests the two requests that need a permission. Microphone permission is answered through
 * mic_permission_result. A coarse region lookup is answered through geo_region_result with a
 * country code, two area fields and an error word. Device.answerPermission plays the user, the
 * LocationManager shadow supplies the last known network fix, and DeviceGeocoder supplies the
 * addresses for every Geocoder.
 */
package com.braveza.nuki.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.braveza.nuki.host.NukiHost;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Coarse region and microphone permission, asked of the user through Godot. */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

    @Test public void micPermissionIsAskedAndAnswered() {
        NukiHost host = NukiHost.start();
        host.call("request_mic_permission");
        // The first request is denied. The second comes after the permission has been granted and
        // gets no answer from the test, yet its result is true.
        assertEquals(Manifest.permission.RECORD_AUDIO, Device.answerPermission(host, false));
        Device.grant(Manifest.permission.RECORD_AUDIO);
        host.call("request_mic_permission");
        assertEquals(List.of(false, true), List.of(
            host.signals("mic_permission_result").get(0)[0], host.signals("mic_permission_result").get(1)[0]));
    }

    /** The device's geocoder: Robolectric's keeps addresses per instance, this one for all. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static, so the test can set the addresses before the plug-in creates its own Geocoder.
         * It starts empty.
         */
        static List<Address> addresses = List.of();

        @Implementation
        protected void getFromLocation(double lat, double lon, int max, Geocoder.GeocodeListener l) {
            // Answers at once on the calling thread with the whole list, whatever the position and
            // max are.
            l.onGeocode(addresses);
        }
    }

    @Config(shadows = DeviceGeocoder.class)
    @Test public void regionIsDeniedThenResolvedThenHasNoFix() throws Exception {
        NukiHost host = NukiHost.start();
        host.call("request_coarse_region");
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, Device.answerPermission(host, false));
        // A denial gives empty fields and the word denied. await polls the looper in case the
        // answer is posted later.
        assertArrayEquals(new Object[] {"", "", "", "denied"}, host.await("geo_region_result", 1, 2000));

        LocationManager lm = (LocationManager) Device.app().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(-34.6);
        fix.setLongitude(-58.4);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        Address address = new Address(Locale.US);
        // The code is set in lower case and comes back as AR, so the plug-in upper-cases it.
        address.setCountryCode("ar");
        address.setAdminArea("Buenos Aires");
        DeviceGeocoder.addresses = List.of(address);
        host.call("request_coarse_region");
        Device.answerPermission(host, true);
        // With permission granted and a fix available, the error field is empty.
        assertArrayEquals(new Object[] {"AR", "Buenos Aires", "Buenos Aires", ""},
            host.await("geo_region_result", 2, 5000));

        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        host.call("request_coarse_region");
        // With no last known fix, the looper clock is moved 30 s forward so delayed work for the
        // lookup can run before no_fix is awaited.
        host.idleFor(30_000);
        assertArrayEquals(new Object[] {"", "", "", "no_fix"}, host.await("geo_region_result", 3, 5000));
    }
}
