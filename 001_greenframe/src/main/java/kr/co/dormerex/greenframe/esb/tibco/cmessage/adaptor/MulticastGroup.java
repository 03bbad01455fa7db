/*
 * Per-group record that pairs identity and addressing values (id, name, sequence, service,
 * network, subject) with the TIBCO Rendezvous objects opened for that group: an RV transport, a
 * certified transport, a message, and one listener of each kind. Three int flags hold the init,
 * start and CM-init status. Each field has a getter and a setter, except seq, which has only a
 * setter and is read only by toString.
 */
package kr.co.dormerex.greenframe.esb.tibco.cmessage.adaptor;

import com.tibco.tibrv.TibrvCmListener;
import com.tibco.tibrv.TibrvCmTransport;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvRvdTransport;

class MulticastGroup
{
	private int				gid			= 0;
	private String			gname		= null;
	private String			seq			= null;
	private String			service		= null;
	private String			network		= null;
	private String			subject		= null;

	/**
	 * Flags are ints that start at 0, the value of CMessageConst.CMESSAGE_FALSE, and the setters
	 * store any int without a range check.
	 */
	private int				initflag	= 0;
	private int				startflag	= 0;
	private int				cmInitflag	= 0;

	private String			cmName		= null;
	private String			ledger		= null;

	/**
	 * The class only stores these references; it neither creates nor closes transports or
	 * listeners, so disposal is left to the code that set them.
	 */
	private TibrvRvdTransport	rvtransport	= null;
	private TibrvCmTransport	cmtransport	= null;
	private TibrvMsg			message		= null;
	private TibrvListener		listener	= null;
	private TibrvCmListener		cmlistener	= null;

	public int getGid()
	{
		return gid;
	}

	public String getGname()
	{
		return gname;
	}

	public String getService()
	{
		return service;
	}

	public String getNetwork()
	{
		return network;
	}

	public String getSubject()
	{
		return subject;
	}

	public int getInitflag()
	{
		return initflag;
	}

	public int getStartflag()
	{
		return startflag;
	}

	public int getCmInitflag()
	{
		return cmInitflag;
	}

	public String getCmName()
	{
		return cmName;
	}

	public String getLedger()
	{
		return ledger;
	}

	public TibrvRvdTransport getRvtransport()
	{
		return rvtransport;
	}

	public TibrvCmTransport getCmtransport()
	{
		return cmtransport;
	}

	public TibrvMsg getMessage()
	{
		return message;
	}

	public TibrvListener getListener()
	{
		return listener;
	}

	public TibrvCmListener getCmlistener()
	{
		return cmlistener;
	}

	public void setGid(int gid)
	{
		this.gid = gid;
	}

	public void setGname(String gname)
	{
		this.gname = gname;
	}

	/**
	 * seq has no getter, so once set it appears only in toString output.
	 */
	public void setSeq(String seq)
	{
		this.seq = seq;
	}

	public void setService(String service)
	{
		this.service = service;
	}

	public void setNetwork(String network)
	{
		this.network = network;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	public void setInitflag(int initflag)
	{
		this.initflag = initflag;
	}

	public void setStartflag(int startflag)
	{
		this.startflag = startflag;
	}

	public void setCmInitflag(int cmInitflag)
	{
		this.cmInitflag = cmInitflag;
	}

	public void setCmName(String cmName)
	{
		this.cmName = cmName;
	}

	public void setLedger(String ledger)
	{
		this.ledger = ledger;
	}

	public void setRvtransport(TibrvRvdTransport rvtransport)
	{
		this.rvtransport = rvtransport;
	}

	public void setCmtransport(TibrvCmTransport cmtransport)
	{
		this.cmtransport = cmtransport;
	}

	public void setMessage(TibrvMsg message)
	{
		this.message = message;
	}

	public void setListener(TibrvListener listener)
	{
		this.listener = listener;
	}

	public void setCmlistener(TibrvCmListener cmlistener)
	{
		this.cmlistener = cmlistener;
	}

	/**
	 * Prints only gid, gname, seq, service and network; subject, the flags and the RV objects are
	 * left out, so the output does not show whether the group is started.
	 */
	public String toString()
	{
		return "[MulticastGroup]" + "gid=" + gid + ",gname=" + gname + ",seq=" + seq + ",service=" + service + ",network="
				+ network;
	}
}
