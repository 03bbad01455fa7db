/*
 * Contract for a named component that shuts down given an int argument.
 */
package kr.co.dormerex.greenframe.osgi;

public interface Shutdownable {
	public String getName();
	public void shutdown(int second);
}
