package torrerix.comms.message;

import java.io.Serializable;

/**
 * Carries one model value (a String, Double or Boolean) by name, in either direction.
 */
public class ModelValueMessage extends Message {

  private static final long serialVersionUID = 1L;

  private String name;

  private Serializable value;

  public ModelValueMessage(String name, Serializable value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public Serializable getValue() {
    return value;
  }

}
