/*
 * Package-private record of one remote daemon's IP and its TCP and HTTP ports, all held as strings
 * that stay null until set, so the ports get no numeric range check here.
 */
package kr.co.dormerex.greenframe.esb.tibco.cmessage.adaptor;

class RemoteDaemonServer
{
	private String	ip			= null;

	private String	tcpPort		= null;

	private String	httpPort	= null;

	public String getIp()
	{
		return ip;
	}

	public String getTcpPort()
	{
		return tcpPort;
	}

	public String getHttpPort()
	{
		return httpPort;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public void setTcpPort(String tcpPort)
	{
		this.tcpPort = tcpPort;
	}

	public void setHttpPort(String httpPort)
	{
		this.httpPort = httpPort;
	}
}
