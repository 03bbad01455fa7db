/* Plain stand-in for the maker's BPEL engine (kr.co.dormerex.greenflow), written from greenframe's calls; no vendor
 * code. The processes a repository holds, each under the file name of its .bpel document ("LotMove.bpel"); the
 * namespace of the QNames asked for is not compared. newBpelProcess builds a fresh run of one. The stand-in has no
 * source of its own (subclasses read files and add their documents) and registers no MBeans. */
package kr.co.dormerex.greenflow.repository;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

import kr.co.dormerex.greenflow.core.BpelProcessManager;
import kr.co.dormerex.greenflow.core.activity.BpelProcess;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class AbstractBpelRepository {
	private final Map<String, BpelProcess> registeredBpelProcesses = new ConcurrentHashMap<String, BpelProcess>();
	private String repositoryName;
	private BpelProcessManager bpelProcessManager;

	public String getRepositoryName() {
		return repositoryName;
	}

	public void setRepositoryName(String repositoryName) {
		this.repositoryName = repositoryName;
	}

	public BpelProcessManager getBpelProcessManager() {
		return bpelProcessManager;
	}

	public void setBpelProcessManager(BpelProcessManager bpelProcessManager) {
		this.bpelProcessManager = bpelProcessManager;
	}

	public Map<String, BpelProcess> getRegisteredBpelProcesses() {
		return registeredBpelProcesses;
	}

	/**
	 * Nothing to read here; subclasses read their own files.
	 */
	public void read() throws RuntimeException {
	}

	public void removeAll() {
		registeredBpelProcesses.clear();
	}

	/**
	 * Registers the document's process under the file name its document URI ends with, or, for a document parsed
	 * without one, under the process's name attribute plus ".bpel". A root other than <process> or an unknown
	 * activity element throws IllegalArgumentException.
	 */
	protected void addBpelProcess(Document document) {
		Element definition = document.getDocumentElement();
		String name = document.getDocumentURI() != null ? URI.create(document.getDocumentURI()).getPath() : null;
		name = name != null ? name.substring(name.lastIndexOf('/') + 1) : definition.getAttribute("name") + ".bpel";
		String kind = definition.getLocalName() != null ? definition.getLocalName() : definition.getNodeName();
		if (!kind.equals("process"))
			throw new IllegalArgumentException(name + " has <" + kind + "> for its root, not <process>");
		registeredBpelProcesses.put(name, new BpelProcess(name, definition));
	}

	protected void removeBpelProcess(QName qname) {
		registeredBpelProcesses.remove(qname.getLocalPart());
	}

	/**
	 * A new run of the registered process (synchronized: the DOM it is built from is not safe for threads).
	 */
	public synchronized BpelProcess newBpelProcess(QName qname) {
		BpelProcess registered = registeredBpelProcesses.get(qname.getLocalPart());
		if (registered == null)
			throw new IllegalArgumentException("No BPEL process " + qname.getLocalPart() + " in repository " + repositoryName);
		return new BpelProcess(registered.getName(), registered.getDefinition());
	}

	/**
	 * The stand-in registers no MBeans, so there is nothing to unregister.
	 */
	protected void unregisterStaticMBean(BpelProcess bpelProcess) {
	}
}
