/*
 * Starts a local beacon cloud server and builds the proximity cloud from the test application, the
 * shared configuration, SDK info and credentials. It then checks that the returned
 * device-to-attachment mapping holds exactly two device ids, and that the first device's keys and
 * room pair are as expected.
 */
package com.estimote.cloud_plugin.proximity;

import static com.estimote.cloud_plugin.CloudTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.estimote.cloud_plugin.CloudManagerConfiguration;
import com.estimote.cloud_plugin.CloudTestSupport;
import com.estimote.cloud_plugin.common.EstimoteCloudCredentials;
import com.estimote.cloud_stub.BeaconCloudServer;
import com.estimote.internal_plugins_api.cloud.CloudSdkInfo;
import com.estimote.internal_plugins_api.cloud.proximity.ProximityAttachment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J53: EstimoteProximityCloudFactory(...).create() maps device ids to their attachments. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EstimoteProximityCloudFactoryTest {

  @Test
  public void mapsDevicesWithAnAttachment() throws Exception {
    // Try-with-resources closes the server even when an assertion fails.
    try (BeaconCloudServer cloud = CloudTestSupport.startCloud()) {
      // The mapping's test observer is passed to await, and values().get(0) reads the first map it
      // emitted.
      Map<String, ProximityAttachment> attachments = await(new EstimoteProximityCloudFactory(RuntimeEnvironment.getApplication(),
          CloudManagerConfiguration.INSTANCE, new CloudSdkInfo("1.0.0", "hotel-app", "15"),
          new EstimoteCloudCredentials("hotel-beacons", "0f4e2c9a7b1d")).create()
          .getDeviceIdToProximityAttachmentMapping().test()).values().get(0);

      // Set comparison: the order is ignored, but an extra or a missing device id fails.
      assertEquals(new HashSet<>(Arrays.asList("a1b2c3d4e5f60001", "a13bd9e4aa85a667")), attachments.keySet());
      ProximityAttachment lobby = attachments.get("a1b2c3d4e5f60001");
      // Keys are compared as a list, so their order must match too.
      assertEquals(Arrays.asList("room", "floor"), lobby.getKeys());
      assertTrue(lobby.hasPair("room", "lobby"));
    }
  }
}
