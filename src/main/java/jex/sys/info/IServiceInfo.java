/*
 * The id of a service entry that JexSystem keeps in its registry.
 */
package jex.sys.info;

public interface IServiceInfo {

	public String getId();
}
