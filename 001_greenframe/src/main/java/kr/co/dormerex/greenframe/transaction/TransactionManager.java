/*
 * Begins, commits and rolls back transactions, one level or all levels, and reports automatic
 * management.
 */
package kr.co.dormerex.greenframe.transaction;

public interface TransactionManager {
	
	public void beginTransaction();
	
	public void commitTransaction();
	
	public void rollbackTransaction();

	public void commitAllTransactions();
	
	public void rollbackAllTransactions();
	
	public boolean isAutoManaged();
}
