// Stand-in for the IBM i tools' data member (host, not rebuilt).
package com.ibm.etools.iseries.subsystems.qsys.objects;

public class QSYSRemoteDataMember extends QSYSRemoteMember {
	public QSYSRemoteDataMember(String name, String type, String subType, String library, String file,
			RemoteObjectContext context) {
		super(name, type, subType, library, file, context);
	}
}
