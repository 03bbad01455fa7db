/*
 * Adds immediate commit and rollback operations to the base transaction contract.
 */
package kr.co.dormerex.greenframe.transaction;

public interface NTAutoConnectionManager extends TransactionManager {

	public void commitImmediately();
	
	public void rollbackImmediately();
	
}
