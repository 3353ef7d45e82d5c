/*
 * Hosts one LuaJ interpreter that runs a UI script and links it to the controller model, the
 * drawing surface and the design tools. Bounds changes, presses, releases, page changes and a tick
 * every 33 ms are wrapped as tasks and queued for one daemon thread, which runs them one at a time
 * while holding this object's lock. rePaint and compileLuaScript instead run their task on the
 * caller's thread under that same lock, and compileLuaScript returns its error directly. Script
 * callbacks are looked up in the globals on first use and cached until a compile clears them. A
 * model table forwards script writes to the controller, while controller updates are stored
 * without being echoed back.
 */
package torrerix.lua;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LoadState;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaThread;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.DebugLib;
import org.luaj.vm2.lib.ZeroArgFunction;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import org.luaj.vm2.lib.jse.JseMathLib;
import org.luaj.vm2.lib.jse.JsePlatform;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import torrerix.design.ScriptCompileError;
import torrerix.design.beans.ComponentElement;
import torrerix.design.beans.ComponentType;
import torrerix.model.Alignment;
import torrerix.model.ControlerModel;
import torrerix.model.GeneralInterface;
import torrerix.model.GraphicsInterface;
import torrerix.model.LuaInterface;

/**
 * Implements LuaInterface for the controller and Runnable as the body of the execution thread; the
 * monitor of this instance is the lock that keeps script runs from overlapping.
 */
public class LuaManager implements LuaInterface, Runnable {

	private static final Logger log = LoggerFactory.getLogger(
		LuaManager.class);

	private ControlerModel controlerModel;
	/**
	 * Bound into the Lua globals as environment by the setter, by performRestoreBounds and by
	 * every Tick, so it is present again after the globals are replaced.
	 */
	private GeneralInterface luaToEnvionmentInterface;

	private Globals serverGlobals;

	/**
	 * Kept from the debug library before debug is removed from the globals, so only Java can
	 * install the instruction-count hook.
	 */
	private LuaValue sethook;
	private LuaValue hookfunc;

	private LuaTable modelTable;
	/**
	 * True only while updateModel writes into modelTable, so those writes are stored without
	 * reaching controlerModel or ModelChanged.
	 */
	private boolean settingModelData = false;

	private Timer timer;

	/**
	 * Filled only when logging is on; every run of a task shown here happens while this object's
	 * lock is held, so additions to the list do not overlap.
	 */
	private List<ExecutionResults> listExecutionResults = new LinkedList<>();

	/**
	 * Unbounded FIFO of pending tasks, drained by run() on executionThread.
	 */
	private BlockingQueue<RunLuaExecutionTask> queue =
		new LinkedBlockingQueue<>();
	private Thread executionThread;
	private boolean logging;

	/**
	 * Cached script callbacks; null means not yet looked up, and compileLuaScript resets all of
	 * them so a new script's definitions are found.
	 */
	private LuaFunction scriptSetBounds;
	private LuaFunction scriptPaint;
	private LuaFunction scriptTick;
	private LuaFunction scriptPressed;
	private LuaFunction scriptReleased;
	private LuaFunction setCurrentPage;
	private LuaFunction modelChanged;

	/**
	 * The last table passed to SetBounds, replayed by performRestoreBounds; it stays null until a
	 * SetBounds task finds the function.
	 */
	private LuaTable bounds;

	/**
	 * Names of global functions; null marks the cache as stale after a compile.
	 */
	private Map<String, String> knownFunctions = new HashMap<>();

	public LuaManager(ControlerModel controlerModel, boolean logging) {
		this.controlerModel = controlerModel;
		this.logging = logging;

		controlerModel.setLuaInterface(this);

		// The globals must exist before createModelTable, which stores the model table in them.
		createServerGlobals();
		createModelTable();

		// Set a start tick
		timer = new Timer(true);
		// Starts at once and repeats every 33 ms, about 30 ticks per second; until a script
		// defines Tick, each tick finds nil and calls nothing.
		timer.scheduleAtFixedRate(new TickTimerTask(), 0, 33);

		// Daemon threads, so neither the timer nor this loop keeps the JVM alive.
		executionThread = new Thread(this);
		executionThread.setDaemon(true);
		executionThread.start();
	}

