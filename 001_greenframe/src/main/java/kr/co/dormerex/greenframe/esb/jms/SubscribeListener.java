/*
 * Forces publish/subscribe mode and ignores setPubSubNoLocal's argument, always passing true.
 */
package kr.co.dormerex.greenframe.esb.jms;

/**
 * JMS 메시지 Topic Subscribe
 * 
 */
public class SubscribeListener extends DefaultListener{
	
	public SubscribeListener() {
		this.setPubSubDomain(true);
	}

	@Override
	public void setPubSubNoLocal(boolean pubSubNoLocal) {
		super.setPubSubNoLocal(true);
	}

}
