/*
 * Wraps a TIBCO Rendezvous daemon transport and, depending on the concrete subclass's class-name
 * suffix, builds one of three receive set-ups: a distributed-queue member (certified queue
 * transport plus scheduler advisories), a fault-tolerant group member with a plain listener, or a
 * plain subscription. Setters are applied first (Spring also injects the ApplicationContext), then
 * open() creates the transport, listeners, queues and dispatcher threads, and close() destroys
 * them. Each inbound message reaches onMsg, which hands it to every callback added with register.
 * A static flag makes the system-advisory listener get created by the first adaptor that opens in
 * this class loader only. Concrete subclasses must supply onFtAction, which open calls directly
 * for fault-tolerant listeners.
 */
package kr.co.dormerex.greenframe.esb.tibco.adaptor;

import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvCmListener;
import com.tibco.tibrv.TibrvCmQueueTransport;
import com.tibco.tibrv.TibrvDispatcher;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvFtMember;
import com.tibco.tibrv.TibrvFtMemberCallback;
import com.tibco.tibrv.TibrvFtMonitor;
import com.tibco.tibrv.TibrvFtMonitorCallback;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvQueueGroup;
import com.tibco.tibrv.TibrvRvdTransport;
import com.tibco.tibrv.TibrvTimer;
import com.tibco.tibrv.TibrvTimerCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kr.co.dormerex.greenframe.exception.greenFrameErrorSignal;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.helpers.OptionConverter;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public abstract class TibDQAdaptor implements ApplicationContextAware, 
TibrvMsgCallback, TibrvFtMemberCallback, TibrvTimerCallback, TibrvFtMonitorCallback {

	private static Log log = LogFactory.getLog(TibDQAdaptor.class);

	/**
	 * Filled by setBeanName with this instance's Spring bean id; stays null until that method
	 * finds a match.
	 */
	protected String beanName;

	private String subjectName;

	private String service = "";

	private String network = "";

	private String daemon = "";

	private TibrvRvdTransport transport;

	private TibrvDispatcher ftDispatcher;

	private TibrvDispatcher dispatcher;

	private TibrvCmListener cmlistener;

	/**
	 * Only stored and returned here; the default field name is "xmlData".
	 */
	private String dataField = "xmlData";

	/**
	 * Passed as the fault-tolerance member weight when an FTListener opens.
	 */
	private int weightValue = 1;

	private ApplicationContext applicationContext;

	private TibrvFtMember tibrvFtMember;

	private TibrvFtMonitor tibrvFtMonitor;

	private TibrvQueue tibrvMonitorQueue;

	private TibrvDispatcher tibrvMonitorDispatcher;

	private TibrvTimer tibrvTimer;

	private TibrvListener tibrvListener;

	private TibrvQueue advisoryCMQueue;

	private TibrvListener advisoryCMListener;

	/**
	 * Wildcard subject for distributed-queue scheduler advisories; subscribed only by DQListener
	 * subclasses.
	 */
	private String advisorySchedulerSubject = "_RV.*.RVCM.QUEUE.SCHEDULER.>";

	private TibrvListener rvSystemAdvisoryListener;

	private String advisorySystemrSubject = "_RV.*.SYSTEM.>";

	/**
	 * Lets one dispatcher thread serve both the scheduler-advisory queue and the message queue of
	 * a DQListener.
	 */
	private TibrvQueueGroup queueGroup;
	
	/**
	 * When blank at open time, a DQListener derives it from the subject.
	 */
	private String queueName;

	private int workerWeight = 1;

	private int workerTasks = 1;

	private int schedulerWeight = 1;

	/**
	 * Heartbeat and activation intervals go to the certified queue transport; open rejects a
	 * heartbeat that is not strictly below activation.
	 */
	private double schedulerHeartbeat = 3.0;

	private double schedulerActivation = 5.0;

	/**
	 * Static, so it is shared by every adaptor instance and set by the first open call.
	 */
	private static boolean isAdvisoryInitilized = false;

	/**
	 * Non-null only after a DQListener subclass has opened; onMsg and getUnassignedMessageCount
	 * test it for null.
	 */
	TibrvCmQueueTransport cmqTransport;
	
	@Override
	public void setApplicationContext(ApplicationContext context) throws BeansException {
		this.applicationContext = context;
	}

	public ApplicationContext getApplicationContext(){
		return applicationContext;
	}

	/**
	 * No-op; no timer is created anywhere here.
	 */
	@Override
	public void onTimer(TibrvTimer timer) {
	}

	/**
	 * No-op; no fault-tolerance monitor is created here.
	 */
	@Override
	public  void onFtMonitor(TibrvFtMonitor ftmonitor, String groupName, int activeCount) {
	}

	public int getWeightValue() {
		return weightValue;
	}

	public void setWeightValue(int weightValue) {
		this.weightValue = weightValue;
	}

	public String getDataField() {
		return dataField;
	}

	protected TibrvCmListener getCmListener(){
		return cmlistener;
	}

	/**
	 * A null name is normalised to "" so the empty check in open works; ${...} references are
	 * resolved on every read through log4j's OptionConverter, with a null property set so only
	 * system properties are consulted.
	 */
	public String getQueueName() {
		if(queueName==null){
			queueName = "";
		}
		return OptionConverter.substVars(queueName, null);
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public void setDataField(String dataField) {
		this.dataField = dataField;
	}

	/**
	 * Callbacks run in registration order; a callback registered twice is invoked twice per
	 * message.
	 */
	private List<MessageCallBack> eventList = new ArrayList<MessageCallBack>();


	public TibrvRvdTransport getTransport(){
		return transport;
	}

	public void setTransport(TibrvRvdTransport transport){
		this.transport = transport;
	}

	public void register(MessageCallBack callback){
		eventList.add(callback);
	}

	/**
	 * Every callback gets the same message object on the dispatcher thread. After dispatch, a DQ
	 * listener warns when more than five messages are still waiting for a worker; a failure to
	 * read that count is printed and not rethrown.
	 */
	@Override
	public void onMsg(TibrvListener listener, TibrvMsg message) {
		for(int i=0;i<eventList.size();i++){
			eventList.get(i).onMessage(message);
		}
		try {
			if(cmqTransport != null && cmqTransport.getUnassignedMessageCount() > 5){
				log.warn("Unassigned messages ==> " + cmqTransport.getUnassignedMessageCount());
			}
		} catch (TibrvException e) {
			e.printStackTrace();
		}
	}
	public void setService(String service) {
		this.service = service;
	}

	public void setNetwork(String network) {
		this.network = network;
	}

	public void setDaemon(String daemon) {
		this.daemon = daemon;
	}

	public String getDaemon() {
		return daemon;
	}

	public String getSubjectName() {
		return subjectName;
	}

	public void setSubjectName(String subjectName) {
		// Variable substitution happens once, at set time, unlike queueName which is resolved on
		// each read.
		this.subjectName = OptionConverter.substVars(subjectName, null);
	}

	public String getService() {
		return service;
	}

	public String getNetwork() {
		return network;
	}

	public int getWorkerWeight() {
		return workerWeight;
	}

	/**
	 * Before open the value is only stored for the constructor; after open it is also pushed to
	 * the live queue transport, with any failure rethrown unchecked.
	 */
	public void setWorkerWeight(int workerWeight) {
		this.workerWeight = workerWeight;
		if(cmlistener!=null){
			TibrvCmQueueTransport tr = ((TibrvCmQueueTransport)cmlistener.getTransport());
			try {
				tr.setWorkerWeight(workerWeight);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	public int getWorkerTasks() {
		return workerTasks;
	}

	public void setWorkerTasks(int workerTasks) {
		this.workerTasks = workerTasks;
		if(cmlistener!=null){
			TibrvCmQueueTransport tr = ((TibrvCmQueueTransport)cmlistener.getTransport());
			try {
				tr.setWorkerTasks(workerTasks);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	public int getSchedulerWeight() {
		return schedulerWeight;
	}

	/**
	 * Only stored; changing it after open does not affect an existing queue transport.
	 */
	public void setSchedulerWeight(int schedulerWeight) {
		this.schedulerWeight = schedulerWeight;
	}

	public double getSchedulerHeartbeat() {
		return schedulerHeartbeat;
	}

	public void setSchedulerHeartbeat(double schedulerHeartbeat) {
		this.schedulerHeartbeat = schedulerHeartbeat;
	}

	public double getSchedulerActivation() {
		return schedulerActivation;
	}

	public void setSchedulerActivation(double schedulerActivation) {
		this.schedulerActivation = schedulerActivation;
	}

	/**
	 * Each call creates a new daemon transport from service, network and daemon, replacing any
	 * previous reference.
	 */
	public void open() throws TibrvException{
		Tibrv.open(2);
		transport = new TibrvRvdTransport(getService(), getNetwork(), getDaemon());
		// Only the first adaptor to open registers the system-advisory listener on the default
		// queue and starts a dispatcher thread for it; that dispatcher's reference is not kept.
		if(!isAdvisoryInitilized){
			isAdvisoryInitilized = true;
			rvSystemAdvisoryListener = new TibrvListener(Tibrv.defaultQueue(), new SystemAdvisoryListener(), transport, advisorySystemrSubject, null);
			new TibrvDispatcher(Tibrv.defaultQueue());
			log.info("Advisory Listener initialized");
		}
		// Classes whose name does not end in "Listener" get only the transport and no listener or
		// dispatcher.
		if(!this.getClass().getName().endsWith("Listener"))
			return;

		TibrvQueue queue = new TibrvQueue();
 
		String name_buff;
		// The suffix is tested in this order; a class ending in "Listener" that matches none of
		// the three suffixes gets a queue but no listener or dispatcher.
		if(this.getClass().getName().endsWith("DQListener")) {
			// Set message listener
			if(getSchedulerHeartbeat() >= getSchedulerActivation()) {
				throw new greenFrameErrorSignal("InvalidParameter", "schedulerActivation must be bigger than schedulerHeartbeat");
			}
			// Example: subject "ORDER.*" becomes "DQ.ORDER.*", then "DQ.ORDER.All"; storing it
			// means later reads return the derived name.
			if(StringUtils.isEmpty(getQueueName())){
				name_buff = "DQ." + getSubjectName();
				name_buff = name_buff.replace(".*", ".All");
				this.setQueueName(name_buff);
			}
			cmqTransport = new TibrvCmQueueTransport(transport, getQueueName(), getWorkerWeight(), getWorkerTasks(), getSchedulerWeight(), getSchedulerHeartbeat(), getSchedulerActivation());
			// The certified listener routes assigned messages into the plain queue, which the
			// group dispatcher below drains into onMsg.
			cmlistener = new TibrvCmListener(queue, this, cmqTransport, getSubjectName(), null);			
			queueGroup = new TibrvQueueGroup();
			advisoryCMQueue = new TibrvQueue();
			queueGroup.add(advisoryCMQueue);
			queueGroup.add(queue);
			advisoryCMListener = new TibrvListener(advisoryCMQueue, new SystemAdvisoryListener(), transport, advisorySchedulerSubject, null);
			dispatcher = new TibrvDispatcher(queueGroup);
		} else if(this.getClass().getName().endsWith("FTListener")){
			TibrvQueue ftqueue = new TibrvQueue();
			name_buff = "FT." + getSubjectName();
			// Joins group "FT." plus the subject with weight from weightValue, an active goal of
			// one, a 1.5 s heartbeat, no preparation interval and a 4.8 s activation interval; its
			// callbacks go to the separate ftqueue.
			tibrvFtMember = new TibrvFtMember(ftqueue, this, getTransport(), name_buff, getWeightValue(), 1, 1.5, 0, 4.8, null);
			tibrvListener = new TibrvListener(queue, this, getTransport(), getSubjectName(), null);
			dispatcher = new TibrvDispatcher(queue);
			dispatcher.setName("TibrvFt Dispatcher");
			ftDispatcher = new TibrvDispatcher(ftqueue);
			ftDispatcher.setName("TibrvFt monitor Dispatcher");
			// Calls the subclass's onFtAction with a null member and DEACTIVATE before any group
			// callback arrives, so the subclass starts from the deactivated path.
			onFtAction( null, "FT." + getSubjectName(), TibrvFtMember.DEACTIVATE );
		} else if(this.getClass().getName().endsWith("SubscribeListener")){
			tibrvListener = new TibrvListener(queue, this, getTransport(), getSubjectName(), null);
			dispatcher = new TibrvDispatcher(queue);
		}
		log.info("Initialized " +this.getClass().getName()+" TIBCO Adaptor");
	}

	/**
	 * custom open
	 * @param schedulerAdvisoryListener
	 * @param systemAdvisoryListener
	 * @throws TibrvException
	 */
	public void open(SchedulerAdvisoryListener schedulerAdvisoryListener, SystemAdvisoryListener systemAdvisoryListener) throws TibrvException{
		Tibrv.open(2);
		transport = new TibrvRvdTransport(getService(), getNetwork(), getDaemon());
		if(!isAdvisoryInitilized){
			isAdvisoryInitilized = true;
			if(systemAdvisoryListener == null)
				rvSystemAdvisoryListener = new TibrvListener(Tibrv.defaultQueue(), new SystemAdvisoryListener(), transport, advisorySystemrSubject, null);
			else
		    	rvSystemAdvisoryListener = new TibrvListener(Tibrv.defaultQueue(), systemAdvisoryListener, transport, advisorySystemrSubject, null);
			new TibrvDispatcher(Tibrv.defaultQueue());
			log.info("Advisory Listener initialized");
		}
		if(!this.getClass().getName().endsWith("Listener"))
			return;

		TibrvQueue queue = new TibrvQueue();
 
		String name_buff;
		if(this.getClass().getName().endsWith("DQListener")) {
			// Set message listener
			if(getSchedulerHeartbeat() >= getSchedulerActivation()) {
				throw new greenFrameErrorSignal("InvalidParameter", "schedulerActivation must be bigger than schedulerHeartbeat");
			}
			if(StringUtils.isEmpty(getQueueName())){
				name_buff = "DQ." + getSubjectName();
				name_buff = name_buff.replace(".*", ".All");
				this.setQueueName(name_buff);
			}
			cmqTransport = new TibrvCmQueueTransport(transport, getQueueName(), getWorkerWeight(), getWorkerTasks(), getSchedulerWeight(), getSchedulerHeartbeat(), getSchedulerActivation());
			cmlistener = new TibrvCmListener(queue, this, cmqTransport, getSubjectName(), null);			
			queueGroup = new TibrvQueueGroup();
			advisoryCMQueue = new TibrvQueue();
			queueGroup.add(advisoryCMQueue);
			queueGroup.add(queue);
			advisoryCMListener = new TibrvListener(advisoryCMQueue, schedulerAdvisoryListener, transport, advisorySchedulerSubject, null);
			dispatcher = new TibrvDispatcher(queueGroup);
		} else if(this.getClass().getName().endsWith("FTListener")){
			TibrvQueue ftqueue = new TibrvQueue();
			name_buff = "FT." + getSubjectName();
			tibrvFtMember = new TibrvFtMember(ftqueue, this, getTransport(), name_buff, getWeightValue(), 1, 1.5, 0, 4.8, null);
			tibrvListener = new TibrvListener(queue, this, getTransport(), getSubjectName(), null);
			dispatcher = new TibrvDispatcher(queue);
			dispatcher.setName("TibrvFt Dispatcher");
			ftDispatcher = new TibrvDispatcher(ftqueue);
			ftDispatcher.setName("TibrvFt monitor Dispatcher");
			onFtAction( null, "FT." + getSubjectName(), TibrvFtMember.DEACTIVATE );
		} else if(this.getClass().getName().endsWith("SubscribeListener")){
			tibrvListener = new TibrvListener(queue, this, getTransport(), getSubjectName(), null);
			dispatcher = new TibrvDispatcher(queue);
		}
		log.info("Initialized " +this.getClass().getName()+" TIBCO Adaptor");
	}
	
	/**
	 * Each destroy sits in its own try, so a field that was never created (null) or a failing
	 * destroy is swallowed and the remaining resources are still released.
	 */
	public void close(){
		
		try{
			cmqTransport.destroy();
		}
		catch(Exception e){
		}
		try{
			transport.destroy();
		}
		catch(Exception e){
		}
		try{
			cmlistener.destroy();
		}
		catch(Exception e){

		}
		try{
			dispatcher.destroy();
		}
		catch(Exception e){

		}
		try{
			ftDispatcher.destroy();
		}
		catch(Exception e){

		}
		try{
			tibrvFtMember.destroy();
		}
		catch(Exception e){

		}
		try{
			tibrvFtMonitor.destroy();
		}
		catch(Exception e){

		}
		try{
			tibrvMonitorQueue.destroy();
		}
		catch(Exception e){

		}
		try{
			tibrvMonitorDispatcher.destroy();
		}
		catch(Exception e){

		}
		try{
			tibrvTimer.destroy();
		}
		catch(Exception e){

		}
		try{
			tibrvListener.destroy();
		}
		catch(Exception e){

		}
		try{
			advisoryCMListener.destroy();
		}
		catch(Exception e){

		}
		try{
			advisoryCMQueue.destroy();
		}
		catch(Exception e){
		}
		log.info(this.getClass().getName()+" shutdown completed.");
	}


	/**
	 * Needs the ApplicationContext to be set. Scans beans of this exact class and keeps the first
	 * id whose bean equals this instance; if none matches, beanName is left unchanged.
	 */
	protected void setBeanName() {
		Map<String,Object> map = (Map) getApplicationContext().getBeansOfType(this.getClass());
		Iterator<Map.Entry<String, Object>> iter = map.entrySet().iterator();
		Map.Entry<String, Object> entry;
		while(iter.hasNext()){
			entry = iter.next();
			if(this.equals(entry.getValue())){
				beanName = entry.getKey();
				break;
			}
		}
	}

	/**
	 * Returns 0 when no queue transport exists or the count cannot be read; the read failure is
	 * logged as a warning.
	 */
	public int getUnassignedMessageCount( ){
		try {
			if(cmqTransport == null) return 0;
			return cmqTransport.getUnassignedMessageCount();
		} catch (TibrvException e) {
			log.warn(e);
			return 0;
		}
	}

	public String getBeanName() {
		return beanName;
	}    
	
}
