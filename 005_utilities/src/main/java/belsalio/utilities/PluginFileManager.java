/*
 * Turns an IBM i object selected in the Remote System Explorer into a BrowserParameters record and
 * supplies a few helpers for reaching a web endpoint. Each run method does the same thing. It
 * reads the library, file and name from the object, and the host name, alias and user ID from the
 * object's subsystem. It then logs these details, stores the new record as the current one and
 * appends it to a shared list. The other helpers read a host address from a properties file under
 * the user's home, check whether a string is "localhost" or a dotted IPv4 address, fetch text from
 * a URL and return a fixed port. The logger is static and null until initializeLogger runs, so
 * initializeLogger must be called before any method that reaches a logger call.
 */
package belsalio.utilities;

import com.ibm.etools.iseries.services.qsys.api.IQSYSDDMFile;
import com.ibm.etools.iseries.services.qsys.api.IQSYSDataFile;
import com.ibm.etools.iseries.services.qsys.api.IQSYSLogicalFile;
import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSObjectSubSystem;
import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteDDMFile;
import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteDataFile;
import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteLogicalFile;
import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteMember;
import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteObject;
import com.ibm.etools.iseries.subsystems.qsys.objects.RemoteObjectContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.eclipse.rse.ui.SystemBasePlugin;
import org.eclipse.swt.widgets.Shell;

public class PluginFileManager
{
  /**
   * The record built by the most recent run call on the single instance; each run call replaces
   * it.
   */
  private BrowserParameters browserParameters;
  /**
   * Shared by the class and null until initializeLogger assigns it.
   */
  private static Logger logger;
  /**
   * Created lazily by getInstance and never reset, so all callers share one instance, one current
   * record and one list.
   */
  private static PluginFileManager pluginFileManager;
  /**
   * Grows by one entry on every run call and is never cleared here, so running the same object
   * twice adds two equal entries.
   */
  private Vector<BrowserParameters> browserParametersList;

  /**
   * Private so that instances can only come from getInstance.
   */
  private PluginFileManager()
  {
    browserParametersList = new Vector<BrowserParameters>();
  }

  /**
   * Synchronized so that two threads making the first call at the same time cannot create two
   * instances.
   */
  public static synchronized PluginFileManager getInstance()
  {
    if (pluginFileManager == null)
    {
      pluginFileManager = new PluginFileManager();
    }
    return pluginFileManager;
  }

  /**
   * The name comes from getSourceMember and the file from getName, and the record is filed under
   * the "Physicals" category.
   */
  public void runSelectedDataFile(IQSYSDataFile selectedFile)
  {
    String name = selectedFile.getSourceMember();
    String file = selectedFile.getName();
    String library = selectedFile.getLibrary();
    // The cast reaches the remote context through the concrete class, so an IQSYSDataFile that is
    // not a QSYSRemoteDataFile throws ClassCastException here.
    RemoteObjectContext remoteObjectContext = (RemoteObjectContext) ((QSYSRemoteDataFile) selectedFile).getRemoteObjectContext();
    QSYSObjectSubSystem subSystem = remoteObjectContext.getObjectSubsystem();
    String ipAddress = subSystem.getHostName();
    String connectionName = subSystem.getHostAliasName();
    String userId = subSystem.getUserId();
    logger.debug("----------------------------------------------");
    logger.debug("Physicals");
    logger.debug("name            " + name);
    logger.debug("file            " + file);
    logger.debug("library         " + library);
    logger.debug("ip address      " + ipAddress);
    logger.debug("connection name " + connectionName);
    logger.debug("userId          " + userId);
    logger.debug("----------------------------------------------");
    // Constructor order is connection alias, host name, user ID, category label, library, file,
    // name; the category label is the only value that differs between the run methods.
    browserParameters = new BrowserParameters(connectionName, ipAddress, userId, "Physicals", library, file, name);
    browserParametersList.add(browserParameters);

  }

  /**
   * Follows the same steps as runSelectedDataFile, but casts to QSYSRemoteDDMFile and uses the
   * "DDM" category.
   */
  public void runSelectedDDMFile(IQSYSDDMFile selectedFile)
  {
    String name = selectedFile.getSourceMember();
    String file = selectedFile.getName();
    String library = selectedFile.getLibrary();
    RemoteObjectContext remoteObjectContext = (RemoteObjectContext) ((QSYSRemoteDDMFile) selectedFile).getRemoteObjectContext();
    QSYSObjectSubSystem subSystem = remoteObjectContext.getObjectSubsystem();
    String ipAddress = subSystem.getHostName();
    String connectionName = subSystem.getHostAliasName();
    String userId = subSystem.getUserId();
    logger.debug("----------------------------------------------");
    logger.debug("DDM");
    logger.debug("name            " + name);
    logger.debug("file            " + file);
    logger.debug("library         " + library);
    logger.debug("ip address      " + ipAddress);
    logger.debug("connection name " + connectionName);
    logger.debug("userId          " + userId);
    logger.debug("----------------------------------------------");
    browserParameters = new BrowserParameters(connectionName, ipAddress, userId, "DDM", library, file, name);
    browserParametersList.add(browserParameters);

  }

