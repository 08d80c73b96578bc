/*
 * Event holding an operation name and a target string; isTicketAdded reports whether the operation
 * is TicketAdded.
 */
package com.dorviza.server.install;

public final class AE_TEvent {
    public static final String sOpTicketAdded="TicketAdded";

	private String iOp;
	private String iTgt;
	
	AE_TEvent(String op, String tgt) {
		iOp = op;
		iTgt = tgt;
	}
	
	public String getTarget() {
		return iTgt;
	}
	public boolean isTicketAdded() {
		return sOpTicketAdded.equals(iOp);
	}
	
}
