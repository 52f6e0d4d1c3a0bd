// Stand-in for the IBM i tools' logical file (host, not rebuilt).
package com.ibm.etools.iseries.subsystems.qsys.objects;

import com.ibm.etools.iseries.services.qsys.api.IQSYSLogicalFile;

public class QSYSRemoteLogicalFile extends QSYSRemoteObject implements IQSYSLogicalFile {
	public QSYSRemoteLogicalFile(String name, String type, String subType, String library, String sourceMember,
			RemoteObjectContext context) {
		super(name, type, subType, library, sourceMember, context);
	}
}
