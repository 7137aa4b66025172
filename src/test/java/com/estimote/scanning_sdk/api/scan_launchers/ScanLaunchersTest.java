/*
 * Places five packets in range, then runs an iBeacon launcher filtered by UUID and major together
 * with an Estimote Mesh launcher for half a second. It checks which packets the two found-actions
 * collected. Both actions write into one concurrent set. Clearing the range after each test keeps
 * placed packets out of later tests.
 */
package com.estimote.scanning_sdk.api.scan_launchers;

import static org.junit.Assert.assertEquals;

import com.estimote.internal_plugins_api.scanning.Beacon;
import com.estimote.internal_plugins_api.scanning.EddystoneUid;
import com.estimote.internal_plugins_api.scanning.EstimoteMesh;
import com.estimote.scanning_sdk.api.use_cases.RxScanHandler;
import com.estimote.scanning_sdk.api.use_cases.ScanUseCase;
import com.estimote.scanning_sdk.settings.EstimoteMeshScanSettings;
import com.estimote.scanning_sdk.settings.IBeaconScanSettings;
import com.estimote.stand_in.BeaconRange;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;

import org.junit.After;
import org.junit.Test;

/** J54: the scan launchers start ScanUseCase scans on the beacon SDK stand-in. */
public class ScanLaunchersTest {

  private static final UUID HOTEL = UUID.fromString("DD3E8277-CB73-427F-8B84-FE1F862662B7");

  @After
  public void clearRange() {
    // Without this, packets placed here would still be in range for the next test.
    BeaconRange.clear();
  }

  @Test
  public void launchersReportThePacketsTheirSettingsAccept() throws Exception {
    Beacon lobby = new Beacon(HOTEL, 12, 7);
    EstimoteMesh mesh = new EstimoteMesh("a1b2c3d4e5f60001");
    // Of the three iBeacons, only lobby matches both HOTEL and major 12: one has major 13, the
    // other a random UUID. The Eddystone packet matches neither launcher.
    BeaconRange.place(lobby, new Beacon(HOTEL, 13, 7), new Beacon(UUID.randomUUID(), 12, 7), mesh,
        new EddystoneUid("edd1ebeac04e5defa017", "0123456789ab"));
    // A concurrent set, because the callbacks may run off the test thread. Repeated sightings of
    // one packet count once.
    Set<Object> found = ConcurrentHashMap.newKeySet();

    RxScanHandler beacons = new SimpleBeaconScanLauncher(new ScanUseCase<IBeaconScanSettings, Beacon>(Beacon.class))
        .withUuid(HOTEL).withMajor((short) 12).withLowLatencyPowerMode()
        .withOnPacketFoundAction(beacon -> { found.add(beacon); return Unit.INSTANCE; })
        .start();
    RxScanHandler meshes = new SimpleEstimoteMeshScanLauncher(new ScanUseCase<EstimoteMeshScanSettings, EstimoteMesh>(EstimoteMesh.class))
        .withOnPacketFoundAction(packet -> { found.add(packet); return Unit.INSTANCE; })
        .start();
    // Gives both scans time to report before they are stopped.
    Thread.sleep(500);
    beacons.stop();
    meshes.stop();

    // Exactly lobby and mesh, so any packet that passed a filter it should fail breaks the test.
    assertEquals(new HashSet<>(Arrays.asList(lobby, mesh)), found);
  }
}
