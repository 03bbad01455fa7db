package kr.co.dormerex.greenframe.orm.info.ext;

import java.util.Map;

/**
 * 업데이트 작업을 수행하는 정보가 되는 경우 이 클래스를 기반으로 작성한다.
 * 
 */
public interface IBaseDataUInfo {
	
	public String getName();
	
	public void setName(String name);
	
	/**
	 * Udfs is a String-to-String map; values are not typed objects.
	 */
	public Map<String, String> getUdfs();
	
	public void setUdfs(Map<String, String> udfs);

}
