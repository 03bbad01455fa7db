package kr.co.dormerex.greenframe.orm.info.ext;

import java.util.List;

/**
 * 업데이트 작업을 수행하는 정보가 되는 경우 이 클래스를 기반으로 작성한다.
 * 
 */
public interface IBaseDataCInfo extends IBaseDataUInfo {
	
	/**
	 * Adds the consumed material sequence to the name and udfs contract.
	 */
	public List getConsumedMaterialSequence();

	public void setConsumedMaterialSequence(List seq);

}
