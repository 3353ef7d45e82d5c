/*
 * Generic lookup returning a resource, typed by the type parameter, by name.
 */
package torrerix.model;

public interface ResourcesSource<type> {
	public type getResource(String resourcename);
	
}