	@Override
	public void setBounds(int left, int top, int width, int height) {
		// Queued rather than run at once, so the call returns before SetBounds executes.
		queue.add(new RunLuaExecutionTask("SetBounds") {

			@Override
			ScriptCompileError doTask() throws Exception {
				try {
					if (scriptSetBounds == null) {
						LuaValue scriptSetBoundsValue = serverGlobals.get(
							"SetBounds");
						if (scriptSetBoundsValue != null &&
							scriptSetBoundsValue.isfunction()) {
							scriptSetBounds =
								scriptSetBoundsValue.checkfunction();
						} else {
							log.warn("No SetBounds function found in Lua code");
						}
					}

					if (scriptSetBounds != null) {
						// Right and bottom are inclusive edges: left 10 with width 100 gives right
						// 109, and top 20 with height 50 gives bottom 69.
						bounds = new LuaTable();
						bounds.set("left", LuaValue.valueOf(left));
						bounds.set("top", LuaValue.valueOf(top));
						bounds.set("bottom", LuaValue.valueOf(top + height - 1));
						bounds.set("right", LuaValue.valueOf(left + width - 1));
						bounds.set("width", LuaValue.valueOf(width));
						bounds.set("height", LuaValue.valueOf(height));
						scriptSetBounds.call(bounds);
					}
					return null;
				} catch (LuaError luaError) {
					log.warn(luaError.getMessage());
					System.out.println(luaError.getMessage());
					String[] parts = luaError.getMessage().split(":");
					return new ScriptCompileError(0, parts[0],
						luaError.getMessage());
				}
			}
		});
	}

	/**
	 * Rebinds environment and calls SetBounds again with the stored bounds, so a recompiled script
	 * or fresh globals get the current size; it does nothing more when no bounds were recorded.
	 */
	private ScriptCompileError performRestoreBounds() {
		ScriptCompileError error = null;
		try {
			if (luaToEnvionmentInterface != null) {
				serverGlobals.set("environment", CoerceJavaToLua.coerce(luaToEnvionmentInterface));
			}
			if (scriptSetBounds == null) {
				LuaValue scriptSetBoundsValue = serverGlobals.get(
					"SetBounds");
				if (scriptSetBoundsValue != null &&
					scriptSetBoundsValue.isfunction()) {
					scriptSetBounds =
						scriptSetBoundsValue.checkfunction();
				} else {
					log.warn("No SetBounds function found in Lua code");
				}
			}

			if (scriptSetBounds != null && bounds != null) {
				scriptSetBounds.call(bounds);
			}
		} catch (LuaError luaError) {
			log.warn(luaError.getMessage(), luaError);
			System.out.println(luaError.getMessage());
			String[] parts = luaError.getMessage().split(":");
			error = new ScriptCompileError(0, parts[0],
				luaError.getMessage());
		}
		return error;
	}

	/**
	 * Queued counterpart of performRestoreBounds; rePaint calls the same method directly.
	 */
	public void restoreBounds() {
		queue.add(new RunLuaExecutionTask("RestoreBounds") {

			@Override
			ScriptCompileError doTask() throws Exception {
				return performRestoreBounds();
			}
		});
	}

	@Override
	public void pressed(String id, int x, int y) {
		queue.add(new RunLuaExecutionTask("Pressed") {

			@Override
			ScriptCompileError doTask() throws Exception {
				try {
					if (scriptPressed == null) {
						// checkfunction throws a LuaError when Pressed is missing or not a
						// function, so that case ends in the catch below and is reported as an
						// error.
						scriptPressed = serverGlobals.get("Pressed").checkfunction();
					}
					if (scriptPressed != null) {
						scriptPressed.call(LuaValue.valueOf(id), LuaValue.valueOf(x), LuaValue.valueOf(y));
					}
					return null;
				} catch (LuaError luaError) {
					log.warn(luaError.getMessage());
					new Exception(luaError.getMessage()).printStackTrace();
					String[] parts = luaError.getMessage().split(":");
					return new ScriptCompileError(0, parts[0],
						luaError.getMessage());
				}
			}
		});
	}

