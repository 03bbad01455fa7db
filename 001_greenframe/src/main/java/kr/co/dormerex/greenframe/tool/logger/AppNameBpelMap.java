/*
 * Keeps BPEL logging entities as a stack on an ArrayList: add pushes, getLastBpelLoggingEntity
 * peeks and removeLastBpelLoggingEntity pops. Both reads return null on an empty stack instead of
 * throwing.
 */
package kr.co.dormerex.greenframe.tool.logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The open BPEL runs of one app and thread, newest last; nested runs stack up.
 */
public class AppNameBpelMap {

	private List<BpelLoggingEntity> bpelList = new ArrayList<BpelLoggingEntity>();

	public void add(BpelLoggingEntity bpelLoggingEntity)
	{
		// Null entities are accepted and later come back from the reads like any other entity.
		bpelList.add(bpelLoggingEntity);
	}

	/**
	 * The newest run, or null when there is none.
	 */
	public BpelLoggingEntity getLastBpelLoggingEntity()
	{
		if (bpelList.isEmpty())
			return null;
		return bpelList.get(bpelList.size() - 1);
	}

	/**
	 * Takes off and returns the newest run, or null when there is none.
	 */
	public BpelLoggingEntity removeLastBpelLoggingEntity()
	{
		if (bpelList.isEmpty())
			return null;
		return bpelList.remove(bpelList.size() - 1);
	}
}
