// Stand-in for the IBM i tools' object subsystem (host, not rebuilt): one connection of the Remote
// Systems view, its name, host address and signed-on user.
package com.ibm.etools.iseries.subsystems.qsys.objects;

import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.subsystems.IConnectorService;

public class QSYSObjectSubSystem {
	private final String connectionName, hostName, userId;
	private final IConnectorService connectorService = new IConnectorService() { };

	public QSYSObjectSubSystem(String connectionName, String hostName, String userId) {
		this.connectionName = connectionName;
		this.hostName = hostName;
		this.userId = userId;
	}

	public String getHostName() { return hostName; }
	public String getHostAliasName() { return connectionName; }
	public String getUserId() { return userId; }
	public IHost getHost() { return () -> userId; }
	public IConnectorService getConnectorService() { return connectorService; }
}