	@Override
	public void released(String id, int x, int y) {
		queue.add(new RunLuaExecutionTask("Released") {

			@Override
			ScriptCompileError doTask() throws Exception {
				try {
					if (scriptReleased == null) {
						scriptReleased = serverGlobals.get("Released").checkfunction();
					}
					if (scriptReleased != null) {
						scriptReleased.call(LuaValue.valueOf(id), LuaValue.valueOf(x), LuaValue.valueOf(y));
					}
					return null;
				} catch (LuaError luaError) {
					log.warn(luaError.getMessage());
					new Exception(luaError.getMessage()).printStackTrace();
					String[] parts = luaError.getMessage().split(":");
					return new ScriptCompileError(0, parts[0],
						luaError.getMessage());
				}
			}
		});
	}

	@Override
	public void rePaint(GraphicsInterface graphics) {
		// Runs on the caller's thread under this object's lock instead of queuing, so the drawing
		// happens while the caller's graphics object is in use and never overlaps a queued task.
		synchronized (this) {
			new RunLuaExecutionTask("Paint") {
				@Override
				ScriptCompileError doTask() throws Exception {
					ScriptCompileError error = null;
					try {
						// Bounds are reapplied before every paint, and a failure there skips Paint
						// and is returned instead.
						error = performRestoreBounds();
						if (error == null) {
							if (scriptPaint == null) {
								scriptPaint = serverGlobals.get("Paint").checkfunction();
							}
							if (scriptPaint != null) {

								// Rebuilt on each paint so the script can refer to Alignment.NAME
								// for every enum constant, even after the globals were recreated.
								LuaTable alignmentTable = new LuaTable();
								for (Alignment alignment : Alignment.values()) {
									alignmentTable.rawset(alignment.name(), CoerceJavaToLua.coerce(alignment));
								}
								serverGlobals.rawset("Alignment", alignmentTable);

								scriptPaint.call(CoerceJavaToLua.coerce(graphics));

							}
						}
					} catch (LuaError luaError) {
						log.warn(luaError.getMessage());
						new Exception(luaError.getMessage()).printStackTrace();
						String[] parts = luaError.getMessage().split(":");
						error = new ScriptCompileError(0, parts[0],
							luaError.getMessage());
					}
					return error;
				}
			}.run();
		}
	}

	@Override
	public void setCurrentPage(String pageName) {
		queue.add(new RunLuaExecutionTask("SetCurrentPage") {

			@Override
			ScriptCompileError doTask() throws Exception {
				try {
					if (setCurrentPage == null) {
						setCurrentPage = serverGlobals.get("SetCurrentPage").checkfunction();
					}

					// A null page name skips the call.
					if (setCurrentPage != null && pageName != null) {
						setCurrentPage.call(pageName);
					}
					return null;
				} catch (LuaError luaError) {
					log.warn(luaError.getMessage());
					new Exception(luaError.getMessage()).printStackTrace();
					String[] parts = luaError.getMessage().split(":");
					return new ScriptCompileError(0, parts[0],
						luaError.getMessage());
				}
			}
		});
	}

	/**
	 * Reads base.page from the script and wraps its property tables in a ComponentType named Page;
	 * it returns null when base or a page table is missing.
	 */
	public ComponentType getPageComponentType() {
		synchronized (this) {
			ComponentType componentType = null;
			LuaValue luaComponents = serverGlobals.get("base");
			if (!luaComponents.isnil()) {
				luaComponents = luaComponents.get("page");
				LuaTable luaPageTable = luaComponents.opttable(null);
				if (luaPageTable != null) {
					List<ComponentElement> properties = new ArrayList<>();	
					componentType = new ComponentType("Page", null, properties, null /*this one has no layout siunce it is the root */);
					addProperties(properties, luaPageTable);
				} else {
					System.out.println("Can't find page");
				}
			} else {
				System.out.println("Can't find base");
			}
			return componentType;
		}
	}


