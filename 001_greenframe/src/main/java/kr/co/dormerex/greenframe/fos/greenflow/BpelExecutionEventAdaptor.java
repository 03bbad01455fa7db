/*
 * Listens to BPEL engine activity events and uses them to drive logging, per-process monitor data
 * and the transactions of auto-managed transaction managers. onStart fixes the root process name
 * from the repository. When a process's Sequence starts, it opens an ActivityHandler keyed by
 * thread id and process name, and it begins transactions for the root process. onEnd appends a
 * timing element to that handler's list for each named non-process activity. When a BpelProcess
 * ends, onEnd commits for the root, sends the list to an auto-managed BpelMonitor and removes the
 * handler. The root name and the activity manager are state shared by every process and thread
 * that uses one instance.
 */
package kr.co.dormerex.greenframe.fos.greenflow;

import java.util.List;

import kr.co.dormerex.greenflow.core.BpelActivityListener;
import kr.co.dormerex.greenflow.core.activity.Activity;
import kr.co.dormerex.greenflow.core.activity.BpelProcess;
import kr.co.dormerex.greenflow.core.activity.Case;
import kr.co.dormerex.greenflow.core.activity.Sequence;
import kr.co.dormerex.greenframe.transaction.TransactionManager;
import kr.co.dormerex.greenframe.util.bundle.BundleUtil;
import kr.co.dormerex.greenframe.util.sys.SystemPropHelper;
import kr.co.dormerex.greenframe.util.wf.WFUtil;
import kr.co.dormerex.greenframe.util.xml.JdomUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.springframework.transaction.TransactionException;

public class BpelExecutionEventAdaptor implements BpelActivityListener {
  protected static Log log = LogFactory.getLog(BpelExecutionEventAdaptor.class);

  /**
   * Name of the top-level process, read from the repository by onStart until it is non-empty and
   * then fixed. While it is empty, every process is handled as a root: its Sequence start begins
   * transactions and its end commits them.
   */
  private String rootBpelName = "";
  /**
   * When true, writeDocument logs the originator document of each process whose start it handles.
   */
  private boolean docview = false;

  /**
   * Holds one ActivityHandler per thread id and process name, so runs of the same process on
   * different threads keep separate activity lists.
   */
  private ActivityManager activityManager = new ActivityManager();

  private BpelExRepository bpelRepository;

  public boolean isDocview() {
		return docview;
	}

	public void setDocview(boolean docview) {
		this.docview = docview;
	}

	public BpelExRepository getBpelRepository() {
		return bpelRepository;
	}

	public void setBpelRepository(BpelExRepository bpelRepository) {
		this.bpelRepository = bpelRepository;
	}

	public String getRootBpelName() {
		return rootBpelName;
	}

