/*
 * Extends the basic transaction contract with begin overloads that set any mix of propagation
 * behavior, isolation level and timeout, plus getters for those three settings.
 */
package kr.co.dormerex.greenframe.transaction;

public interface GreenFrameTransactionManager extends TransactionManager {
	
	/************************ Timeout 설정 **************************/
	public void beginTransaction(int timeout);
	
	/************************ PropagationBehavior 설정 **************************/
	public void beginTransaction(PropagationBehavior propagation);
	public void beginTransaction(PropagationBehavior propagation, int timeout);
	
	/************************ IsolationLevel 설정 **************************/
	public void beginTransaction(IsolationLevel isolationLevel);
	public void beginTransaction(IsolationLevel isolationLevel, int timeout);
	
	/************************ PropagationBehavior , IsolationLevel 설정 **************************/
	public void beginTransaction(PropagationBehavior propagation, IsolationLevel isolationLevel);
	/**
	 * The fullest overload; in GreenFrameTransactionManagerImpl every other begin variant ends
	 * here, with omitted arguments filled from the configured defaults.
	 */
	public void beginTransaction(PropagationBehavior propagation, IsolationLevel isolationLevel, int timeout);
	
	/************************  get Propagation Behavior value **************************/
	public String getPropagationBehavior();
	
	/************************  get Isolation Level value **************************/
	public String getIsolationLevel();
	
	/************************  get Transaction Timeout value **************************/
	public int getTransactionTimeout();
}
