package torrerix.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import torrerix.comms.message.CommandMessage;
import torrerix.comms.message.ModelValueMessage;
import torrerix.comms.message.ProjectMessage;
import torrerix.comms.rest.request.LogoffRequest;
import torrerix.design.Project;
import torrerix.design.ProjectScriptFile;

/**
 * The model shared by the Lua pages and the game: text, number and boolean values by name, each
 * name with its own change listeners. The designer's model has no game and only holds values.
 */
public class ControlerModel {

	private static final Logger log = LoggerFactory.getLogger(ControlerModel.class);

	/**
	 * The address of the game; empty in the designer.
	 */
	private String url;

	private LuaInterface luaInterface;

	private Map<String, Object> modelData = new ConcurrentHashMap<>();

	private Map<String, Set<ModelChangeListener>> modelChangeListeners = new ConcurrentHashMap<>();

	private List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();

	private Socket socket;

	/**
	 * Objects for the game; null until connected, so the designer's model sends nothing.
	 */
	private ObjectOutputStream out;

	private Project project;

	public ControlerModel(String url) {
		this.url = url;
	}

	public LuaInterface getLuaInterface() {
		return luaInterface;
	}

	/**
	 * LuaManager registers itself here when it is constructed.
	 */
	public void setLuaInterface(LuaInterface luaInterface) {
		this.luaInterface = luaInterface;
	}

	/**
	 * Stores the value and gives back the one it replaces; a value set from Lua is sent to the
	 * game.
	 */
	private Object store(String name, Serializable value, boolean fromLua) {
		if (fromLua) {
			send(new ModelValueMessage(name, value));
		}
		return modelData.put(name, value);
	}

	/**
	 * Stores a text value and tells the name's listeners. A value that did not come from Lua is
	 * first pushed into Lua's model table, one set from Lua is sent to the game.
	 */
	public void updateModelData(String name, String value, boolean fromLua) {
		Object oldValue = store(name, value, fromLua);
		if (!fromLua) {
			luaInterface.updateModel(name, value);
		}
		for (ModelChangeListener listener : getModelChangeListeners(name)) {
			listener.modelChanged(name, oldValue instanceof String ? (String) oldValue : null, value);
		}
	}

	/**
	 * As the text form, for a number.
	 */
	public void updateModelData(String name, double value, boolean fromLua) {
		Object oldValue = store(name, value, fromLua);
		if (!fromLua) {
			luaInterface.updateModel(name, value);
		}
		for (ModelChangeListener listener : getModelChangeListeners(name)) {
			listener.modelChanged(name, oldValue instanceof Double ? (Double) oldValue : null, value);
		}
	}

	/**
	 * As the text form, for a boolean.
	 */
	public void updateModelData(String name, boolean value, boolean fromLua) {
		Object oldValue = store(name, value, fromLua);
		if (!fromLua) {
			luaInterface.updateModel(name, value);
		}
		for (ModelChangeListener listener : getModelChangeListeners(name)) {
			listener.modelChanged(name, oldValue instanceof Boolean ? (Boolean) oldValue : null, value);
		}
	}

	/**
	 * Stores a text value set on this device, pushes it into Lua, tells the name's listeners and
	 * sends it to the game.
	 */
	public void updateModelData(String name, String value) {
		updateModelData(name, value, false);
		send(new ModelValueMessage(name, value));
	}

	/**
	 * The text value stored under name, or null when there is none.
	 */
	public String getModelStringData(String name) {
		return (String) modelData.get(name);
	}

	/**
	 * Adding the same listener to a name twice leaves it there once.
	 */
	public void addModelChangeListener(String name, ModelChangeListener modelChangeListener) {
		modelChangeListeners.computeIfAbsent(name, key -> new CopyOnWriteArraySet<>()).add(modelChangeListener);
	}

	private Set<ModelChangeListener> getModelChangeListeners(String name) {
		return modelChangeListeners.getOrDefault(name, Collections.emptySet());
	}

	public void addConnectionListener(ConnectionListener connectionListener) {
		connectionListeners.add(connectionListener);
	}

	/**
	 * The project the game sent; null until it has arrived.
	 */
	public Project getProject() {
		return project;
	}

	/**
	 * Opens the socket to the host:port in the url's i= parameter and tells connectionStarted; an
	 * address it cannot reach or use throws IOException.
	 * A thread then reads what the game sends: the project, loaded and compiled into the Lua
	 * interface before connectionOpened, and model values; when the socket closes it tells
	 * connectionClose.
	 */
	public void connect() throws IOException {
		String address = url.substring(url.indexOf("i=") + 2);
		if (address.contains("&")) {
			address = address.substring(0, address.indexOf('&'));
		}
		address = URLDecoder.decode(address, "ISO-8859-1");
		int colon = address.lastIndexOf(':');
		try {
			socket = new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
		} catch (IllegalArgumentException e) {
			// a port that is empty, not a number or out of range, reported as a game not reached
			throw new IOException("Unusable address " + address, e);
		}
		out = new ObjectOutputStream(socket.getOutputStream());
		out.flush();
		for (ConnectionListener listener : connectionListeners) {
			listener.connectionStarted();
		}
		Thread reader = new Thread(this::read, "ControlerModel");
		reader.setDaemon(true);
		reader.start();
	}

	private void read() {
		try {
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			while (true) {
				Object message = in.readObject();
				if (message instanceof ProjectMessage) {
					Project received = new Project(((ProjectMessage) message).getData());
					received.load();
					project = received;
					for (ProjectScriptFile scriptFile : project.getScriptFiles()) {
						luaInterface.compileLuaScript(scriptFile.getName(), new String(scriptFile.getData()));
					}
					for (ConnectionListener listener : connectionListeners) {
						listener.connectionOpened();
					}
				} else if (message instanceof ModelValueMessage) {
					String name = ((ModelValueMessage) message).getName();
					Serializable value = ((ModelValueMessage) message).getValue();
					if (value instanceof Double) {
						updateModelData(name, (Double) value, false);
					} else if (value instanceof Boolean) {
						updateModelData(name, (Boolean) value, false);
					} else {
						updateModelData(name, (String) value, false);
					}
				}
			}
		} catch (IOException | ClassNotFoundException e) {
			log.info("Connection closed: " + e);
		}
		for (ConnectionListener listener : connectionListeners) {
			listener.connectionClose();
		}
	}

	/**
	 * Sends a command, with its arguments, to the game.
	 */
	public void sendCommand(String name, String[] args) {
		send(new CommandMessage(name, args));
	}

	private void send(Serializable message) {
		if (out == null) {
			return;
		}
		try {
			synchronized (out) {
				out.writeObject(message);
				out.flush();
			}
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Logs off from the game and closes the socket.
	 */
	public void close() throws IOException {
		if (socket != null) {
			send(new LogoffRequest());
			socket.close();
		}
	}
}
