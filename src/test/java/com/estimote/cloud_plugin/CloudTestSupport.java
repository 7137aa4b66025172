package com.estimote.cloud_plugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.estimote.cloud_stub.BeaconCloudServer;
import com.zenlatia.stubs.StubServers;

import java.nio.file.Paths;

import io.reactivex.observers.BaseTestConsumer;

/** Starts the beacon cloud stand-in, points the module at it, waits for main-thread results. */
public final class CloudTestSupport {

  private CloudTestSupport() {}

  public static BeaconCloudServer startCloud() throws Exception {
    StubServers.retrofitCallbacksOnMainLooper();
    BeaconCloudServer cloud = new BeaconCloudServer(Paths.get(BeaconCloudServer.SEED));
    cloud.start();
    CloudManagerConfiguration.INSTANCE.setCloudEndpointBaseURL(cloud.getBaseUrl());
    CloudManagerConfiguration.INSTANCE.setCloudEndpointPort(String.valueOf(cloud.getPort()));
    return cloud;
  }

  /** Results arrive on the main looper: run it until the call ends. */
  public static <T extends BaseTestConsumer<?, ?>> T await(T observer) throws InterruptedException {
    long end = System.currentTimeMillis() + 10_000;
    while (!observer.isTerminated() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(5);
    }
    observer.assertTerminated().assertNoErrors();
    return observer;
  }
}
