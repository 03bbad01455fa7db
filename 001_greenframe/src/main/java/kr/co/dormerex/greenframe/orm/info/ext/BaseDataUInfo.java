/*
 * Mutable holder of a name and a string-to-string udfs map. setUdfs keeps the given map itself, so
 * later changes to it show through getUdfs.
 */
package kr.co.dormerex.greenframe.orm.info.ext;

import java.util.Map;

/**
 * Holder of name and udfs, the base of the other info classes of this package.
 */
public class BaseDataUInfo implements IBaseDataUInfo {

	private String name;
	private Map<String, String> udfs;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Map<String, String> getUdfs() {
		return udfs;
	}

	public void setUdfs(Map<String, String> udfs) {
		this.udfs = udfs;
	}
}
