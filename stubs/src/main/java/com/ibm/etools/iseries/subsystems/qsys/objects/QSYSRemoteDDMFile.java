// Stand-in for the IBM i tools' DDM file (host, not rebuilt).
package com.ibm.etools.iseries.subsystems.qsys.objects;

import com.ibm.etools.iseries.services.qsys.api.IQSYSDDMFile;

public class QSYSRemoteDDMFile extends QSYSRemoteObject implements IQSYSDDMFile {
	public QSYSRemoteDDMFile(String name, String type, String subType, String library, String sourceMember,
			RemoteObjectContext context) {
		super(name, type, subType, library, sourceMember, context);
	}
}
