// Stand-in for the IBM i tools' data file interface (host, not rebuilt): the members that the plug-in calls.
package com.ibm.etools.iseries.services.qsys.api;

public interface IQSYSDataFile {
	String getName();
	String getLibrary();
	String getSourceMember();
}
