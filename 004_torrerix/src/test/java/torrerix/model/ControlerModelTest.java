/*
 * Tests ControlerModel against a local ServerSocket that plays the game: the test sends a saved
 * project and a model value over object streams, then reads back what the model sends (a value set
 * from Lua, a command and a logoff on close). The second test checks that connecting throws
 * IOException when nothing listens or the port is empty. Connection and model-change listeners
 * push strings into the shared events queue, and the test polls them in the order the model must
 * fire them.
 */
package torrerix.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import torrerix.comms.message.CommandMessage;
import torrerix.comms.message.ModelValueMessage;
import torrerix.comms.message.ProjectMessage;
import torrerix.comms.rest.request.LogoffRequest;
import torrerix.design.Project;
import torrerix.design.ProjectScriptFile;
import torrerix.lua.LuaManager;

public class ControlerModelTest {

	/**
	 * Holds at most 10 events; add throws IllegalStateException once it is full, so each test must
	 * poll what it expects.
	 */
	private final BlockingQueue<String> events = new ArrayBlockingQueue<>(10);

	private final ConnectionListener connectionListener = new ConnectionListener() {
		public void connectionClose() {
			events.add("close");
		}

		public void connectionStarted() {
			events.add("started");
		}

		public void connectionOpened() {
			events.add("opened");
		}
	};

	/**
	 * Saves a one-script project to a temp file and returns the file's bytes, so the
	 * ProjectMessage carries exactly what a saved .tr file holds.
	 */
	private byte[] projectBytes() throws IOException {
		File file = File.createTempFile("device", ".tr");
		file.deleteOnExit();
		Project project = new Project(file);
		project.getDesign().setName("Game");
		// The script sets the Lua global loaded to 'yes', and the test later reads it to prove the
		// received project's scripts ran.
		project.getScriptFiles().add(new ProjectScriptFile("Loaded.lua", "-- order:1\nloaded = 'yes'".getBytes()));
		project.save();
		return Files.readAllBytes(file.toPath());
	}

	/**
	 * Runs the script and returns the second value of the result as a Java string; for "return
	 * loaded" this is "yes".
	 */
	private Object lua(LuaManager luaManager, String script) {
		return luaManager.executeLuaScript("test", script).arg(2).tojstring();
	}

	@Test
	public void talksToTheGame() throws Exception {
		// Port 0 lets the system pick a free port; try-with-resources closes the listener when the
		// test ends.
		try (ServerSocket game = new ServerSocket(0)) {
			ControlerModel model = new ControlerModel("http://connect.example?i=127.0.0.1%3A" + game.getLocalPort() + "&p=S");
			LuaManager luaManager = new LuaManager(model, false);
			model.addConnectionListener(connectionListener);
			model.addModelChangeListener("page", new ModelChangeListener() {
				public void modelChanged(String name, String oldValue, String newValue) {
					events.add(name + ":" + oldValue + "->" + newValue);
				}

				public void modelChanged(String name, Double oldValue, Double newValue) {
				}

				public void modelChanged(String name, Boolean oldValue, Boolean newValue) {
				}
			});
			model.connect();
			// "started" is expected before the test accepts the socket, which works because the
			// listen backlog completes the connection ahead of accept.
			assertEquals("started", events.poll(5, TimeUnit.SECONDS));

			Socket socket = game.accept();
			// The output stream is made first because its constructor writes the stream header,
			// while the ObjectInputStream constructor blocks until the peer's header arrives.
			ObjectOutputStream toDevice = new ObjectOutputStream(socket.getOutputStream());
			ObjectInputStream fromDevice = new ObjectInputStream(socket.getInputStream());
			toDevice.writeObject(new ProjectMessage(projectBytes()));
			assertEquals("opened", events.poll(5, TimeUnit.SECONDS));
			assertEquals("Game", model.getProject().getDesign().getName());
			assertEquals("yes", lua(luaManager, "return loaded"));

			toDevice.writeObject(new ModelValueMessage("page", "Other"));
			toDevice.flush();
			// The old value is null because "page" had no value before this message.
			assertEquals("page:null->Other", events.poll(5, TimeUnit.SECONDS));
			assertEquals("Other", lua(luaManager, "return model.page"));

			// Assigning a Lua number sends a ModelValueMessage whose value arrives as the Double
			// 5.0.
			lua(luaManager, "model.score = 5");
			ModelValueMessage value = (ModelValueMessage) fromDevice.readObject();
			assertEquals("score", value.getName());
			assertEquals(5.0, value.getValue());

			model.sendCommand("fire", new String[] {"1", "2"});
			CommandMessage command = (CommandMessage) fromDevice.readObject();
			assertEquals("fire", command.getName());
			assertEquals(2, command.getArgs().length);

			// close must send a LogoffRequest before the listener reports "close".
			model.close();
			assertTrue(fromDevice.readObject() instanceof LogoffRequest);
			assertEquals("close", events.poll(5, TimeUnit.SECONDS));
		}
	}

	@Test
	public void refusedConnectionOrUnusablePortThrows() throws IOException {
		int port;
		// Binding and then closing gives a port that most likely has no listener, so connect is
		// refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		try {
			new ControlerModel("http://connect.example?i=127.0.0.1%3A" + port + "&p=S").connect();
			fail();
		} catch (IOException expected) {
		}
		try {
			new ControlerModel("http://connect.example?i=127.0.0.1%3A&p=S").connect();
			fail("an empty port");
		} catch (IOException expected) {
		}
	}
}
