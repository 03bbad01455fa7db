/* Plain stand-in for the maker's BPEL engine (kr.co.dormerex.greenflow), written from greenframe's calls; no vendor
 * code. What a process asks of its host: the beans its activities call and the manager that runs it. */
package kr.co.dormerex.greenflow.core;

public interface BpelProcessContext {
	Object getBean(String beanId);

	BpelProcessManager getBpelProcessManager();
}
