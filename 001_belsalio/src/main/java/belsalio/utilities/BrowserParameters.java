/*
 * Holds the connection details and the selected library, file, member, type and display name for
 * one chosen remote object. Values are set only in the constructor and read back through getters,
 * since the class has no setters. printDetails writes them all to standard output between dashed
 * rules.
 */
package belsalio.utilities;

public class BrowserParameters {
	
	/**
	 * Connection identity: the subsystem's host alias, host name and user id, as filled in by
	 * PluginFileManager.setBrowserParameters.
	 */
	private String connectionName;
	private String as400IpAddress;
	private String userName;
	
	/**
	 * A type label such as Physicals, DDM or Logicals, or whatever type a caller passes.
	 */
	private String selectedType;
	private String selectedLibrary;
	private String selectedFile;
	private String selectedMember;
	/**
	 * The name to show: the file name when the member is *FIRST, otherwise the member name, as
	 * PluginFileManager computes it.
	 */
	private String editObjectName;

	
	public BrowserParameters(String connectionName,
			String as400IpAddress,
			String userName,
			String selectedType,
			String selectedLibrary,
			String selectedFile,
			String selectedMember,
			String editObjectName) {
		
		this.connectionName = connectionName;
		this.as400IpAddress = as400IpAddress;
		this.userName = userName;
		
		this.selectedType = selectedType;
		this.selectedLibrary = selectedLibrary;
		this.selectedFile = selectedFile;
		this.selectedMember = selectedMember;
		this.editObjectName = editObjectName;
	}

	public String getConnectionName() {
		return connectionName;
	}

	public String getAS400IpAddress() {
		return as400IpAddress;
	}

	public String getUserName() {
		return userName;
	}

	public String getSelectedType() {
		return selectedType;
	}

	public String getSelectedLibrary() {
		return selectedLibrary;
	}

	public String getSelectedFile() {
		return selectedFile;
	}

	public String getSelectedMember() {
		return selectedMember;
	}

	public String getEditObjectName() {
		return editObjectName;
	}

	/**
	 * Goes to System.out rather than a log4j logger, so this output ignores any log configuration.
	 */
	public void printDetails() {
		System.out.println("--------------------------------------------------------------------");
		System.out.println("connection name:       " + this.connectionName);
        System.out.println("as400 ip address:      " + this.as400IpAddress);
        System.out.println("user name:             " + this.userName);
        System.out.println("selected type:         " + this.selectedType);
        System.out.println("selected library:      " + this.selectedLibrary);
        System.out.println("selected file:         " + this.selectedFile);
        System.out.println("selected member:       " + this.selectedMember);
        System.out.println("edit object name:      " + this.editObjectName);
        System.out.println("--------------------------------------------------------------------");
	}
}
