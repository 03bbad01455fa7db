/*
 * Runs nested transactions on a Spring PlatformTransactionManager, keeping one level per begin
 * call on a per-thread stack. Each begin pushes the Spring TransactionStatus, with its propagation
 * and isolation, onto three parallel stacks; each commit or rollback pops one level from all
 * three, and the thread's state is dropped once the stack empties. Omitted begin arguments come
 * from the configured defaults: PROPAGATION_REQUIRED, ISOLATION_READ_COMMITTED and 30 seconds.
 * Inner NESTED levels are popped without their own commit, and an outermost REQUIRED level marked
 * rollback-only is rolled back instead of committed.
 */
package kr.co.dormerex.greenframe.transaction.impl;

import java.util.Stack;

import kr.co.dormerex.greenframe.transaction.GreenFrameTransactionManager;
import kr.co.dormerex.greenframe.transaction.IsolationLevel;
import kr.co.dormerex.greenframe.transaction.PropagationBehavior;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class GreenFrameTransactionManagerImpl implements GreenFrameTransactionManager {

	private static Log log = LogFactory.getLog(GreenFrameTransactionManager.class);

	/**
	 * Only stored and returned by isAutoManaged; nothing else here reads it.
	 */
	private boolean autoManaged = false;	
	/**
	 * Must be injected before any begin, commit or rollback, since each delegates to it.
	 */
	private PlatformTransactionManager transactionManager;
	private PropagationBehavior propagationBehavior = PropagationBehavior.PROPAGATION_REQUIRED;
	private IsolationLevel isolationLevel = IsolationLevel.ISOLATION_READ_COMMITTED;
	/**
	 * In seconds, passed to Spring's DefaultTransactionDefinition.setTimeout.
	 */
	private int transactionTimeout = 30;
	/**
	 * One nesting state per thread, created on first begin and removed when its last level ends.
	 */
	private ThreadLocal<TransactionInfo> transactionInfo = new ThreadLocal<TransactionInfo>();
	
	
	/** PropagationBehavior Method **/
	public void setPropagationBehavior(String propagationBehavior){
		// valueOf needs the exact constant name, e.g. PROPAGATION_REQUIRED; any other string
		// throws IllegalArgumentException.
		this.propagationBehavior = PropagationBehavior.valueOf(propagationBehavior);
	}
	
	@Override
	public String getPropagationBehavior(){
		return this.propagationBehavior.toString();
	}
	
	/** Isolation Level Method **/
	public void setIsolationLevel(String isolationLevel){
		this.isolationLevel = IsolationLevel.valueOf(isolationLevel);
	}
	
	@Override
	public String getIsolationLevel(){
		// Returns the constant name, e.g. ISOLATION_READ_COMMITTED, which setIsolationLevel
		// accepts back.
		return this.isolationLevel.toString();
	}
	
	/** Timeout Method **/
	public void setTransactionTimeout(int transactionTimeout){
		this.transactionTimeout = transactionTimeout;
	}
	
	@Override
	public int getTransactionTimeout(){
		return this.transactionTimeout;
	}
	
	/** Auto Managed Method **/
	public void setAutoManaged(boolean autoManaged){
		this.autoManaged = autoManaged;
	}
	
	@Override
	public boolean isAutoManaged(){
		return this.autoManaged;
	}
	
	/** Transaction Manager Method  **/
	public void setTransactionManager(PlatformTransactionManager transactionManager){
		this.transactionManager = transactionManager;
	}
	
	
	@Override
	public void beginTransaction() {
		// All overloads funnel into the three-argument form; here the chain is () to (timeout) to
		// (default propagation, default isolation, timeout).
		beginTransaction(transactionTimeout);
	}
	
	@Override
	public void beginTransaction(int timeout) {
		beginTransaction(propagationBehavior , isolationLevel, timeout);
	}
	
	@Override
	public void beginTransaction(PropagationBehavior propagation) {
		beginTransaction(propagation, transactionTimeout);
	}

	@Override
	public void beginTransaction(PropagationBehavior propagation, int timeout) {
		beginTransaction(propagation, isolationLevel, timeout);
	}
	
	@Override
	public void beginTransaction(IsolationLevel isolationLevel) {
		beginTransaction(isolationLevel, transactionTimeout);
	}
	
	@Override
	public void beginTransaction(IsolationLevel isolationLevel, int timeout) {
		beginTransaction(propagationBehavior , isolationLevel, timeout);
	}
	
	@Override
	public void beginTransaction(PropagationBehavior propagation, IsolationLevel isolationLevel) {
		beginTransaction(propagation, isolationLevel, transactionTimeout);
	}

	@Override
	public void beginTransaction(PropagationBehavior propagation, IsolationLevel isolationLevel, int timeout) {
		TransactionInfo trxInfo = getTransactionInfo();
		
		DefaultTransactionDefinition transactiondef = new DefaultTransactionDefinition();
		
		transactiondef.setPropagationBehavior(propagation.value());
		// ISOLATION_DEFAULT passes -1, the value Spring reads as the data store's own default.
		transactiondef.setIsolationLevel(isolationLevel.value());
		transactiondef.setTimeout(timeout);
		
		Stack<TransactionStatus> statusStack = trxInfo.getStatusStack();
		// getTransaction runs before any push, so if it throws, none of the three stacks grows and
		// they stay the same depth.
		statusStack.push(transactionManager.getTransaction(transactiondef));
		
		trxInfo.getPropagationStack().push(propagation);
		trxInfo.getIsolationStack().push(isolationLevel);
		
		// Size 1 means this is the outermost level, logged at info; inner levels log at debug.
		if(statusStack.size() == 1) {
			log.info("Transaction has been started. " + propagation + ", " + isolationLevel + ", " + timeout + " Sec");
		}else if(log.isDebugEnabled()){
			log.debug("SubTransaction has been started. " + propagation + ", " + isolationLevel);
		}

		logTransactionRef(statusStack.size(), null, null, false);
		
	}
	



	@Override
	public void commitTransaction() {
		
		TransactionInfo trxInfo = transactionInfo.get();
		// No state means nothing was begun on this thread; the call is silently ignored.
		if(!isTransactionValid(trxInfo)) return;
		
		Stack<TransactionStatus> statusStack = trxInfo.getStatusStack();
		if(!isTransactionValid(statusStack)) return;
		
		// All three stacks are popped together so that index i in each still describes the same
		// level.
		TransactionStatus currentStatus = statusStack.pop();
		PropagationBehavior propagation = trxInfo.getPropagationStack().pop();
		IsolationLevel isolation = trxInfo.getIsolationStack().pop();
		
		// An inner NESTED level is popped without calling commit, leaving its changes to the
		// enclosing level's commit or rollback.
		if(isNestedCommit(statusStack, propagation, isolation)) return;
		
		// For an outermost REQUIRED level marked rollback-only, a rollback is done instead and the
		// thread state is cleared.
		if(isRollbackOnly(statusStack, currentStatus, propagation)) return;
		
		try{
			// Commit failures are logged and thrown to the caller; the stacks are already popped,
			// so the level counts as ended.
			transactionManager.commit(currentStatus);
		}catch(RuntimeException ex){
			log.error(ex,ex);
			throw ex;
		}
		
		// Passes the number of levels still open, e.g. 2 after committing the innermost of 3.
		logTransactionRef(statusStack.size(), propagation, isolation, true);
		
		checkFinalAction(statusStack, true, propagation, isolation);

	}
	
	@Override
	public void commitAllTransactions(){

		TransactionInfo trxInfo = transactionInfo.get();
		if(!isTransactionValid(trxInfo)) return;
		
		Stack<TransactionStatus> statusStack = trxInfo.getStatusStack();
		if(!isTransactionValid(statusStack)) return;

		// Captured before the loop because each pass pops one level.
		int stackSize = statusStack.size();
		
		for(int i=0; i<stackSize; i++) {
			
			TransactionStatus  currentStatus = statusStack.pop();
			PropagationBehavior propagation = trxInfo.getPropagationStack().pop();
			IsolationLevel isolation = trxInfo.getIsolationStack().pop();

			// Skipped NESTED levels are dropped without a commit; the loop continues to the outer
			// ones.
			if(isNestedCommit(statusStack, propagation, isolation)) continue;			
			// Can only fire on the last pass, when the popped level was the outermost.
			if(isRollbackOnly(statusStack, currentStatus, propagation)) return;
			
			// A failed commit is thrown to the caller; the outer levels stay open for its rollback.
			try {
				transactionManager.commit(currentStatus);
			}catch(RuntimeException ex) {
				log.error(ex,ex);
				throw ex;
			}
			
			logTransactionRef(statusStack.size(), propagation, isolation, true);
			
			checkFinalAction(statusStack, true, propagation, isolation);	
			
		}

		
	}
	
	@Override
	public void rollbackTransaction() {
		
		TransactionInfo trxInfo = transactionInfo.get();
		if(!isTransactionValid(trxInfo)) return;
		
		Stack<TransactionStatus> statusStack = trxInfo.getStatusStack();
		if(!isTransactionValid(statusStack)) return;
		
		doRollback(trxInfo,statusStack);
	}
	
	@Override
	public void rollbackAllTransactions(){
		
		TransactionInfo trxInfo = transactionInfo.get();
		if(!isTransactionValid(trxInfo)) return;
		
		Stack<TransactionStatus> statusStack = trxInfo.getStatusStack();
		if(!isTransactionValid(statusStack)) return;
		
		int stackSize = statusStack.size();
		
		// Rolls back every level, innermost first; doRollback pops one level each pass.
		for(int i=0; i<stackSize; i++) {
			doRollback(trxInfo,statusStack);
		}
		
	}
	
	private void doRollback(TransactionInfo trxInfo , Stack<TransactionStatus> statusStack) {
		
		TransactionStatus currentStatus = statusStack.pop();
		PropagationBehavior propagation = trxInfo.getPropagationStack().pop();
		IsolationLevel isolation = trxInfo.getIsolationStack().pop();
		
		try{
			// Rollback failures are logged and swallowed, unlike commit failures, so
			// rollbackAllTransactions still pops every level and the thread state is cleared.
			transactionManager.rollback(currentStatus);
		}catch(Exception ex){
			log.error(ex,ex);
		}
		
		logTransactionRef(statusStack.size(), propagation, isolation, false);
		
		checkFinalAction(statusStack, false, propagation, isolation);
		
	}
	

	
	private TransactionInfo getTransactionInfo(){
		TransactionInfo trxInfo = transactionInfo.get();
		if(trxInfo == null) {
			trxInfo = new TransactionInfo();	
			transactionInfo.set(trxInfo);
		}
		return trxInfo;
	}
	
	private boolean isTransactionValid(TransactionInfo trxInfo) {
		if(trxInfo == null){
			if(log.isDebugEnabled()) log.debug("There is no Transaction started.");
			return false;
		}
		return true;
	}
	
	/**
	 * Besides reporting, an empty stack also removes the thread's state.
	 */
	private boolean isTransactionValid(Stack<TransactionStatus> statusStack){
		if(statusStack.isEmpty()) {
			if(log.isDebugEnabled()) log.debug("Transaction has already been ended.");
			transactionInfo.remove();
			return false;
		}
		return true;
	}
	
	private void logTransactionRef(int refCount, PropagationBehavior propagation, IsolationLevel isolation, boolean isCommitAction){
		if(log.isDebugEnabled()) {
			// begin passes a null propagation, so only the remaining count is logged for it.
			if(propagation != null && refCount > 0) {
				if(isCommitAction) {
					log.debug("SubTransaction has been committed. " + propagation + ", " + isolation);
				}else{
					log.debug("SubTransaction has been rolled back. " + propagation + ", " + isolation);
				}
			}
			log.debug("There is(are) " + refCount + " Transaction reference(s) left that should be committed or rolled back.");
		}

	}
	
	/**
	 * Clears thread state and logs the final outcome only when no level remains.
	 */
	private void checkFinalAction(Stack<TransactionStatus> statusStack, boolean isCommitAction, PropagationBehavior propagation, IsolationLevel isolation){
		if(statusStack.isEmpty()) {
			transactionInfo.remove();
			if(isCommitAction) {
				log.info("Transaction has been committed. " + propagation + ", " + isolation);
			}else{
				log.info("Transaction has been rolled back. " + propagation + ", " + isolation);
			}
		}
	}
	
	private boolean isNestedCommit(Stack<TransactionStatus> statusStack, PropagationBehavior propagation, IsolationLevel isolation) {
		
		if(statusStack.size() > 0){
			// True only for a NESTED level while outer levels are still open.
			if(propagation.equals(PropagationBehavior.PROPAGATION_NESTED)) {
				logTransactionRef(statusStack.size(), propagation, isolation, true);
				return true;
			}
		}
		return false;
	}
	
	private boolean isRollbackOnly(Stack<TransactionStatus> statusStack, TransactionStatus currentStatus, PropagationBehavior propagation) {
		
		// Checked only for the outermost level; other propagations, or a status not marked
		// rollback-only, go on to commit.
		if(statusStack.size() == 0){
			if(propagation.equals(PropagationBehavior.PROPAGATION_REQUIRED)){
				if(currentStatus.isRollbackOnly()){
					transactionManager.rollback(currentStatus);
					log.info("Transaction has been rolled back because it has been marked as rollback-only");
					transactionInfo.remove();
					return true;
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Three parallel stacks with one entry per open level; every push and pop touches all three.
	 */
	private class TransactionInfo {
		
		private Stack<TransactionStatus> statusStack = new Stack<TransactionStatus>();
		private Stack<PropagationBehavior> propagationStack = new Stack<PropagationBehavior>();
		private Stack<IsolationLevel> isolationStack = new Stack<IsolationLevel>();
		
		public Stack<TransactionStatus> getStatusStack() {
			return statusStack;
		}
		public Stack<PropagationBehavior> getPropagationStack() {
			return propagationStack;
		}
		public Stack<IsolationLevel> getIsolationStack() {
			return isolationStack;
		}
		

	}

}
