// Stand-in for RSE's system message exception (host, not rebuilt).
package org.eclipse.rse.services.clientserver.messages;

public class SystemMessageException extends Exception {
	public SystemMessageException(String message) {
		super(message);
	}
}
