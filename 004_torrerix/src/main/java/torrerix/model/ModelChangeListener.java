/*
 * Receives a named model value's old and new value, typed as String, Double or Boolean.
 */
package torrerix.model;

public interface ModelChangeListener {
	public void modelChanged(String name,String oldValue,String newValue);
	public void modelChanged(String name,Double oldValue,Double newValue);
	public void modelChanged(String name,Boolean oldValue,Boolean newValue);
}
