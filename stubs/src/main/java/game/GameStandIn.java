package game;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import torrerix.comms.message.CommandMessage;
import torrerix.comms.message.ModelValueMessage;
import torrerix.comms.message.ProjectMessage;

/**
 * STAND-IN FOR THE GAME: not the real game, only what the test device needs to talk to. It
 * sends the given .tr project to each test device that connects, prints every model value,
 * command and logoff it receives, and sends each "name=value" line typed on its input to every
 * connected device as a model value (a number as a Double, true or false as a Boolean, else a
 * String).
 *
 * <p>Usage: GameStandIn project.tr [port, default 13000]</p>
 */
public class GameStandIn {

  private static final List<ObjectOutputStream> devices = new CopyOnWriteArrayList<>();

  public static void main(String[] args) throws Exception {
    Path project = Paths.get(args[0]);
    int port = args.length > 1 ? Integer.parseInt(args[1]) : 13000;
    Thread input = new Thread(GameStandIn::readInput, "input");
    input.setDaemon(true);
    input.start();
    try (ServerSocket serverSocket = new ServerSocket(port)) {
      System.out.println("Game stand-in serving " + project + " on port " + port);
      while (true) {
        Socket socket = serverSocket.accept();
        new Thread(() -> serve(socket, project), "device").start();
      }
    }
  }

  private static void serve(Socket socket, Path project) {
    ObjectOutputStream out = null;
    try {
      out = new ObjectOutputStream(socket.getOutputStream());
      ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
      System.out.println("Device connected from " + socket.getRemoteSocketAddress());
      synchronized (out) {
        out.writeObject(new ProjectMessage(Files.readAllBytes(project)));
        out.flush();
      }
      devices.add(out);
      while (true) {
        Object message = in.readObject();
        if (message instanceof ModelValueMessage) {
          ModelValueMessage value = (ModelValueMessage) message;
          System.out.println("Model " + value.getName() + "=" + value.getValue());
        } else if (message instanceof CommandMessage) {
          CommandMessage command = (CommandMessage) message;
          System.out.println("Command " + command.getName() + " " + String.join(" ", command.getArgs()));
        } else {
          System.out.println("Logoff");
          break;
        }
      }
    } catch (EOFException e) {
      System.out.println("Device disconnected");
    } catch (Exception e) {
      System.out.println("Device dropped: " + e);
    } finally {
      devices.remove(out);
      try {
        socket.close();
      } catch (Exception e) {
        // already closed
      }
    }
  }

  private static void readInput() {
    try {
      BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
      String line;
      while ((line = reader.readLine()) != null) {
        int index = line.indexOf('=');
        if (index < 1) {
          System.out.println("Type name=value");
          continue;
        }
        String text = line.substring(index + 1).trim();
        Serializable value = text;
        if (text.equals("true") || text.equals("false")) {
          value = Boolean.valueOf(text);
        } else if (text.matches("-?[0-9]+(\\.[0-9]+)?")) {
          value = Double.valueOf(text);
        }
        for (ObjectOutputStream out : devices) {
          synchronized (out) {
            out.writeObject(new ModelValueMessage(line.substring(0, index).trim(), value));
            out.flush();
          }
        }
      }
    } catch (Exception e) {
      System.out.println("Input ended: " + e);
    }
  }

}
