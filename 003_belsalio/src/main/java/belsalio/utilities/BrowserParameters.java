/*
 * Holds the connection, user and selection details that PluginFileManager.getBrowserParameters
 * hands to the open actions. The actions read the file and member names from it to build the
 * browser call. All seven strings are set once in the constructor and only read afterwards, and
 * printDetails writes them to standard output.
 */
package belsalio.utilities;

public class BrowserParameters {

  private String connectionName;
  private String as400Location;
  private String userName;
  private String selectedType;
  private String selectedLibrary;
  private String selectedFile;
  private String selectedMember;

  /**
   * Standard constructor
   */
  public BrowserParameters(String connectionName, String as400Location, String userName,
      String selectedType, String selectedLibrary, String selectedFile, String selectedMember) {
    // Values are stored as given, with no null or blank check, so each getter returns exactly what
    // was passed.
    this.connectionName = connectionName;
    this.as400Location = as400Location;
    this.userName = userName;
    this.selectedType = selectedType;
    this.selectedLibrary = selectedLibrary;
    this.selectedFile = selectedFile;
    this.selectedMember = selectedMember;
  }

  public String getConnectionName() {
    return connectionName;
  }

  public String getAS400Location() {
    return as400Location;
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

  /**
   * OpenQSYSRemoteObject appends a dot and an extension to this name, while OpenQSYSRemoteMember
   * passes it unchanged.
   */
  public String getSelectedFile() {
    return selectedFile;
  }

  public String getSelectedMember() {
    return selectedMember;
  }

  /**
   * Prints every field between two dashed rules, labelling as400Location as an IP address.
   */
  public void printDetails() {
    System.out.println("--------------------------------------------------------------------");
    System.out.println("connection name:       " + connectionName);
    System.out.println("as400 ip address:      " + as400Location);
    System.out.println("user name:             " + userName);
    System.out.println("selected type:         " + selectedType);
    System.out.println("selected library:      " + selectedLibrary);
    System.out.println("selected file:         " + selectedFile);
    System.out.println("selected member:       " + selectedMember);
    System.out.println("--------------------------------------------------------------------");
  }

}
