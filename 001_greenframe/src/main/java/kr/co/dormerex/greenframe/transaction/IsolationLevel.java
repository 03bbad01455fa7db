package kr.co.dormerex.greenframe.transaction;

/**
 * Transaction isolation levels. 
 */
public enum IsolationLevel {

	/** 기본 격리 수준을 사용함. */
	ISOLATION_DEFAULT(-1),
	
	/**
	 * Values match the java.sql.Connection TRANSACTION_* constants; -1 matches Spring's
	 * ISOLATION_DEFAULT.
	 */
	ISOLATION_READ_UNCOMMITTED(1),
	
	ISOLATION_READ_COMMITTED(2),
	
	ISOLATION_REPEATABLE_READ(4),
	
	ISOLATION_SERIALIZABLE(8);
	
	private int level;
	
	/**
	 * Return the integer value of this isolation level, compatible with the {@link java.sql.Connection}
	 * constants.
	 */
	public int value() {
		return this.level;
	}
	
	IsolationLevel(int value){
		this.level = value;
	}

}