  /**
   * A finished BpelProcess falls into one of three cases: no root name known, the root itself, or
   * a sub process. The first and last cases log a SUCCESS or FAIL summary depending on
   * getThrowable. The root case logs nothing and passes the success flag straight to the monitor.
   * Any other activity with a non-empty name only adds a timing record to its process's list for
   * the current thread.
   */
  public void onEnd(Activity activity) {

	  if (activity instanceof BpelProcess) {
	    BpelProcess bpelProcess = (BpelProcess)activity;

	    // The commit runs whether or not the process carries a throwable.
	    if (rootBpelName == null || rootBpelName.length() == 0) {
	      // end transaction
	      commitTransaction();
	      if (bpelProcess.getThrowable() == null) {
	        log.info("===============================================================================================");
	        log.info(BpelLogger.bpel_ended + summaryData(bpelProcess, false));
	        log.info("===============================================================================================");
	        if (BundleUtil.getServiceByBeanName("BpelMonitor") != null) {
	        	BpelMonitor bpelMonitor = (BpelMonitor) BundleUtil.getServiceByBeanName("BpelMonitor");
	        	if (bpelMonitor.isAutoManaged()) {
		        	// The list holds the activity elements added by earlier onEnd calls for this
		        	// thread and process. It is sent to the monitor and the handler is then
		        	// removed, so a later run on the same thread starts with a fresh handler from
		        	// onStart.
		        	List<Element> activityList = activityManager.getActivityHandler(Thread.currentThread().getId(), activity.getBpelProcess().getName()).getActivityList();
		    		bpelMonitor.sendMonitorData(bpelProcess, activityList, WFUtil.getDocumentbyOriginator(bpelProcess.getBpelExecutionContext()), true);
		    		activityManager.removeActivityHandler(Thread.currentThread().getId(), activity.getBpelProcess().getName());
	        	}
	        }
	      } else {
	        log.info("===============================================================================================");
	        log.info(BpelLogger.bpel_ended + summaryData(bpelProcess, true));
	        log.info("===============================================================================================");
	        if (BundleUtil.getServiceByBeanName("BpelMonitor") != null) {
	        	BpelMonitor bpelMonitor = (BpelMonitor) BundleUtil.getServiceByBeanName("BpelMonitor");
	        	if (bpelMonitor.isAutoManaged()) {
		        	List<Element> activityList = activityManager.getActivityHandler(Thread.currentThread().getId(), activity.getBpelProcess().getName()).getActivityList();
		        	bpelMonitor.sendMonitorData(bpelProcess, activityList, WFUtil.getDocumentbyOriginator(bpelProcess.getBpelExecutionContext()), false);
		        	activityManager.removeActivityHandler(Thread.currentThread().getId(), activity.getBpelProcess().getName());
	        	}
	        }
	      }
	    } else if (bpelProcess.getName().equalsIgnoreCase(rootBpelName) == true) {
	      // End root process
	      // end transaction
	      commitTransaction();

	      // Monitor failures are swallowed here so they do not escape the listener call.
	      try {
		        if (BundleUtil.getServiceByBeanName("BpelMonitor") != null) {
		        	BpelMonitor bpelMonitor = (BpelMonitor) BundleUtil.getServiceByBeanName("BpelMonitor");
		        	if (bpelMonitor.isAutoManaged()) {
			        	List<Element> activityList = activityManager.getActivityHandler(Thread.currentThread().getId(), activity.getBpelProcess().getName()).getActivityList();
			    		// The last argument is true only when the process ended without a
			    		// throwable.
			    		bpelMonitor.sendMonitorData(bpelProcess, activityList, WFUtil.getDocumentbyOriginator(bpelProcess.getBpelExecutionContext()), bpelProcess.getThrowable() == null);
			    		activityManager.removeActivityHandler(Thread.currentThread().getId(), activity.getBpelProcess().getName());
		        	}
		        }
	        } catch (Exception ignore) {}
	    } else {
	      // End sub process
	    	if( bpelProcess.getThrowable() == null )
	    	{
	    		log.info("===============================================================================================");
	    		log.info(BpelLogger.bpel_ended + summaryData(bpelProcess, false));
	    		log.info("===============================================================================================");
	    		try {
	    			if (BundleUtil.getServiceByBeanName("BpelMonitor") != null) {
	    				BpelMonitor bpelMonitor = (BpelMonitor) BundleUtil.getServiceByBeanName("BpelMonitor");
	    				if (bpelMonitor.isAutoManaged()) {
	    					//to get and remove activity list
	    					List<Element> activityList = activityManager.getActivityHandler(Thread.currentThread().getId(), activity.getBpelProcess().getName()).getActivityList();
	    					bpelMonitor.sendMonitorData(bpelProcess, activityList, WFUtil.getDocumentbyOriginator(bpelProcess.getBpelExecutionContext()), true);
	    					activityManager.removeActivityHandler(Thread.currentThread().getId(), activity.getBpelProcess().getName());
	    				}
	    			}
	    		} catch (Exception ignore) {}
	    	}
	    	else
	    	{
	    		log.info("===============================================================================================");
	    		log.info(BpelLogger.bpel_ended + summaryData(bpelProcess, true));
	    		log.info("===============================================================================================");
	    		try {
	    			if (BundleUtil.getServiceByBeanName("BpelMonitor") != null) {
	    				BpelMonitor bpelMonitor = (BpelMonitor) BundleUtil.getServiceByBeanName("BpelMonitor");
	    				if (bpelMonitor.isAutoManaged()) {
	    					List<Element> activityList = activityManager.getActivityHandler(Thread.currentThread().getId(), activity.getBpelProcess().getName()).getActivityList();
	    					bpelMonitor.sendMonitorData(bpelProcess, activityList, WFUtil.getDocumentbyOriginator(bpelProcess.getBpelExecutionContext()), false);
	    					activityManager.removeActivityHandler(Thread.currentThread().getId(), activity.getBpelProcess().getName());
	    				}
	    			}
	    		} catch (Exception ignore) {}
	    	}
	    }
	  }
	  else
	  {
		// Activity end Monitor 처리
		  if(activity.getName() != null && activity.getName().length() > 0)
		  {
			  if (BundleUtil.getServiceByBeanName("BpelMonitor") != null) {
				  BpelMonitor bpelMonitor = (BpelMonitor) BundleUtil.getServiceByBeanName("BpelMonitor");
				  if (bpelMonitor.isAutoManaged()) {
					  // Start and end times go through BpelMonitor.getStandardTime, while
					  // elapsetime is the raw millisecond difference; for example, a start at
					  // 10:00:00.250 and an end at 10:00:01.750 give "1500".
					  Element activityInfo = new Element("activity");
					  activityInfo.setAttribute("name", activity.getName());
					  activityInfo.setAttribute("starttime", BpelMonitor.getStandardTime(activity.getStartTime()));
					  activityInfo.setAttribute("endtime", BpelMonitor.getStandardTime(activity.getEndTime()));
					  activityInfo.setAttribute("elapsetime", String.valueOf(activity.getEndTime().getTime() - activity.getStartTime().getTime()));
					  // Uses the handler created when this process's Sequence started on the same
					  // thread.
					  List<Element> activityList = activityManager.getActivityHandler(Thread.currentThread().getId(), activity.getBpelProcess().getName()).getActivityList();
					  activityList.add(activityInfo);
				  }
			  }
		  }
	  }
  }

