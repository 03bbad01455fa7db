/*
 * Package-private holder for nine settings, eight strings and the int protype, read and written
 * through plain getters and setters that store and return the values unchanged.
 */
package kr.co.dormerex.greenframe.esb.tibco.cmessage.adaptor;

class Environment
{
	/**
	 * String fields start as null, so their getters return null until a setter has run.
	 */
	private String	facility;
	private String	environment;
	private String	node;
	private String	device;
	private String	command;
	private String	daemon;
	/**
	 * protype is the only primitive field, so it reads as 0, not null, before it is set.
	 */
	private int		protype;
	private String	network;
	private String	service;

	public String getFacility()
	{
		return facility;
	}

	public String getEnvironment()
	{
		return environment;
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

	/**
	 * Setters accept null and empty strings as given; nothing here validates or trims them.
	 */
	public void setFacility(String facility)
	{
		this.facility = facility;
	}

	public void setEnvironment(String environment)
	{
		this.environment = environment;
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
