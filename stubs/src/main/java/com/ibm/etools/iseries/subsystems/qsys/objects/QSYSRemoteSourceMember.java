// Stand-in for the IBM i tools' source member (host, not rebuilt).
package com.ibm.etools.iseries.subsystems.qsys.objects;

public class QSYSRemoteSourceMember extends QSYSRemoteMember {
	public QSYSRemoteSourceMember(String name, String type, String subType, String library, String file,
			RemoteObjectContext context) {
		super(name, type, subType, library, file, context);
	}
}
