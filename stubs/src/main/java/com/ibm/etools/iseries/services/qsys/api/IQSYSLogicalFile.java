// Stand-in for the IBM i tools' logical file interface (host, not rebuilt): the members that the plug-in calls.
package com.ibm.etools.iseries.services.qsys.api;

public interface IQSYSLogicalFile {
	String getName();
	String getLibrary();
	String getSourceMember();
}
