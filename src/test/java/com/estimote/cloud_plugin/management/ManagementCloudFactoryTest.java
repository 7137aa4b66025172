/*
 * Builds a ManagementCloud with ManagementCloudFactory and runs its calls against a local
 * BeaconCloudServer, which is started from its seed data before each test and closed after it.
 * Each call's test observer goes through await, which runs the main looper until the call ends and
 * asserts that it raised no error. The first test runs reads and writes in sequence, so later
 * assertions depend on earlier writes: a buffer put for one mesh is read back through a second
 * device, and confirmed commands are gone from the next fetch.
 */
package com.estimote.cloud_plugin.management;

import static com.estimote.cloud_plugin.CloudTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.estimote.cloud_plugin.CloudManagerConfiguration;
import com.estimote.cloud_plugin.CloudTestSupport;
import com.estimote.cloud_plugin.common.EstimoteCloudCredentials;
import com.estimote.cloud_stub.BeaconCloudServer;
import com.estimote.internal_plugins_api.cloud.CloudSdkInfo;
import com.estimote.internal_plugins_api.cloud.management.CloudCommands;
import com.estimote.internal_plugins_api.cloud.management.CloudDeviceId;
import com.estimote.internal_plugins_api.cloud.management.CloudMeshConfig;
import com.estimote.internal_plugins_api.cloud.management.CloudMeshMessage;
import com.estimote.internal_plugins_api.cloud.management.ManagementCloud;
import com.estimote.internal_plugins_api.cloud.management.MeshScanReport;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J52: ManagementCloudFactory(...).create() against the beacon cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ManagementCloudFactoryTest {

  /**
   * Both ids belong to mesh 7001 in the seed data, as the mesh list assertion below shows.
   */
  private static final CloudDeviceId LOBBY = new CloudDeviceId("a1b2c3d4e5f60001");
  private static final CloudDeviceId ROOM = new CloudDeviceId("a1b2c3d4e5f60002");

  private BeaconCloudServer cloud;
  private ManagementCloud managementCloud;

  @Before
  public void setUp() throws Exception {
    // startCloud also points CloudManagerConfiguration.INSTANCE at the server's URL and port, so
    // the factory has to be built after it.
    cloud = CloudTestSupport.startCloud();
    // The README's example.
    managementCloud = new ManagementCloudFactory(RuntimeEnvironment.getApplication(), CloudManagerConfiguration.INSTANCE,
        new CloudSdkInfo("1.0.0", "hotel-app", "15"), new EstimoteCloudCredentials("hotel-beacons", "0f4e2c9a7b1d")).create();
  }

  @After
  public void tearDown() {
    cloud.close();
  }

  @Test
  public void managesMeshesThroughTheCloud() throws Exception {
    // await hands back the observer, and values().get(0) is the single list the call emitted.
    List<CloudMeshConfig> meshes = await(managementCloud.getMeshesList().test()).values().get(0);
    assertEquals(Arrays.asList(new CloudMeshConfig(7001, Arrays.asList(LOBBY.getId(), ROOM.getId())),
        new CloudMeshConfig(7002, Collections.singletonList("a1b2c3d4e5f60003"))), meshes);
    assertEquals(3, await(managementCloud.getMeshSettingsVersion(7001).test()).values().get(0).getSettingsVersion());

    CloudMeshMessage message = await(managementCloud.getMeshMessageForDevice(LOBBY).test()).values().get(0);
    assertEquals(7001, message.getMeshId());
    // The message data arrives as the decoded bytes of the device's mesh buffer.
    assertArrayEquals(new byte[] {1, 2, 3, 4}, message.getData());
    assertEquals(3, message.getSettingsVersion());

    // ROOM, which is also in mesh 7001, then reads the new bytes, so the buffer written here is
    // the one its mesh's devices receive.
    await(managementCloud.putMeshMessageBuffer(new CloudMeshMessage(7001, new byte[] {0x0a, (byte) 0xff}, 3)).test());
    assertArrayEquals(new byte[] {0x0a, (byte) 0xff},
        await(managementCloud.getMeshMessageForDevice(ROOM).test()).values().get(0).getData());

    assertEquals(Arrays.asList("reboot", "update_firmware"),
        await(managementCloud.getCommandsForDevice(LOBBY).test()).values().get(0).getCommands());
    // Confirming "reboot" removes only that command from LOBBY's list and leaves
    // "update_firmware".
    await(managementCloud.confirmCommands(LOBBY, new CloudCommands(Collections.singletonList("reboot"))).test());
    assertEquals(Collections.singletonList("update_firmware"),
        await(managementCloud.getCommandsForDevice(LOBBY).test()).values().get(0).getCommands());

    // The call emits the message it was given, and the server's stored device JSON then holds
    // settings_version 3 in its first mesh entry.
    await(managementCloud.updateSettingsVersion(LOBBY.getId(), message).test()).assertValue(message);
    assertEquals(3, cloud.getDevice(LOBBY.getId()).getAsJsonObject("settings").getAsJsonObject("advertisers")
        .getAsJsonArray("mesh").get(0).getAsJsonObject().get("settings_version").getAsInt());

    // The server keeps the posted report, whose report array has ROOM as its first entry.
    await(managementCloud.sendMeshScanReport(new MeshScanReport(3, 1700000000L, Collections.singletonList(ROOM.getId()))).test())
        .assertValueCount(1);
    assertEquals(ROOM.getId(), cloud.getReports().get(0).getAsJsonArray("report").get(0).getAsString());
  }

  @Test
  public void deviceWithoutMeshOrWithAnEmptyBufferHasNoMessage() throws Exception {
    // Device …0004 is in no mesh and …0003 is in mesh 7002. For both, the call completes with no
    // value and no error.
    await(managementCloud.getMeshMessageForDevice(new CloudDeviceId("a1b2c3d4e5f60004")).test()).assertNoValues();
    await(managementCloud.getMeshMessageForDevice(new CloudDeviceId("a1b2c3d4e5f60003")).test()).assertNoValues();
  }
}
