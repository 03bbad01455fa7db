/*
 * Creates and runs BPEL processes from a BpelExRepository and acts as their BpelProcessContext,
 * supplying beans, the expression evaluator, the process manager and the MBean server through
 * BundleUtil lookups made at call time. executeProcess starts a top-level run and attaches either
 * a "Modeler" service or the shared event adaptor as the listener. executeWF starts a child
 * process inside the execution context that is currently running. Both methods log failures and
 * hand them to the event adaptor's onException.
 */
package kr.co.dormerex.greenframe.fos.greenflow;

import javax.management.MBeanServer;
import javax.xml.namespace.QName;

import kr.co.dormerex.greenflow.core.BpelActivityListener;
import kr.co.dormerex.greenflow.core.BpelExecutionContext;
import kr.co.dormerex.greenflow.core.BpelProcessContext;
import kr.co.dormerex.greenflow.core.BpelProcessManager;
import kr.co.dormerex.greenflow.core.activity.BpelProcess;
import kr.co.dormerex.greenflow.expression.BpelExpression;
import kr.co.dormerex.greenflow.expression.GreenFlowFunction;
import kr.co.dormerex.greenframe.util.bundle.BundleUtil;
import kr.co.dormerex.greenframe.util.msg.MessageUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.springframework.jmx.support.MBeanServerFactoryBean;

public class BpelExecutorService implements BpelProcessContext {
  /**
   * Namespace of every QName built here; the flow file name is the local part.
   */
  public static final String DEFAULT_TARGETNAMESPACE = "http://bpel.dormerex.co.kr/bpelj/";
  protected static Log log = LogFactory.getLog(BpelExecutorService.class);

  protected BpelExRepository bpelRepository;
  protected BpelExecutionEventAdaptor bpelExecutionEventAdaptor;
  protected String rootBpelName;
  /**
   * Passed to execute only by executeProcess, since executeWF takes its own flag.
   */
  protected boolean parallelMode = true;

  public void setParallelMode(boolean parallelMode) {
    this.parallelMode = parallelMode;
  }

  public String getRootBpelName() {
    return rootBpelName;
  }

  public void setRootBpelName(String rootBpelName) {
    this.rootBpelName = rootBpelName;
  }

  public BpelExRepository getBpelRepository() {
    return bpelRepository;
  }

  public void setBpelRepository(BpelExRepository bpelRepository) {
    this.bpelRepository = bpelRepository;
  }

  public BpelExecutionEventAdaptor getBpelExecutionEventAdaptor() {
    return bpelExecutionEventAdaptor;
  }

  public void setBpelExecutionEventAdaptor(BpelExecutionEventAdaptor bpelExecutionEventAdaptor) {
    this.bpelExecutionEventAdaptor = bpelExecutionEventAdaptor;
  }

  /**
   * Synchronized, so bean lookups from concurrent processes run one at a time.
   */
  public synchronized Object getBean(String beanId) {
    return BundleUtil.waitForServiceByBeanName(beanId);
  }

  public BpelExpression getBpelExpression() {
    return (BpelExpression) BundleUtil.waitForService(GreenFlowFunction.class.getName());
  }

  public BpelProcessManager getBpelProcessManager() {
	  return (BpelProcessManager) BundleUtil.waitForService(BpelProcessManager.class.getName());
  }
  
  /**
   * Returns null if the lookup throws.
   */
  public MBeanServer getMBeanServer() {
	 try {
		 return (MBeanServer) BundleUtil.waitForService(MBeanServerFactoryBean.class.getName());
	 } catch (Exception e) {
		 return null;
	 }
  }
  
  /**
   * Every process gets the repository name, the expression evaluator and this context before it
   * runs.
   */
  public BpelProcess newBpelProcess(QName qname) {
    BpelProcess bpelProcess = bpelRepository.newBpelProcess(qname);
    bpelProcess.getBpelExecutionContext().setBpelRepositoryName(bpelRepository.getRepositoryName());

    bpelProcess.getBpelExecutionContext().setBpelExpression(getBpelExpression());
    bpelProcess.setBpelProcessContext(this);

    return bpelProcess;
  }

