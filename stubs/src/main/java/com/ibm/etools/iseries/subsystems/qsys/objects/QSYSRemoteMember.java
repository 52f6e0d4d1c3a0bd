// Stand-in for the IBM i tools' file member (host, not rebuilt): its name is the member's, getFile
// names the file that holds it.
package com.ibm.etools.iseries.subsystems.qsys.objects;

public class QSYSRemoteMember extends QSYSRemoteObject {
	private final String file;

	public QSYSRemoteMember(String name, String type, String subType, String library, String file,
			RemoteObjectContext context) {
		super(name, type, subType, library, "", context);
		this.file = file;
	}

	public String getFile() { return file; }
}
