// Stand-in for the IBM i tools' DDM file interface (host, not rebuilt): the members that the plug-in calls.
package com.ibm.etools.iseries.services.qsys.api;

public interface IQSYSDDMFile {
	String getName();
	String getLibrary();
	String getSourceMember();
}
