/*
 * Contract for a data object carrying position, grade, two sub-grades, two sub-quantities, a
 * rework flag and a consumed-material sequence, on top of the name and user-defined fields of
 * IBaseDataUInfo.
 */
package kr.co.dormerex.greenframe.orm.info.ext;

import java.util.List;

public interface IBaseDataPGSRCInfo extends IBaseDataUInfo {
	
	public String getReworkFlag();
	public void setReworkFlag(String reworkFlag);
	
	public List getConsumedMaterialSequence();
	public void setConsumedMaterialSequence(List seq);

	public long getPosition();

	public void setPosition(long position);

	public String getGrade();
	
	public void setGrade(String grade);
	
	public String getSubGrades1();
	
	public void setSubGrades1(String subGrade1);
	
	public String getSubGrades2();
	
	public void setSubGrades2(String subGrade2);
	
	public double getSubQuantity1();
	
	public void setSubQuantity1(double subQuantity1);
	
	public double getSubQuantity2();
	
	public void setSubQuantity2(double subQuantity2);
}