	@Override
	public List<ComponentType> getKnownComponentTypes() {
		synchronized (this) {
			List<ComponentType> componentTypes = new ArrayList<>();

			LuaValue luaComponents = serverGlobals.get("base");
			if (!luaComponents.isnil()) {
				luaComponents = luaComponents.get("components");
				if (!luaComponents.isnil() && luaComponents.istable()) {

					LuaTable luaComponentsTable = luaComponents.checktable();
					for (LuaValue key : luaComponentsTable.keys()) {
						LuaValue val = luaComponentsTable.get(key);
						if (!val.isnil() && val.istable()) {
							LuaTable luaComponentTable = val.checktable();

							List<ComponentElement> properties = new ArrayList<>();	
							List<ComponentElement> layoutProperties = new ArrayList<>();
							
							addProperties(properties, luaComponentTable);

							LuaValue luaIcon = luaComponentTable.get("icon");
							String iconName = "text.ico";
							if (luaIcon.isstring()) {
								iconName = luaIcon.checkjstring();
							}

							componentTypes.add(new ComponentType(key.toString(), iconName, properties, layoutProperties));
							
							// Properties from the entry's optional component sub-table are
							// appended after the type is built, to the same list passed to its
							// constructor.
							LuaTable luaComponentExtras = luaComponentTable.get("component").opttable(null);
							if (luaComponentExtras != null) {
								addProperties(properties, luaComponentExtras);
							}							
						}
					}
				} else {
					System.out.println("Can't find components");
				}
			} else {
				System.out.println("Can't find base");
			}
			return componentTypes;
		}
	}

	public GeneralInterface getLuaToEnvionmentInterface() {
		return luaToEnvionmentInterface;
	}

	@Override
	public void setLuaToEnvionmentInterface(GeneralInterface luaToEnvionmentInterface ) {
		synchronized (this) {
			this.luaToEnvionmentInterface = luaToEnvionmentInterface;
			// Set at once as well as on each Tick, so a script sees the interface before the next
			// tick runs.
			serverGlobals.set("environment", CoerceJavaToLua.coerce(luaToEnvionmentInterface));
		}
	}
	

	/**
	 * Same walk as getKnownComponentTypes over base.panels, but the default icon is layout.ico and
	 * properties from each panel's layoutContraints table fill the layout list.
	 */
	public List<ComponentType> getKnownPanelComponentTypes() {
		synchronized (this) {
			List<ComponentType> componentTypes = new ArrayList<>();
			LuaValue luaComponents = serverGlobals.get("base");
			if (!luaComponents.isnil()) {
				luaComponents = luaComponents.get("panels");
				if (!luaComponents.isnil() && luaComponents.istable()) {

					LuaTable luaComponentsTable = luaComponents.checktable();
					for (LuaValue key : luaComponentsTable.keys()) {
						LuaValue val = luaComponentsTable.get(key);
						if (!val.isnil() && val.istable()) {
							LuaTable luaComponentTable = val.checktable();

							List<ComponentElement> properties = new ArrayList<>();	
							List<ComponentElement> layoutProperties = new ArrayList<>();
							
							addProperties(properties, luaComponentTable);

							LuaValue luaIcon = luaComponentTable.get("icon");
							String iconName = "layout.ico";
							if (luaIcon.isstring()) {
								iconName = luaIcon.checkjstring();
							}

							ComponentType compType = new ComponentType(key.toString(), iconName, properties, new ArrayList<>());
							compType.setLayoutProperties(layoutProperties);
							componentTypes.add(compType);
							
							LuaTable luaComponentExtras = luaComponentTable.get("component").opttable(null);
							if (luaComponentExtras != null) {
								addProperties(properties, luaComponentExtras);
							}
							// The key is spelled layoutContraints, and the script's tables must
							// use that spelling.
							LuaValue layoutContraints = luaComponentTable.get("layoutContraints");
							if (layoutContraints != null && !layoutContraints.isnil() && layoutContraints.istable()) {
								addProperties(layoutProperties, layoutContraints.checktable());	
							}
						}
					}
				} else {
					System.out.println("Can't find panels");
				}
			} else {
				System.out.println("Can't find base");
			}
			return componentTypes;
		}
	}

	/**
	 * Extract the string value from the table which have a key of key or null if not defined.
	 */
	private String getStringOrNull(String key, LuaTable table) {
		LuaValue val = table.get(key);
		return val.isstring() ? val.checkjstring() : null;
	}

