/*
 * Checks that Response is ok only for Issue.None, with null counting as not ok. Also checks that a
 * LogoffRequest comes back through Java object streams as the same type.
 */
package torrerix.comms;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

import torrerix.comms.rest.request.LogoffRequest;
import torrerix.comms.rest.response.Issue;
import torrerix.comms.rest.response.Response;

public class CommsTest {

  @Test
  public void responseIsOkOnlyForNone() {
    assertTrue(new Response(Issue.None).isOk());
    assertFalse(new Response(null).isOk());
  }

  @Test
  public void logoffRequestTravelsThroughObjectStreams() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Try-with-resources closes the ObjectOutputStream, so its bytes are flushed before they are
    // read back.
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(new LogoffRequest());
    }
    Object read = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    assertTrue(read instanceof LogoffRequest);
  }
}
