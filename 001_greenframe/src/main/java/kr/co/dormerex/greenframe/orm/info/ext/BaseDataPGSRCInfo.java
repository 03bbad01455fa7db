/*
 * Data object that adds position, grade, two sub-grades, two sub-quantities, a rework flag and a
 * consumed-material sequence to what BaseDataUInfo holds. Every accessor only reads or writes its
 * own field, with no checks or conversions. Unset fields keep Java defaults: 0 for position, 0.0
 * for the quantities and null for the strings and the list.
 */
package kr.co.dormerex.greenframe.orm.info.ext;

import java.util.List;

public class BaseDataPGSRCInfo extends BaseDataUInfo implements IBaseDataPGSRCInfo {

	private long position;
	private String grade;
	private String subGrades1;
	private String subGrades2;
	private double subQuantity1;
	private double subQuantity2;
	private String reworkFlag;
	private List consumedMaterialSequence;

	public BaseDataPGSRCInfo(){
		super();
	}
	
	/**
	 * Only the name is set; every other field keeps its default until its setter is called.
	 */
	public BaseDataPGSRCInfo(String id){
		super.setName(id);
	}
	
	public List getConsumedMaterialSequence() {
		return consumedMaterialSequence;
	}

	public void setConsumedMaterialSequence(List seq) {
		// Stores the caller's list reference itself, so changes to that list show through this
		// object.
		this.consumedMaterialSequence = seq;		
	}
	
	@Override
	public long getPosition() {
		return position;
	}

	@Override
	public void setPosition(long position) {
		this.position = position;
	}

	@Override
	public String getGrade() {
		return grade;
	}

	@Override
	public void setGrade(String grade) {
		this.grade = grade;
	}

	@Override
	public String getSubGrades1() {
		return subGrades1;
	}

	@Override
	public void setSubGrades1(String subGrade1) {
		this.subGrades1 = subGrade1;
	}

	@Override
	public String getSubGrades2() {
		return subGrades2;
	}

	@Override
	public void setSubGrades2(String subGrade2) {
		this.subGrades2 = subGrade2;
	}

	@Override
	public double getSubQuantity1() {
		return subQuantity1;
	}

	@Override
	public void setSubQuantity1(double subQuantity1) {
		this.subQuantity1 = subQuantity1;
	}

	@Override
	public double getSubQuantity2() {
		return subQuantity2;
	}

	@Override
	public void setSubQuantity2(double subQuantity2) {
		this.subQuantity2 = subQuantity2;
	}

	@Override
	public String getReworkFlag() {
		return reworkFlag;
	}

	@Override
	public void setReworkFlag(String reworkFlag) {
		this.reworkFlag = reworkFlag;	
	}
		
}
