/*
 * Data object that adds a consumed-material sequence list to what BaseDataUInfo inherits;
 * constructors taking an id store it as the name.
 */
package kr.co.dormerex.greenframe.orm.info.ext;

import java.util.List;

public class BaseDataCInfo extends BaseDataUInfo implements IBaseDataCInfo {

	private List consumedMaterialSequence;

	public BaseDataCInfo(){
		
	}
	
	public BaseDataCInfo(String id){
		super.setName(id);
	}
	
	public BaseDataCInfo(String id, List consumedMaterialSequence){
		super.setName(id);
		// The list reference is kept as given, so later changes to the caller's list show here.
		this.consumedMaterialSequence = consumedMaterialSequence;
	}

	@Override
	public List getConsumedMaterialSequence() {
		return consumedMaterialSequence;
	}

	@Override
	public void setConsumedMaterialSequence(List consumedMaterialSequence) {
		this.consumedMaterialSequence = consumedMaterialSequence;
	}
}
