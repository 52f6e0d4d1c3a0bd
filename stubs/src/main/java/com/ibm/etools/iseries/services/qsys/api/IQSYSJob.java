// Stand-in for the IBM i tools' job interface (host, not rebuilt): the members that the plug-in calls.
package com.ibm.etools.iseries.services.qsys.api;

public interface IQSYSJob {
	String getJobNumber();
	String getJobName();
	String getCurrentUser();
}
