/*
 * Generic DAO base that takes its ORM operations from OrmStandardEngine and adds a Commons Logging
 * logger named after the runtime subclass.
 */
package kr.co.dormerex.greenframe.orm.service;

import kr.co.dormerex.greenframe.orm.OrmStandardEngine;
import kr.co.dormerex.greenframe.orm.info.DataInfo;
import kr.co.dormerex.greenframe.orm.info.KeyInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class  CommonServiceDAO< KEY extends KeyInfo, DATA extends DataInfo > extends OrmStandardEngine<KEY, DATA>{

	/**
	 * Logging Type
	 */
	protected  Log		log		= LogFactory.getLog( this.getClass() );	
	
}