  /**
   * Follows the same steps, but casts to QSYSRemoteLogicalFile and uses the "Logicals" category.
   */
  public void runSelectedLogicalFile(IQSYSLogicalFile selectedFile)
  {
    String name = selectedFile.getSourceMember();
    String file = selectedFile.getName();
    String library = selectedFile.getLibrary();
    RemoteObjectContext remoteObjectContext = (RemoteObjectContext) ((QSYSRemoteLogicalFile) selectedFile).getRemoteObjectContext();
    QSYSObjectSubSystem subSystem = remoteObjectContext.getObjectSubsystem();
    String ipAddress = subSystem.getHostName();
    String connectionName = subSystem.getHostAliasName();
    String userId = subSystem.getUserId();
    logger.debug("----------------------------------------------");
    logger.debug("Logicals");
    logger.debug("name            " + name);
    logger.debug("file            " + file);
    logger.debug("library         " + library);
    logger.debug("ip address      " + ipAddress);
    logger.debug("connection name " + connectionName);
    logger.debug("userId          " + userId);
    logger.debug("----------------------------------------------");
    browserParameters = new BrowserParameters(connectionName, ipAddress, userId, "Logicals", library, file, name);
    browserParametersList.add(browserParameters);

  }

  /**
   * Takes the concrete QSYSRemoteObject, so only the returned context is cast; the record gets the
   * "Data Areas" category.
   */
  public void runSelectedDataAreaFile(QSYSRemoteObject selectedFile)
  {
    String name = selectedFile.getSourceMember();
    String file = selectedFile.getName();
    String library = selectedFile.getLibrary();
    RemoteObjectContext remoteObjectContext = (RemoteObjectContext) selectedFile.getRemoteObjectContext();
    QSYSObjectSubSystem subSystem = remoteObjectContext.getObjectSubsystem();
    String ipAddress = subSystem.getHostName();
    String connectionName = subSystem.getHostAliasName();
    String userId = subSystem.getUserId();
    logger.debug("----------------------------------------------");
    logger.debug("Data Areas");
    logger.debug("name            " + name);
    logger.debug("file            " + file);
    logger.debug("library         " + library);
    logger.debug("ip address      " + ipAddress);
    logger.debug("connection name " + connectionName);
    logger.debug("userId          " + userId);
    logger.debug("----------------------------------------------");
    browserParameters = new BrowserParameters(connectionName, ipAddress, userId, "Data Areas", library, file, name);
    browserParametersList.add(browserParameters);

  }

  /**
   * Same steps as the data area method, using the "Data Queues" category.
   */
  public void runSelectedDataQueueFile(QSYSRemoteObject selectedFile)
  {
    String name = selectedFile.getSourceMember();
    String file = selectedFile.getName();
    String library = selectedFile.getLibrary();
    RemoteObjectContext remoteObjectContext = (RemoteObjectContext) selectedFile.getRemoteObjectContext();
    QSYSObjectSubSystem subSystem = remoteObjectContext.getObjectSubsystem();
    String ipAddress = subSystem.getHostName();
    String connectionName = subSystem.getHostAliasName();
    String userId = subSystem.getUserId();
    logger.debug("----------------------------------------------");
    logger.debug("Data Queues");
    logger.debug("name            " + name);
    logger.debug("file            " + file);
    logger.debug("library         " + library);
    logger.debug("ip address      " + ipAddress);
    logger.debug("connection name " + connectionName);
    logger.debug("userId          " + userId);
    logger.debug("----------------------------------------------");
    browserParameters = new BrowserParameters(connectionName, ipAddress, userId, "Data Queues", library, file, name);
    browserParametersList.add(browserParameters);

  }

  /**
   * Same steps as the data area method, using the "Journals" category.
   */
  public void runSelectedJournalFile(QSYSRemoteObject selectedFile)
  {
    String name = selectedFile.getSourceMember();
    String file = selectedFile.getName();
    String library = selectedFile.getLibrary();
    RemoteObjectContext remoteObjectContext = (RemoteObjectContext) selectedFile.getRemoteObjectContext();
    QSYSObjectSubSystem subSystem = remoteObjectContext.getObjectSubsystem();
    String ipAddress = subSystem.getHostName();
    String connectionName = subSystem.getHostAliasName();
    String userId = subSystem.getUserId();
    logger.debug("----------------------------------------------");
    logger.debug("Journals");
    logger.debug("name            " + name);
    logger.debug("file            " + file);
    logger.debug("library         " + library);
    logger.debug("ip address      " + ipAddress);
    logger.debug("connection name " + connectionName);
    logger.debug("userId          " + userId);
    logger.debug("----------------------------------------------");
    browserParameters = new BrowserParameters(connectionName, ipAddress, userId, "Journals", library, file, name);
    browserParametersList.add(browserParameters);

  }

