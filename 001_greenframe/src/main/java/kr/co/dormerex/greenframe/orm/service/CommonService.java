package kr.co.dormerex.greenframe.orm.service;

import java.util.List;

import kr.co.dormerex.greenframe.exception.greenFrameDBErrorSignal;
import kr.co.dormerex.greenframe.orm.info.DataInfo;
import kr.co.dormerex.greenframe.orm.info.KeyInfo;

/**
 * Contract for one table: KEY picks a row and DATA carries it. Every method reports database
 * failures as greenFrameDBErrorSignal.
 */
public interface CommonService< KEY extends KeyInfo, DATA extends DataInfo> {

	/**
	 * select
	 * 화면상에 select 기능이 필요한 경우 dataInfo를 반환하여 결과를 출력한다.
	 * @param 	condition					where 조건 statemente
	 * @param 	bindSet						query where 조건에서 사용될 binding 값
	 * @param 	dataClass						반환해야 될 DataInfo 정보
	 * @return	DataInfo list
	 * @throws 	greenFrameDBErrorSignal		DB에 select할때 exception 발생시
	 */
	public List<DATA> select(String condition, Object[] bindSet, Class<?> dataClass) throws greenFrameDBErrorSignal;
	/**
	 * Key lookups take the KEY type fixed for this service, not free conditions.
	 */
	public DATA selectByKey(KEY key) throws greenFrameDBErrorSignal;
	public DATA selectByKeyForUpdate(KEY key) throws greenFrameDBErrorSignal;
	
	public int update(DATA info) throws greenFrameDBErrorSignal;
	/**
	 * List overloads return an int array rather than a single count.
	 */
	public int[] update(List<DATA> infoList) throws greenFrameDBErrorSignal;
	
	/**
	 * update
	 * update 기능이 필요한 경우 data를 update 한다.
	 * @param 	info						업데이트 해야 될 DataInfo 정보
	 * @param 	condition					where 조건 statemente
	 * @param 	bindSet						query where 조건에서 사용될 binding 값
	 * @return	결과 정수값
	 * @throws 	greenFrameDBErrorSignal	DB에 업데이트 할때 exception 발생시
	 */
	public int update(DATA info, String condition, Object[] bindSet) throws greenFrameDBErrorSignal;
		
	public int insert(DATA info) throws greenFrameDBErrorSignal;
	public int[] insert(List<DATA> infoList) throws greenFrameDBErrorSignal;

	public int delete(KEY key) throws greenFrameDBErrorSignal;
	/**
	 * The condition-based delete also needs dataClass, unlike delete by key.
	 */
	public int[] delete(List<KEY> keyList) throws greenFrameDBErrorSignal;
	
	/**
	 * delete
	 * delete 기능이 필요한 경우 data를 delete 한다.
	 * @param 	condition					where 조건 statemente
	 * @param 	bindSet						binding 값
	 * @param	dataClass					데이터 클래스
	 * @return	결과 정수값
	 * @throws	greenFrameDBErrorSignal	DB에 delete 할때 exception 발생시
	 */
	public int delete(String condition, Object[] bindSet, Class<?> dataClass) throws greenFrameDBErrorSignal;
	
}