	/**
	 * Extract the value from the table which have a key of key or null if not defined.
	 */
	private Object getObjectOrNull(String key, LuaTable table) {
		LuaValue val = table.get(key);
		Object object = null;
		// Booleans come back as Boolean and strings or numbers as their string form; tables,
		// functions and nil give null.
		if (val.isboolean()) {
			object = val.toboolean();
		} else if (val.isstring()) {
			object = val.toString();
		} else if (val.isnumber()) {
			object = val.toString();
		} else if (val.isint()) {
			object = val.toint();
		} else if (val.isnumber()) {
			object = val.todouble();
		}

		return object;
	}

	/**
	 * Fills properties from the descriptors in a Lua table, handling the metatable first, so
	 * inherited descriptors come before the table's own; there is no de-duplication, so one
	 * defined in both is added twice.
	 */
	private void addProperties(List<ComponentElement> properties, LuaTable luaTable) {
		LuaValue luaMeta = luaTable.getmetatable();
		if (luaMeta != null && luaMeta.istable()) {
			addProperties(properties, luaMeta.checktable());
		}

		for (LuaValue key : luaTable.keys()) {
			LuaValue objectVal = luaTable.get(key);

			String propertyName = key.toString();

			// Keys starting with an underscore and non-table values are not descriptors and are
			// passed over.
			if (!propertyName.startsWith("_") && objectVal.istable()) {
				LuaTable propertyTable = objectVal.checktable();
				String name = getStringOrNull("name", propertyTable); 
				String property = getStringOrNull("property", propertyTable);
				String type = getStringOrNull("type", propertyTable);
				String options = getStringOrNull("options", propertyTable);
				Object defaultValue = getObjectOrNull("default", propertyTable);
				// A descriptor needs name, property and type strings; without all three it is
				// dropped silently.
				if (name != null && property != null && type != null) {
					String[] selections = null;
					if (options != null) {
						// options is a comma-separated list, so a,b,c yields three selections.
						selections = options.split(",");
					}
					// Types outside KNOWNEDIT_TYPES are logged and dropped, because
					// EditType.valueOf would throw for them.
					if (ComponentElement.KNOWNEDIT_TYPES.contains(type)) {
						properties.add(new ComponentElement(name, property, ComponentElement.EditType.valueOf(type), defaultValue, selections));
					} else {
						log.error("Unknown EditType: " + type);
					}
				}
			}
		}
	}


	/**
	 * Turns a Java string into a Lua literal: backslashes are doubled first, then the first quote
	 * style that needs no escaping is chosen; a null or empty input yields nil.
	 */
	public String getLuaFormattedString(String in) {
		String out = in;
		// Escape for lua script	
		if (in == null) {
			out = "nil";
		} else {
			in = in.replace("\\", "\\\\");
			if (in == null || in.length() == 0) {
				out = "nil";
			} else if (in.indexOf("'") == -1) {
				// No ' in the string so use 's
				out = "'" + in + "'";
			} else if (in.indexOf("\"") == -1) {
				// No " in the string so use "s
				out = "\"" + in + "\"";
			} else {
				out = "\"" + in.replace("\"", "\\\"") + "\"";
			}
		}
		return out;
	}

	/**
	 * Gives the head of a key path: identifiers stay bare, positive integers without a leading
	 * zero become [n], and anything else becomes a quoted index, e.g. my key becomes ['my key']
	 * and 0 becomes ['0'].
	 */
	public String createLuaKeyString(String key) {

		if (key.matches("^[_A-Za-z][_A-Za-z0-9]*$")) {
			return key;
		} else if (key.matches("^[1-9][0-9]*$")) {
			return "[" + key + "]";
		} else {
			return "[" + getLuaFormattedString(key) + "]";
		}	
	}

	/**
	 * Each dot-separated part is converted on its own, the later ones as createLuaKeyStringLeft
	 * suffixes, e.g. player.name stays player.name and player.2 becomes player[2].
	 */
	public String createLuaKeyStringTable(String key) {
		String[] parts = key.split("\\.");

		StringBuffer buf = new StringBuffer();
		for (String part : parts) {
			if (buf.length() > 0) {
				buf.append(createLuaKeyStringLeft(part));
			} else {
				buf.append(createLuaKeyString(part));
			}
		}

		return buf.toString();
	}