  /**
   * Same steps as the data area method, using the "Applications" category.
   */
  public void runSelectedApplication(QSYSRemoteObject selectedFile)
  {
    String name = selectedFile.getSourceMember();
    String file = selectedFile.getName();
    String library = selectedFile.getLibrary();
    RemoteObjectContext remoteObjectContext = (RemoteObjectContext) selectedFile.getRemoteObjectContext();
    QSYSObjectSubSystem subSystem = remoteObjectContext.getObjectSubsystem();
    String ipAddress = subSystem.getHostName();
    String connectionName = subSystem.getHostAliasName();
    String userId = subSystem.getUserId();
    logger.debug("----------------------------------------------");
    logger.debug("Applications");
    logger.debug("name            " + name);
    logger.debug("file            " + file);
    logger.debug("library         " + library);
    logger.debug("ip address      " + ipAddress);
    logger.debug("connection name " + connectionName);
    logger.debug("userId          " + userId);
    logger.debug("----------------------------------------------");
    browserParameters = new BrowserParameters(connectionName, ipAddress, userId, "Applications", library, file, name);
    browserParametersList.add(browserParameters);

  }

  /**
   * Same steps as the data area method, using the "User Spaces" category.
   */
  public void runSelectedUserSpaceFile(QSYSRemoteObject selectedFile)
  {
    String name = selectedFile.getSourceMember();
    String file = selectedFile.getName();
    String library = selectedFile.getLibrary();
    RemoteObjectContext remoteObjectContext = (RemoteObjectContext) selectedFile.getRemoteObjectContext();
    QSYSObjectSubSystem subSystem = remoteObjectContext.getObjectSubsystem();
    String ipAddress = subSystem.getHostName();
    String connectionName = subSystem.getHostAliasName();
    String userId = subSystem.getUserId();
    logger.debug("----------------------------------------------");
    logger.debug("User Spaces");
    logger.debug("name            " + name);
    logger.debug("file            " + file);
    logger.debug("library         " + library);
    logger.debug("ip address      " + ipAddress);
    logger.debug("connection name " + connectionName);
    logger.debug("userId          " + userId);
    logger.debug("----------------------------------------------");
    browserParameters = new BrowserParameters(connectionName, ipAddress, userId, "User Spaces", library, file, name);
    browserParametersList.add(browserParameters);

  }

  /**
   * Unlike the other run methods, the name here is the member's own name and the file is the file
   * that holds the member.
   */
  public void runSelectedRemoteDataMember(QSYSRemoteMember selectedFile)
  {
    String name = selectedFile.getName();
    String file = selectedFile.getFile();
    String library = selectedFile.getLibrary();
    RemoteObjectContext remoteObjectContext = (RemoteObjectContext) selectedFile.getRemoteObjectContext();
    QSYSObjectSubSystem subSystem = remoteObjectContext.getObjectSubsystem();
    String ipAddress = subSystem.getHostName();
    String connectionName = subSystem.getHostAliasName();
    String userId = subSystem.getUserId();
    logger.debug("----------------------------------------------");
    logger.debug("User Spaces");
    logger.debug("name            " + name);
    logger.debug("file            " + file);
    logger.debug("library         " + library);
    logger.debug("ip address      " + ipAddress);
    logger.debug("connection name " + connectionName);
    logger.debug("userId          " + userId);
    logger.debug("----------------------------------------------");
    // Member records are stored under the "Physicals" category, the same as whole data files.
    browserParameters = new BrowserParameters(connectionName, ipAddress, userId, "Physicals", library, file, name);
    browserParametersList.add(browserParameters);

  }

  /**
   * Delegates to the RSE base plugin for the shell of the active workbench window.
   */
  protected Shell getShell()
  {
    return SystemBasePlugin.getActiveWorkbenchShell();
  }

  /**
   * Null until the first run call, and after that the record from the most recent run call.
   */
  public BrowserParameters getBrowserParameters()
  {
    return browserParameters;
  }

  /**
   * Must run before any run method or helper that logs, because those methods call the static
   * logger directly.
   */
  public void initializeLogger()
  {
    logger = Logger.getLogger(PluginFileManager.class.getName());
  }

