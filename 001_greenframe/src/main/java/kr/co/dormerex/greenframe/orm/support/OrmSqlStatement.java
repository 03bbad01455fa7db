/*
 * Mutable holder pairing an SQL query string with the values bound to its placeholders.
 */
package kr.co.dormerex.greenframe.orm.support;

public class OrmSqlStatement {

	private String query;
	private Object[] bindSet;

	public OrmSqlStatement(String query, Object[] bindSet) {
		this.query = query;
		// The array reference is kept, not copied.
		this.bindSet = bindSet;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public Object[] getBindSet() {
		return bindSet;
	}

	public void setBindSet(Object[] bindSet) {
		this.bindSet = bindSet;
	}

}