	/**
	 * Same rules as createLuaKeyString, but an identifier gets a leading dot so it can follow a
	 * previous part; a.b c therefore becomes a['b c'].
	 */
	public String createLuaKeyStringLeft(String key) {

		if (key.matches("^[_A-Za-z][_A-Za-z0-9]*$")) {
			return "." + key;
		} else if (key.matches("^[1-9][0-9]*$")) { // handle starting numbers tables above 0
			return "[" + key + "]";
		} else {
			return "[" + getLuaFormattedString(key) + "]";
		}	
	}

	/**
	 * Builds the global model table with rawset overridden, so every write that reaches rawset can
	 * be mirrored to controlerModel.
	 */
	private void createModelTable() {
		modelTable = new LuaTable() {
			@Override
			public void rawset(LuaValue name, LuaValue value) {
				try {
					// Shares its lock with updateModel, so a script write cannot run while
					// settingModelData is true for a controller write.
					synchronized (modelTable) {
						// Only boolean, number and string values are forwarded; other values are
						// stored in the table only.
						if (!settingModelData) {
							if (value.isboolean()) {
								controlerModel.updateModelData(name.toString(), value.toboolean(), true);
							} else if (value.isnumber()) {
								controlerModel.updateModelData(name.toString(), value.todouble(), true);
							} else if (value.isstring()) {
								controlerModel.updateModelData(name.toString(), value.toString(), true);
							}
						}

						// Stored before ModelChanged is called, so the callback reads the new
						// value from model.
						super.rawset(name, value);
						try {
							if (!settingModelData) {
								// ModelChanged is optional and is cached once found;
								// compileLuaScript clears the cache.
								if (modelChanged == null) {
									LuaValue functionValue = serverGlobals.get(
										"ModelChanged");
									if (functionValue.isfunction()) {
										modelChanged = functionValue.checkfunction();
									}
								}

								if (modelChanged != null) {
									modelChanged.call(name, value);
								}
							}
						} catch (LuaError luaError) {
							log.warn(luaError.getMessage());
							new Exception(luaError.getMessage()).printStackTrace();
						} catch (Exception e) {
							log.error(e.getMessage(), e);
						}
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
		};

		serverGlobals.set("model", modelTable);
	}

	/**
	 * Update the model with data from the environment. Does not go through the
	 * Lua execution queue.
	 */
	@Override
	public void updateModel(String name, boolean value) {
		// Sets the flag under the table lock and clears it in finally, so a failing write cannot
		// leave later script writes unforwarded.
		synchronized (modelTable) {
			try {
				settingModelData = true;
				modelTable.set(LuaValue.valueOf(name), LuaValue.valueOf(value));
			} finally {
				settingModelData = false;	
			}
		}
	}

	/**
	 * Update the model with data from the environment. Does not go through the
	 * Lua execution queue.
	 */
	@Override
	public void updateModel(String name, double value) {
		synchronized (modelTable) {
			try {
				settingModelData = true;
				modelTable.set(LuaValue.valueOf(name), LuaValue.valueOf(value));
			} finally {
				settingModelData = false;
			}
		}
	}

	/**
	 * Update the model with data from the environment. Does not go through the
	 * Lua execution queue.
	 */
	@Override
	public void updateModel(String name, String value) {
		synchronized (modelTable) {
			try {
				settingModelData = true;
				modelTable.set(LuaValue.valueOf(name), LuaValue.valueOf(value));
			} finally {
				settingModelData = false;
			}
		}
	}


	/**
	 * Builds fresh globals with the standard libraries, loader, compiler and debug library, then
	 * removes debug from the script's reach.
	 */
	public void createServerGlobals() {	
		synchronized (this) {
			serverGlobals = JsePlatform.standardGlobals();
			serverGlobals.load(new JseMathLib());
			LoadState.install(serverGlobals);
			LuaC.install(serverGlobals);
			serverGlobals.load(new DebugLib());

			// Disallow rouge Lua scripts from eating up too much CPU
			final LuaValue debug = serverGlobals.get("debug");
			sethook = debug.get("sethook");
			serverGlobals.set("debug", LuaValue.NIL);
			// Called by the instruction-count hook; the thrown Error ends the script run that set
			// it off.
			hookfunc = new ZeroArgFunction() {
				public LuaValue call() {
					throw new Error("Script overran resource limits.");
				}
			};
			// Recreated globals keep the model table, so the model still reaches controlerModel.
			if (modelTable != null) {
				serverGlobals.set("model", modelTable);
			}
		}
	}

	/**
	 * Compiles the script and runs it as a coroutine with the hook firing every 100000
	 * instructions, so a top-level chunk that runs longer is stopped.
	 */
	public Varargs executeLuaScript(String file, String script) throws LuaError {
		synchronized (this) {
			LuaValue chunk_load = serverGlobals.load(script, file, serverGlobals);

			// Disallow rouge Lua scripts from eating up too much CPU
			LuaThread zthread = new LuaThread(serverGlobals, chunk_load);
			int instruction_count = 100000;
			sethook.invoke(LuaValue.varargsOf(new LuaValue[] {zthread, hookfunc,
				LuaValue.EMPTYSTRING, LuaValue.valueOf(instruction_count)}));

			// resume returns a success flag at index 1 followed by results or an error message,
			// which compileLuaScript reads.
			return zthread.resume(LuaValue.NIL);
		}
	}

	/**
	 * Collects the names of every function-valued global, including the standard library ones;
	 * values are empty strings.
	 */
	private void rebuildKnownFunctions() {
		knownFunctions = new HashMap<>();
		LuaValue luaGlobal = serverGlobals.get("_G");
		if (luaGlobal.istable()) {
			LuaTable globalTable = luaGlobal.checktable();
			for (LuaValue key : globalTable.keys()) {
				if (globalTable.get(key).isfunction()) {
					knownFunctions.put("" + key.tostring(), "");
				}
			}
		}
	}

	/**
	 * Rebuilds lazily only after compileLuaScript has cleared the cache.
	 */
	public Map<String, String> getKnownFunctions() {
		if (knownFunctions == null) {
			rebuildKnownFunctions();
		}
		return knownFunctions;
	}

	@Override
	public ScriptCompileError compileLuaScript(String file, String script) {
		// Clear the cache of known functions since we have a new script
		knownFunctions = null;

		// Runs the compile on the caller's thread under the lock, so it never overlaps a queued
		// task and its result can be returned at once.
		synchronized (this) {
			RunLuaExecutionTask task = new RunLuaExecutionTask("Compile") {
				@Override
				ScriptCompileError doTask() throws Exception {

					// A new script may define or redefine these functions.
					scriptSetBounds = null;
					scriptPaint = null;
					scriptTick = null;
					scriptPressed = null;
					scriptReleased = null;
					setCurrentPage = null;
					modelChanged = null;
			
					try {
						Varargs result = executeLuaScript(file, script);
						// A false flag means the chunk failed to load or run; index 2 then holds
						// the message.
						if (result.checkboolean(1)) {
							return null;
						} else {
							System.out.println("[[" + file + "]] -> " + result);
							String message = result.tojstring(2);

							int start = message == null ? -1 : message.indexOf(":");
							if (start != -1) {
								String name = message.substring(0, start);
								// For a message like main:12 something, the name is main and the
								// digits between the first colon and the next space give 12,
								// stored as zero-based 11.
								int line = Integer.parseInt(message.substring(start + 1, message.indexOf(" ", start)));
								return new ScriptCompileError(line - 1, name, message);
							} else {
								return new ScriptCompileError(0, file, message);
							}
						}
					} catch (LuaError luaError) {
						log.warn(luaError.getMessage());
						System.out.println(luaError.getMessage());
						String[] parts = luaError.getMessage().split(":");
						return new ScriptCompileError(Integer.parseInt(parts[1]) - 1, parts[0], luaError.getMessage());
					}
				}
			};
			// The task stores its error in scriptCompileError, which is read back right after it
			// runs.
			task.run();
			return task.scriptCompileError;
		}
	}

	/**
	 * This class is the the difinitive source of synchronization. If a command should not
	 * run while another is running it must be bracked with a synchronize(this) so only one can
	 * run at a time. The class also acts as a queue for running the commands in FIFO order.
	 */
	@Override
	public void run() {
		// Runs queued tasks in arrival order until interrupted; take blocks while the queue is
		// empty.
		while (true) {
			try {
				RunLuaExecutionTask executionTask = queue.take();
				if (executionTask != null) {
					// Holding this lock keeps a queued task from running at the same time as
					// rePaint, compileLuaScript or the metadata readers.
					synchronized (this) {
						executionTask.run();
					}
				}
			} catch (InterruptedException interruptedException) {
				// Interrupted, stop processing tasks
				break;
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Enqueues one Tick task per timer firing; it never runs Lua on the timer thread itself.
	 */
	public class TickTimerTask extends TimerTask {
		@Override
		public void run() {
			try {
				queue.add(new RunLuaExecutionTask("Tick") {
					@Override
					ScriptCompileError doTask() {
						try {
							// Make sure we can see the controler to do operations
							serverGlobals.set("environment", CoerceJavaToLua.coerce(luaToEnvionmentInterface));

							if (scriptTick == null) {
								LuaValue scriptTickValue = serverGlobals.get("Tick");
								if (!scriptTickValue.isnil()) {
									scriptTick =scriptTickValue.checkfunction();
								}
							}
							// Tick is called only once an environment interface has been set.
							if (scriptTick != null && luaToEnvionmentInterface != null) {
								scriptTick.call();
							}
							return null;
						} catch (LuaError luaError) {
							log.warn(luaError.getMessage());
							new Exception(luaError.getMessage()).printStackTrace();
							String[] parts = luaError.getMessage().split(":");
							return new ScriptCompileError(0, parts[0],
								luaError.getMessage());
						} catch (Exception exception) {
							log.warn(exception.getMessage());
							exception.printStackTrace();
							return new ScriptCompileError(0, "", exception.getMessage());
						}
					}

				});
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * These are static, so they are shared by every LuaManager. A task constructed on a thread
	 * while another task runs on that thread (currentId != -1) takes that task's id. This groups
	 * work started from inside a task under one id.
	 */
	private static final ThreadLocal<Long> currentId = ThreadLocal.withInitial(() -> -1L);
	/**
	 * Ids start at 1, so -1 can mark that no task is running on the current thread.
	 */
	private static final AtomicLong nextId = new AtomicLong(1);
	/**
	 * Base of every unit of Lua work; subclasses supply doTask and run() wraps it with id
	 * tracking, error logging and optional timing.
	 */
	public abstract class RunLuaExecutionTask implements Runnable {
		private long id;
		private String name;
		private ScriptCompileError scriptCompileError;

		public RunLuaExecutionTask(String name) {
			this.name = name;
			if (currentId.get() != -1) {
				id = currentId.get();
			} else {
				id = nextId.getAndIncrement();
			}
		}

		abstract ScriptCompileError doTask() throws Exception;

		@Override
		public void run() {
			ExecutionResults executionResults = null;
			long startTime = 0;
			try {
				// Timing and the stack at the start of the run are recorded only when logging was
				// enabled in the constructor.
				if (logging) {
					executionResults = new ExecutionResults();
					executionResults.name = name;
					executionResults.id = id;
					executionResults.origionTrace = new Exception("Origionated From");
					startTime = System.nanoTime();
				}
				// Tasks created while this one runs on this thread inherit its id.
				currentId.set(id);
				scriptCompileError = doTask();
				if (scriptCompileError != null) {
					// Errors returned by doTask are only logged here; compileLuaScript is the only
					// caller shown that reads them back.
					log.error(scriptCompileError.description, scriptCompileError.stacktrace);
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				if (executionResults != null) {
					executionResults.errorStackTrace = e;
				}
			} finally {
				currentId.set(-1L);
				if (executionResults != null) {
					// Nanoseconds to milliseconds, so 2500000 ns is stored as 2.5.
					executionResults.msExecutionTime = (System.nanoTime() - startTime) / 1000000.;
					executionResults.scriptCompileError = scriptCompileError;
					listExecutionResults.add(executionResults);
					// Keep only the most recent results
					if (listExecutionResults.size() > 10000) {
						// The list only grows by one per task, so removing the head once keeps it
						// at 10000 entries.
						listExecutionResults.remove(0);
					}
				}
			}
		}	
	}

	/**
	 * Per-task record kept in listExecutionResults: id, name, elapsed milliseconds, returned error
	 * and the exceptions captured during the run.
	 */
	public class ExecutionResults {
		long id;
		double msExecutionTime;
		String name;
		String logs;
		ScriptCompileError scriptCompileError;
		Exception origionTrace;
		Exception errorStackTrace;
	}
}