  /**
   * When the exception's cause is an Error, the JVM exits with status -1 after a fatal log. Any
   * other exception is logged and rolls back every auto-managed transaction manager.
   */
  public void onException(Activity activity, Exception exception) {
    // check Error
    if (exception.getCause() instanceof Error) {
      log.fatal(exception.getCause().toString() + "   " + activity.getInfo());

      System.exit(-1);
    }

    log.error(exception, exception);

    rollbackTransaction();
  }

  public void onInterrupt(Activity activity) {
    log.warn("Interrupt : " + activity.getName());
  }

  /**
   * A Sequence marks the start of a process body. It creates the activity handler if this thread
   * has none for the process. It then either logs the start and input document (sub process) or
   * begins transactions (root).
   */
  public void onStart(Activity activity) {
    if (rootBpelName == null || rootBpelName.length() == 0) {
      rootBpelName = getBpelRepository().getRootBpelName();
    }

    if (activity instanceof Sequence) {
    	// The isExist check keeps a further Sequence in the same process and thread from replacing
    	// the list that is already collecting activities.
    	if (!activityManager.isExist(Thread.currentThread().getId(), activity.getBpelProcess().getName()))
    	{
    		ActivityHandler ah = new ActivityHandler();
    		activityManager.addActivityHandler(Thread.currentThread().getId(), activity.getBpelProcess().getName(), ah);
    		activityManager.getActivityHandler(Thread.currentThread().getId(), activity.getBpelProcess().getName()).setBpelStarted(true);
    	}

      if (rootBpelName != null && rootBpelName.length() != 0) {
        if (activity.getBpelProcess().getName().equalsIgnoreCase(rootBpelName) == false) {
          log.info("===============================================================================================");
          log.info(BpelLogger.bpel_started + activity.getBpelProcess().getName() + "@" + activity.getBpelProcess().getId() + " ");
          log.info("===============================================================================================");

          writeDocument(activity.getBpelProcess());
        } else { // Start transaction
          // A failure to begin is routed to the activity's own onException instead of being thrown
          // from the listener.
          try {
            beginTransaction();
          } catch (TransactionException ex) {
            activity.onException(activity, ex);
          }
        }
      } else { // root process start
        // With no root name, each process both logs its start and begins transactions. Failures
        // while logging are ignored, so the transaction still starts.
        try {
          log.info("===============================================================================================");
          log.info(BpelLogger.bpel_started + activity.getBpelProcess().getName() + "@" + activity.getBpelProcess().getId() + " ");
          log.info("===============================================================================================");

          writeDocument(activity.getBpelProcess());
        } catch (Exception ex) {}

        // Start transaction
        try {
          beginTransaction();
        } catch (TransactionException ex) {
          activity.onException(activity, ex);
        }
      }
    } else if (activity instanceof BpelProcess) {
    }
    else
    {
    	// Other named activities are logged as process@id :: name, with a Case's condition
    	// appended in brackets. If building that line throws, the activity's getInfo is logged at
    	// debug level instead.
    	try {
    		if (activity.getName() != null && activity.getName().length() != 0) {
    			BpelProcess parentBpel = activity.getBpelProcess();
    			String logStr = parentBpel.getName() + "@" + parentBpel.getId() + " :: " + activity.getName();
    			if (activity instanceof Case) {
    				logStr += " [" + ((Case)activity).getCondition() + "]";
    			}
    			log.info(BpelLogger.bpel_activity_started + logStr);
    		}
    	} catch (Exception ex) {
    		log.debug(BpelLogger.bpel_activity_started + activity.getInfo());
    	}
    }
  }

