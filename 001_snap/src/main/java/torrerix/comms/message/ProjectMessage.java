package torrerix.comms.message;

/**
 * Carries the project file's bytes from the game to a device.
 */
public class ProjectMessage extends Message {

  private static final long serialVersionUID = 1L;

  private byte[] data;

  public ProjectMessage(byte[] data) {
    this.data = data;
  }

  public byte[] getData() {
    return data;
  }

}
