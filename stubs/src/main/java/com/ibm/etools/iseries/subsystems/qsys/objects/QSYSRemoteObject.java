// Stand-in for the IBM i tools' remote object (host, not rebuilt): one object of the Remote Systems
// view, built by host.WorkbenchHost from its arguments.
package com.ibm.etools.iseries.subsystems.qsys.objects;

public class QSYSRemoteObject {
	private final String name, type, subType, library, sourceMember;
	private final RemoteObjectContext context;

	public QSYSRemoteObject(String name, String type, String subType, String library, String sourceMember,
			RemoteObjectContext context) {
		this.name = name;
		this.type = type;
		this.subType = subType;
		this.library = library;
		this.sourceMember = sourceMember;
		this.context = context;
	}

	public String getName() { return name; }
	public String getType() { return type; }
	public String getSubType() { return subType; }
	public String getLibrary() { return library; }
	public String getSourceMember() { return sourceMember; }
	public RemoteObjectContext getRemoteObjectContext() { return context; }
}
