/*
 * Contract for a data object that carries a typed, settable key.
 */
package kr.co.dormerex.greenframe.orm.info;

public interface DataInfo<KEY extends KeyInfo> {
	
	public KEY getKey();
	
	public void setKey(KEY key);
}
