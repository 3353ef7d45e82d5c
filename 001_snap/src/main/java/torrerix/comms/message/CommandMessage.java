package torrerix.comms.message;

/**
 * Carries a command, with its arguments, from a device to the game.
 */
public class CommandMessage extends Message {

  private static final long serialVersionUID = 1L;

  private String name;

  private String[] args;

  public CommandMessage(String name, String[] args) {
    this.name = name;
    this.args = args;
  }

  public String getName() {
    return name;
  }

  public String[] getArgs() {
    return args;
  }

}
