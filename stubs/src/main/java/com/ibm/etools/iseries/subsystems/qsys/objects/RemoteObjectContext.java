// Stand-in for the IBM i tools' remote object context (host, not rebuilt).
package com.ibm.etools.iseries.subsystems.qsys.objects;

public class RemoteObjectContext {
	private final QSYSObjectSubSystem subSystem;

	public RemoteObjectContext(QSYSObjectSubSystem subSystem) {
		this.subSystem = subSystem;
	}

	public QSYSObjectSubSystem getObjectSubsystem() { return subSystem; }
}
