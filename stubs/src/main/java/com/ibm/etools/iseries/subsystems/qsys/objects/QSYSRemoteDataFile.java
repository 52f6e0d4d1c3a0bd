// Stand-in for the IBM i tools' data file (host, not rebuilt).
package com.ibm.etools.iseries.subsystems.qsys.objects;

import com.ibm.etools.iseries.services.qsys.api.IQSYSDataFile;

public class QSYSRemoteDataFile extends QSYSRemoteObject implements IQSYSDataFile {
	public QSYSRemoteDataFile(String name, String type, String subType, String library, String sourceMember,
			RemoteObjectContext context) {
		super(name, type, subType, library, sourceMember, context);
	}
}