  public void onTimeout(Activity activity) {}

  /**
   * Logs only when docview is set, and any failure getting or serializing the document is
   * swallowed.
   */
  protected void writeDocument(BpelProcess bpelProcess) {
    try {
      // to log input document if set
      if (docview == true) {
        Document doc = WFUtil.getDocumentbyOriginator(bpelProcess.getBpelExecutionContext());
        log.info(BpelLogger.bpel_req_message + bpelProcess.getName() + "@" + bpelProcess.getId() + " " + SystemPropHelper.CR + JdomUtils.toString(doc));
      }
    } catch (Exception ex) {}
  }

  /**
   * A process started at 1000 ms and ended at 1250 ms yields "Order@7 <SUCCESS>  Elapsed Time =
   * 250 miliseconds". The failed flag only swaps SUCCESS for FAIL.
   */
  private String summaryData(BpelProcess bpel, boolean failed) {
    StringBuffer strBuf = new StringBuffer();

    if (failed == false) {
      strBuf.append(bpel.getName()).append("@").append(bpel.getId());
      strBuf.append(" <SUCCESS> ");

      strBuf.append(" Elapsed Time = ").append(bpel.getEndTime().getTime() - bpel.getStartTime().getTime()).append(" miliseconds");
    } else {
      strBuf.append(bpel.getName()).append("@").append(bpel.getId());
      strBuf.append(" <FAIL> ");

      strBuf.append(" Elapsed Time = ").append(bpel.getEndTime().getTime() - bpel.getStartTime().getTime()).append(" miliseconds");
    }

    return strBuf.toString();
  }

  /**
   * Begins on each registered auto-managed TransactionManager in service array order; commit and
   * rollback walk the same array backwards.
   */
  protected void beginTransaction() {
    Object[] transactionManagers = BundleUtil.getServices(TransactionManager.class.getName());

    if (transactionManagers != null) {
      for (Object service : transactionManagers) {
        TransactionManager tranMgr = (TransactionManager) service;

         if (tranMgr.isAutoManaged()) {
          tranMgr.beginTransaction();
        }
      }
    }
  }

  /**
   * Commits all transactions of every auto-managed manager, the same set that beginTransaction
   * opened, last-begun first.
   */
  protected void commitTransaction() {
    Object[] transactionManagers = BundleUtil.getServices(TransactionManager.class.getName());

    if (transactionManagers != null) {
      for (int i = transactionManagers.length - 1; i >= 0; i--) {
        TransactionManager tranMgr = (TransactionManager) transactionManagers[i];

        if (tranMgr.isAutoManaged()) {
          tranMgr.commitAllTransactions();
        }
      }
    }
  }

  /**
   * Rolls back all transactions of every auto-managed manager, last-begun first; managers that are
   * not auto-managed are left alone.
   */
  protected void rollbackTransaction() {
    Object[] transactionManagers = BundleUtil.getServices(TransactionManager.class.getName());

    if (transactionManagers != null) {
      for (int i = transactionManagers.length - 1; i >= 0; i--) {
        TransactionManager tranMgr = (TransactionManager) transactionManagers[i];

        if (tranMgr.isAutoManaged()) {
          tranMgr.rollbackAllTransactions();
        }
      }
    }
  }
}
