// Stand-in for RSE's connector service (host, not rebuilt).
package org.eclipse.rse.core.subsystems;

public interface IConnectorService {
}