  /**
   * Passes the repository root name, so the Document scan in the other overload runs only when
   * that name is null.
   */
  public void executeProcess(Object[] args) {
    executeProcess(args, getBpelRepository().getRootBpelName());
  }
  
  /**
   * The flow name is resolved in this order: the explicit argument, then the first Document
   * argument that names a flow, then the repository's root name. A name without a case-insensitive
   * ".bpel" ending gets one added, so "Order" becomes "Order.bpel" while "Order.BPEL" is kept.
   */
  public void executeProcess(Object[] args, String bpelFlowName) {
    BpelProcess bpelProcess = null;
    try {
      if (bpelFlowName == null) {
    	  for (int i = 0; i < args.length; i++) {
    		  if (args[i] instanceof Document) {
    			  String bpelName = MessageUtil.getBpelName((Document) args[i]);
    				 if (bpelName != null && bpelName.length() > 0) {
    					 if (!bpelName.toLowerCase().endsWith(".bpel")) {
    						 bpelFlowName = bpelName + ".bpel";
    					 } else {
    						 bpelFlowName = bpelName;
    					 }
    					 break;
    				 }
    			}
    		}
    	  if (bpelFlowName == null) {
    		  bpelFlowName = getBpelRepository().getRootBpelName();
    	  }
    	}
    	QName qname = new QName(DEFAULT_TARGETNAMESPACE, bpelFlowName);
    	bpelProcess = newBpelProcess(qname);

        // a "Modeler" service, if present, replaces the default event adaptor
        Object modelerService = BundleUtil.getServiceByBeanName("Modeler");
        if (modelerService != null) {
      	  bpelProcess.addBpelActivityListener((BpelActivityListener) modelerService);
        } else {
      	  bpelProcess.addBpelActivityListener(getBpelExecutionEventAdaptor());
        }
    	  
		// The listener added just above receives this run's events, so with a Modeler present the
		// adaptor's logging, monitoring and transaction handling do not take part.
		bpelProcess.execute(args, parallelMode);
	} catch (Exception e) {
		log.error("Could not execute " + bpelFlowName, e);
		// bpelProcess is still null here if building the QName or creating the process threw.
		getBpelExecutionEventAdaptor().onException(bpelProcess, e);
	}
  }

  /**
   * Always runs the child with parallel mode off.
   */
  public void executeWF(Document doc, String bpelName) {
	  Object[] inputData = {doc};
	  executeWF(inputData, bpelName, false);
  }
  
  /**
   * Must be called while a process is running on this thread, because parent, super process and
   * originator all come from BpelExecutionContext.currentBpelExecutionContext(). The running
   * activity is added as the child's listener so it receives the child's events. Name resolution
   * follows the same rules as executeProcess.
   */
  public void executeWF(Object[] args, String bpelName, boolean parallelMode) {
    BpelProcess bpelProcess = null;
    try {
      if (bpelName == null) {
    	  for (int i = 0; i < args.length; i++) {
    		  if (args[i] instanceof Document) {
    			  String fileName = MessageUtil.getBpelName((Document) args[i]);
    				 if (fileName != null && fileName.length() > 0) {
    					 if (!fileName.toLowerCase().endsWith(".bpel")) {
    						 bpelName = fileName + ".bpel";
    					 } else {
    						 bpelName = fileName;
    					 }
    					 break;
    				 }
    			}
    		}
    	  if (bpelName == null) {
    		  bpelName = getBpelRepository().getRootBpelName();
    	  }
    	}
    	QName qname = new QName(DEFAULT_TARGETNAMESPACE, bpelName);

    	bpelProcess = newBpelProcess(qname);
    	bpelProcess.setParent(BpelExecutionContext.currentBpelExecutionContext().getRunningActivity());
    	bpelProcess.setSuperProcess(BpelExecutionContext.currentBpelExecutionContext().getBpelProcess());
    	bpelProcess.addBpelActivityListener(BpelExecutionContext.currentBpelExecutionContext().getRunningActivity());
    	bpelProcess.execute(args, parallelMode, false, BpelExecutionContext.currentBpelExecutionContext().getBpelProcess().getOriginatorBpelProcess());
    	
	} catch (Exception e) {
		log.error("Could not execute " + bpelName, e);
		getBpelExecutionEventAdaptor().onException(bpelProcess, e);
	}  	
  }
}
