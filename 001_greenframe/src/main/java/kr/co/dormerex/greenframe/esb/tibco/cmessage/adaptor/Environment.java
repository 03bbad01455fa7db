package kr.co.dormerex.greenframe.esb.tibco.cmessage.adaptor;

/**
 * Plain settings holder. Strings start null and protype starts 0, and no setter validates its
 * value.
 */
class Environment
{
	private String	facility;
	private String	Environment;
	private String	node;
	private String	device;
	private String	command;
	private String	daemon;
	private int		protype;
	private String	network;
	private String	service;

	public String getFacility()
	{
		return facility;
	}

	public String getEnvironment()
	{
		return Environment;
	}

	public String getNode()
	{
		return node;
	}

	public String getDevice()
	{
		return device;
	}

	public String getCommand()
	{
		return command;
	}

	public String getDaemon()
	{
		return daemon;
	}

	public int getProtype()
	{
		return protype;
	}

	public void setFacility(String facility)
	{
		this.facility = facility;
	}

	public void setEnvironment(String environment)
	{
		// The parameter differs from the field only in case. Giving it the same name would turn
		// this line into a self-assignment.
		Environment = environment;
	}

	public void setNode(String node)
	{
		this.node = node;
	}

	public void setDevice(String device)
	{
		this.device = device;
	}

	public void setCommand(String command)
	{
		this.command = command;
	}

	public void setDaemon(String daemon)
	{
		this.daemon = daemon;
	}

	public void setProtype(int protype)
	{
		this.protype = protype;
	}

	public String getNetwork()
	{
		return network;
	}

	public void setNetwork(String network)
	{
		this.network = network;
	}

	public String getService()
	{
		return service;
	}

	public void setService(String service)
	{
		this.service = service;
	}

}
