package kr.co.dormerex.greenframe.orm.info.ext;

/**
 * 업데이트 작업을 수행하는 정보가 되는 경우 이 클래스를 기반으로 작성한다.
 * 
 */
public class BaseDataRUInfo  extends BaseDataUInfo implements IBaseDataUInfo {
	/**
	 * Declares IBaseDataUInfo only, so instances are not IBaseDataRUInfo.
	 */
	private String reworkFlag;

	public String getReworkFlag() {
		return reworkFlag;
	}

	public void setReworkFlag(String reworkFlag) {
		this.reworkFlag = reworkFlag;
	}
}
