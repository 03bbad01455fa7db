/*
 * Seven propagation modes, each carrying a fixed int code from 0 to 6 that value() returns.
 */
package kr.co.dormerex.greenframe.transaction;

/**
 * Transaction propagation behaviors.
 */
public enum PropagationBehavior {

	/**
	 * Values match Spring's TransactionDefinition PROPAGATION_* constants.
	 */
	PROPAGATION_REQUIRED(0),
	
	PROPAGATION_SUPPORTS(1),
	
	PROPAGATION_MANDATORY(2),
	
	PROPAGATION_REQUIRES_NEW(3),
	
	PROPAGATION_NOT_SUPPORTED(4),
	
	PROPAGATION_NEVER(5),
	
	PROPAGATION_NESTED(6);
	
	private int behavior;
	
	/**
	 * Return the integer value of this propagation behavior, compatible with Spring's
	 * TransactionDefinition constants.
	 */
	public int value() {
		return this.behavior;
	}
	
	/**
	 * Enum constructors are implicitly private, and each constant passes its code here exactly
	 * once.
	 */
	PropagationBehavior(int value){
		this.behavior = value;
	}

}
