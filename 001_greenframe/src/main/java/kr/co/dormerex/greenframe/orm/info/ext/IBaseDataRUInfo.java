package kr.co.dormerex.greenframe.orm.info.ext;

/**
 * 업데이트 작업을 수행하는 정보가 되는 경우 이 클래스를 기반으로 작성한다.
 * 
 */
public interface IBaseDataRUInfo extends IBaseDataUInfo {

	/**
	 * Same rework flag accessors as IBaseDataPGSRCInfo, typed as String.
	 */
	public String getReworkFlag();
	
	public void setReworkFlag(String reworkFlag);
}
