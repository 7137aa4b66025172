/*
 * Checks how the Gson built by GsonFactory reads three response types: a command list, a mesh id
 * nested several objects deep, and a mesh message body. Each test passes JSON strings to fromJson
 * and asserts on the getters or on the exception thrown.
 */
package com.estimote.cloud_plugin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.estimote.cloud_plugin.management.internal.dagger.model.MeshId;
import com.estimote.internal_plugins_api.cloud.management.CloudCommands;
import com.estimote.internal_plugins_api.cloud.management.CloudMeshMessageBody;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.InvalidObjectException;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** The deserializers' rules, through the Gson the module's Retrofit uses. */
public class GsonFactoryTest {

  private final Gson gson = new GsonFactory().createGson();

  @Test
  public void commandsAreTheDataArrayReadAsText() {
    // The number 5 in the data array comes back as the string "5", and a body with no data key
    // gives an empty list rather than null.
    assertEquals(Arrays.asList("reboot", "5"), gson.fromJson("{\"data\":[\"reboot\",5]}", CloudCommands.class).getCommands());
    assertEquals(Collections.emptyList(), gson.fromJson("{}", CloudCommands.class).getCommands());
  }

  @Test
  public void meshIdIsNullWhenAStepOfItsPathIsMissingOrNull() {
    // The id is read from data.settings.advertisers.mesh[0].mesh_identifier; a null mesh array or
    // a missing advertisers object yields a null id instead of an exception.
    assertEquals(Long.valueOf(7001), gson.fromJson(
        "{\"data\":{\"settings\":{\"advertisers\":{\"mesh\":[{\"mesh_identifier\":7001}]}}}}", MeshId.class).getMeshId());
    assertNull(gson.fromJson("{\"data\":{\"settings\":{\"advertisers\":{\"mesh\":null}}}}", MeshId.class).getMeshId());
    assertNull(gson.fromJson("{\"data\":{\"settings\":{}}}", MeshId.class).getMeshId());
  }

  @Test
  public void messageWithoutANumericSettingsVersionIsRejected() {
    try {
      // "v3" is not numeric, so reading must fail with a JsonSyntaxException whose cause is an
      // InvalidObjectException.
      gson.fromJson("{\"data\":{\"message_buffer\":\"AQI=\",\"settings_version\":\"v3\"}}", CloudMeshMessageBody.class);
      // Reached only if fromJson returned without throwing.
      fail();
    } catch (JsonSyntaxException expected) {
      assertTrue(expected.getCause() instanceof InvalidObjectException);
    }
  }
}