  /**
   * Returns the live Vector rather than a copy, so changes made by a caller change the list that
   * later run calls append to.
   */
  public Vector<BrowserParameters> getBrowserParametersList()
  {
    return browserParametersList;
  }

  /**
   * Looks for an "ip_address" key in user.home/ProData/rdi.properties; for example, a home of
   * /home/u gives /home/u/ProData/rdi.properties. The result is "localhost" if the folder, the
   * file or the key is missing. The value is returned without any format check, so callers can
   * pass it to isValidIpAddress.
   */
  public String getTomcatIpAddress()
  {
    String ipAddress = "localhost";

    // check directory

    String userHome = System.getProperty("user.home");
    String userProDataDir = userHome + File.separatorChar + "ProData";

    File proDataDir = new File(userProDataDir);

    // The folder is checked first, so a missing ProData folder skips all file access and keeps the
    // default.
    if (proDataDir.exists() && proDataDir.canRead())
    {
      try
      {
        String pluginFileName = userProDataDir + File.separatorChar + "rdi.properties";
        File pluginFile = new File(pluginFileName);

        if (pluginFile.exists() && pluginFile.canRead())
        {
          Properties properties = new Properties();
          // Try-with-resources closes the stream once loading ends, even if loading throws.
          try (FileInputStream in = new FileInputStream(pluginFile))
          {
            properties.load(in);
          }
          ipAddress = properties.getProperty("ip_address");

          // getProperty returns null for a missing key, and this restores the default.
          if (ipAddress == null)
          {
            ipAddress = "localhost";
          }
        }
      }
      catch (Exception e)
      {
        // Any failure while loading is only printed. The address is assigned after load, so a
        // failed load still returns "localhost".
        e.printStackTrace();
      }
    }

    logger.debug("ip address: " + ipAddress);

    return ipAddress;
  }

  /**
   * Returns true for "localhost" in any letter case, or for four dot-separated numbers of 0 to
   * 255. Trimming only affects the emptiness check, so " localhost" with a leading space fails
   * both the localhost test and the pattern and returns false.
   */
  public boolean isValidIpAddress(String ipAddress)
  {
    if (ipAddress != null && ipAddress.trim().length() > 0)
    {
      if (ipAddress.toLowerCase().equals("localhost"))
      {
        logger.debug("found localhost");

        return true;
      }
      else
      {
        // matches() must match the whole string, so "1.2.3.4.5" and "1.2.3" are rejected here, as
        // is "a.b.c.d", because only up to three digits are allowed per part.
        String pattern = "^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$";
        
        if (ipAddress.matches(pattern))
        {
          // After the pattern match, the split always yields exactly four segments, so indexes 0
          // to 3 are in range.
          String[] groups = ipAddress.split("\\.");

          for (int i = 0; i <= 3; i++)
          {
            String segment = groups[i];

            if ((segment != null) && (segment.length() > 0))
            {
              int value = 0;

              try
              {
                value = Integer.parseInt(segment);
              }
              catch (NumberFormatException nfe)
              {
                logger.debug("number format exception for " + segment);
                return false;
              }

              if (value > 255)
              {
                logger.debug("segment value error: " + value);
                return false;
              }
            }
            else
            {
              logger.debug("no ip address segments found");
              return false;
            }
          }
        }
        else
        {
          logger.debug("invalid ip address " + ipAddress);
          return false;
        }
      }
    }
    else
    {
      logger.debug("invalid ip address " + ipAddress);

      return false;
    }

    // Reached only when all four segments have passed the range check.
    return true;
  }

  /**
   * Reads the whole response as UTF-8 and joins the lines with no separators, so a body of "a",
   * newline, "b" comes back as "ab". On any failure the error message is logged and whatever text
   * was read so far is returned; this is an empty string if the URL could not be opened.
   */
  public String getOutputFromURL(String urlStr)
  {
    String output = "";

    try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new URL(urlStr).openStream(), "UTF-8")))
    {
      String line = "";

      while ((line = bufferedReader.readLine()) != null)
      {
        // readLine strips the line ending, so the returned text has no line breaks.
        output += line;
      }
    }
    catch (MalformedURLException mfe)
    {
      logger.error(mfe.getMessage());
    }
    catch (IOException ioe)
    {
      logger.error(ioe.getMessage());
    }
    catch (Exception e)
    {
      logger.error(e.getMessage());
    }

    // Logs the full response body at debug level, together with the URL.
    logger.debug("output from URL " + urlStr + "  " + output);

    return output;
  }

  /**
   * Always returns the same port string and does not consult the properties file that
   * getTomcatIpAddress reads.
   */
  public String getTomcatPort()
  {
    return "8081";
  }
}
