// Stand-in for RSE's host connection (host, not rebuilt).
package org.eclipse.rse.core.model;

public interface IHost {
	String getDefaultUserId();
}
