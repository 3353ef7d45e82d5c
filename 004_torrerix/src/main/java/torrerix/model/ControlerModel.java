package torrerix.model;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The model shared by the Lua pages and the game: text, number and boolean values by name, each
 * name with its own change listeners. The designer's model has no game and only holds values.
 */
public class ControlerModel {

	/**
	 * The address of the game; empty in the designer.
	 */
	private String url;

	private LuaInterface luaInterface;

	private Map<String, Object> modelData = new ConcurrentHashMap<>();

	private Map<String, Set<ModelChangeListener>> modelChangeListeners = new ConcurrentHashMap<>();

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
	 * Stores a text value and tells the name's listeners. A value that did not come from Lua is
	 * first pushed into Lua's model table.
	 */
	public void updateModelData(String name, String value, boolean fromLua) {
		Object oldValue = modelData.put(name, value);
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
		Object oldValue = modelData.put(name, value);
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
		Object oldValue = modelData.put(name, value);
		if (!fromLua) {
			luaInterface.updateModel(name, value);
		}
		for (ModelChangeListener listener : getModelChangeListeners(name)) {
			listener.modelChanged(name, oldValue instanceof Boolean ? (Boolean) oldValue : null, value);
		}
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
}
