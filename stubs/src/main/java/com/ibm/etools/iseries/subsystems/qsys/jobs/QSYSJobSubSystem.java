// Stand-in for the IBM i tools' job subsystem (host, not rebuilt): getServerJob gives the
// connection's server job, numbered in turn, running for the connection's user.
package com.ibm.etools.iseries.subsystems.qsys.jobs;

import com.ibm.etools.iseries.services.qsys.api.IQSYSJob;

import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.subsystems.IConnectorService;
import org.eclipse.rse.services.clientserver.messages.SystemMessageException;

public class QSYSJobSubSystem {
	private static final AtomicInteger lastJobNumber = new AtomicInteger(100000);
	private final IHost host;

	public QSYSJobSubSystem(IHost host, IConnectorService connectorService) {
		this.host = host;
	}

	public IQSYSJob getServerJob(IProgressMonitor monitor) throws SystemMessageException {
		String number = String.valueOf(lastJobNumber.incrementAndGet());
		String user = host.getDefaultUserId();
		System.out.println("SERVER JOB " + number + "/" + user + "/QZRCSRVS");
		return new IQSYSJob() {
			public String getJobNumber() { return number; }
			public String getJobName() { return "QZRCSRVS"; }
			public String getCurrentUser() { return user; }
		};
	}
}
