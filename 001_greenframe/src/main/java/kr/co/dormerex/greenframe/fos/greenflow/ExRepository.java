/*
 * Contract for a repository of BPEL definitions: it is configured with a root path, a root name
 * and inner-directory use, then init, read, reload, removeAll and shutdown.
 */
package kr.co.dormerex.greenframe.fos.greenflow;

public interface ExRepository {
	void setUseBpelsInInnerDirs(boolean useBpelsInInnerDirs);

	void setBpelRootPath(String bpelRootPath);

	void setRootBpelName(String rootBpelName);

	void init() throws Exception;

	void shutdown();

	void read() throws RuntimeException;

	void reload() throws RuntimeException;

	void removeAll();
}
