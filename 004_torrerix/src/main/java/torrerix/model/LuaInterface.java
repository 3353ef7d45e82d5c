package torrerix.model;

import java.util.List;

import torrerix.design.ScriptCompileError;
import torrerix.design.beans.ComponentType;

/**
 * Per its Javadoc, setBounds must be called before rePaint and before startup.
 */
public interface LuaInterface {	
	/**
	 * One overload per value type, matching the three ModelChangeListener.modelChanged overloads.
	 */
	public void updateModel(String name,boolean newVale);
	public void updateModel(String name,double newVale);
	public void updateModel(String name,String newVale);

	public List<ComponentType> getKnownComponentTypes();

	public ScriptCompileError compileLuaScript(String file,String script);

	/**
	 * Sets position relative to parent set bounds must be called before {@link #rePaint(GraphicsInterface) } and can be called any time (and must bee called befor startup)
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 */
	public void setBounds(int x,int y,int width,int height);
	/**
	 * Paints using the given graphics
	 * 
	 * @param g
	 */
	public void rePaint(GraphicsInterface g);
	/**
	 * Takes a name plus a point, in the same x,y terms as setBounds.
	 */
	public void pressed(String name,int x, int y);
	public void released(String name, int x, int y);
	/**
	 * sets component which executes all functions
	 * @param name
	 */
	public void setCurrentPage(String name);
	
	/**
	 * sets the implementation which handles calls
	 * @param who
	 */
	public void setLuaToEnvionmentInterface(GeneralInterface who);

}
