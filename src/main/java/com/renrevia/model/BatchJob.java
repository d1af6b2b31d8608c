/*
 * Gives key-value access to a stored scheduled job and finds the jobs of a repository. Each static
 * finder builds a list of equality tests that always includes groupName and hands it to fetchJobs.
 * fetchJobs ANDs the tests, orders the rows by job name ignoring case and turns any runtime
 * failure into a CVDatabaseException. The single-job finders take the first row of that ordered
 * list. The instance methods read the job's runs and change entries through their batchjobs
 * relationship and merge them into one newest-first history.
 */
package com.renrevia.model;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * A scheduled job of a repository (its group name is the repository's reference key), run by Quartz.
 * isActive is "T" for a scheduled job and "F" for a stopped one.
 */
public class BatchJob extends DatedEO {

	public static String eoEntityName() {
		return "BatchJob";
	}

	/**
	 * Names the two to-many relationships, runs and change entries, whose records belong to this
	 * job.
	 */
	protected String[] ownedRelationshipKeys() {
		return new String[] { "batchStatuses", "batchModifies" };
	}

	public String cronString() {
		return (String) storedValueForKey("cronString");
	}

	public void setCronString(String value) {
		takeStoredValueForKey(value, "cronString");
	}

	public Long delay() {
		return (Long) storedValueForKey("delay");
	}

	public void setDelay(Long value) {
		takeStoredValueForKey(value, "delay");
	}

	public NSTimestamp endDate() {
		return (NSTimestamp) storedValueForKey("endDate");
	}

	public void setEndDate(NSTimestamp value) {
		takeStoredValueForKey(value, "endDate");
	}

	public String groupName() {
		return (String) storedValueForKey("groupName");
	}

	public void setGroupName(String value) {
		takeStoredValueForKey(value, "groupName");
	}

	public static String groupNameKey() {
		return "groupName";
	}

	public String jobClass() {
		return (String) storedValueForKey("jobClass");
	}

	public void setJobClass(String value) {
		takeStoredValueForKey(value, "jobClass");
	}

	public static String jobClassKey() {
		return "jobClass";
	}

	public void setJobCommandLabel(String value) {
		takeStoredValueForKey(value, "jobCommandLabel");
	}

	public static String jobCommandLabelKey() {
		return "jobCommandLabel";
	}

	public String jobName() {
		return (String) storedValueForKey("jobName");
	}

	public void setJobName(String value) {
		takeStoredValueForKey(value, "jobName");
	}

	public String jobParameters() {
		return (String) storedValueForKey("jobParameters");
	}

	public void setJobParameters(String value) {
		takeStoredValueForKey(value, "jobParameters");
	}

	public NSTimestamp nextFireTime() {
		return (NSTimestamp) storedValueForKey("nextFireTime");
	}

	public void setNextFireTime(NSTimestamp value) {
		takeStoredValueForKey(value, "nextFireTime");
	}

	public String referenceKey() {
		return (String) storedValueForKey("referenceKey");
	}

	public void setReferenceKey(String value) {
		takeStoredValueForKey(value, "referenceKey");
	}

	public Integer repeats() {
		return (Integer) storedValueForKey("repeats");
	}

	public void setRepeats(Integer value) {
		takeStoredValueForKey(value, "repeats");
	}

	public Integer retention() {
		return (Integer) storedValueForKey("retention");
	}

	public void setRetention(Integer value) {
		takeStoredValueForKey(value, "retention");
	}

	public NSTimestamp startDate() {
		return (NSTimestamp) storedValueForKey("startDate");
	}

	public void setStartDate(NSTimestamp value) {
		takeStoredValueForKey(value, "startDate");
	}

	public String triggerName() {
		return (String) storedValueForKey("triggerName");
	}

	public void setTriggerName(String value) {
		takeStoredValueForKey(value, "triggerName");
	}

	public void setIsActive(String value) {
		takeStoredValueForKey(value, "isActive");
	}

	/**
	 * Every static finder ends up here, so the description only shapes the error text, such as
	 * "Unable to fetch the batch jobs active in G" for group G.
	 */
	private static NSArray fetchJobs(EOEditingContext ec, NSArray qualifiers, String description) throws CVDatabaseException {
		try {
			// Ordering by name ignoring case makes the first-match finders pick the lowest job
			// name, with "alpha" and "Alpha" treated alike.
			NSArray orderings = new NSArray(EOSortOrdering.sortOrderingWithKey("jobName", EOSortOrdering.CompareCaseInsensitiveAscending));
			return fetchWithQualifierAndSortOrdering(ec, eoEntityName(), new EOAndQualifier(qualifiers), orderings);
		} catch (RuntimeException e) {
			// Only runtime failures are wrapped, and the original stays as the cause.
			throw new CVDatabaseException("Unable to fetch the batch jobs " + description, e);
		}
	}

	/** The scheduled jobs of a repository. */
	public static NSArray activeBatchJobs(EOEditingContext ec, String groupName) throws CVDatabaseException {
		return fetchJobs(ec, new NSArray(new Object[] { equalsQualifier("groupName", groupName), equalsQualifier("isActive", "T") }), "active in " + groupName);
	}

	/** The stopped jobs of a repository. */
	public static NSArray inactiveBatchJobs(EOEditingContext ec, String groupName) throws CVDatabaseException {
		// Negates the active test instead of testing for F, so the active and stopped lists are
		// split by the T test alone.
		return fetchJobs(ec, new NSArray(new Object[] { equalsQualifier("groupName", groupName), notEqualsQualifier("isActive", "T") }), "inactive in " + groupName);
	}

	public static NSArray allJobsForJobClassAndGroupName(EOEditingContext ec, String jobClass, String groupName) throws CVDatabaseException {
		return fetchJobs(ec, new NSArray(new Object[] { equalsQualifier("groupName", groupName), equalsQualifier("jobClass", jobClass) }), jobClass + " in " + groupName);
	}

	/**
	 * Takes group name before job class, the reverse of allJobsForJobClassAndGroupName, and swaps
	 * them on delegation; both are Strings, so mixing the two orders at a call site still compiles
	 * and queries the wrong columns.
	 */
	public static NSArray getBatchJobsByClass(EOEditingContext ec, String groupName, String jobClass) throws CVDatabaseException {
		return allJobsForJobClassAndGroupName(ec, jobClass, groupName);
	}

	public static NSArray getBatchJobsByName(EOEditingContext ec, String groupName, String jobName) throws CVDatabaseException {
		return fetchJobs(ec, new NSArray(new Object[] { equalsQualifier("groupName", groupName), equalsQualifier("jobName", jobName) }), jobName + " in " + groupName);
	}

	/** The job with the given name in the repository, or null. */
	public static BatchJob getMatchingBatchJob(EOEditingContext ec, String jobName, String groupName) throws CVDatabaseException {
		NSArray jobs = getBatchJobsByName(ec, groupName, jobName);
		// When several jobs in the group share the name, the name ordering does not fix which of
		// them comes first.
		return jobs.count() > 0 ? (BatchJob) jobs.objectAtIndex(0) : null;
	}

	/** The job with the given reference key in the repository, or null. */
	public static BatchJob getBatchJobForReferenceKeyAndGroupName(EOEditingContext ec, String referenceKey, String groupName) throws CVDatabaseException {
		// Reference keys match exactly within the group; no match gives null, while a failed fetch
		// still throws CVDatabaseException.
		NSArray jobs = fetchJobs(ec, new NSArray(new Object[] { equalsQualifier("groupName", groupName), equalsQualifier("referenceKey", referenceKey) }), referenceKey + " in " + groupName);
		return jobs.count() > 0 ? (BatchJob) jobs.objectAtIndex(0) : null;
	}

	/** The last run of this job, or null when it never ran. */
	public BatchStatus getLastExecute(EOEditingContext ec) {
		// Sorting on dateFired descending puts the newest run in the first row, which is the only
		// row the method reads.
		NSArray orderings = new NSArray(EOSortOrdering.sortOrderingWithKey("dateFired", EOSortOrdering.CompareDescending));
		NSArray found = fetchRecords(ec, BatchStatus.eoEntityName(), equalsQualifier("batchjobs", this), orderings, false, 1);
		return found.count() > 0 ? (BatchStatus) found.objectAtIndex(0) : null;
	}

	/**
	 * The history of this job, newest first: its runs (BatchStatus) and the changes made to it
	 * (BatchModify), at most max entries.
	 */
	public NSArray getBatchStatusAndBatchModifyList(EOEditingContext ec, int max) {
		// Both lists are filtered on the batchjobs relationship equal to this job, fetched newest
		// first, and each is given the same max.
		NSArray statuses = fetchRecords(ec, BatchStatus.eoEntityName(), equalsQualifier("batchjobs", this),
				new NSArray(EOSortOrdering.sortOrderingWithKey("dateFired", EOSortOrdering.CompareDescending)), false, max);
		NSArray modifies = fetchRecords(ec, BatchModify.eoEntityName(), equalsQualifier("batchjobs", this),
				new NSArray(EOSortOrdering.sortOrderingWithKey("dateAdded", EOSortOrdering.CompareDescending)), false, max);
		// Runs are copied first and changes after, and Collections.sort is stable, so a run and a
		// change with the same date keep the run ahead.
		java.util.List<Object> all = new java.util.ArrayList<Object>(statuses);
		all.addAll(modifies);
		java.util.Collections.sort(all, new java.util.Comparator<Object>() {
			public int compare(Object a, Object b) {
				// Comparing b to a reverses the natural date order, giving newest first.
				return historyDate(b).compareTo(historyDate(a));
			}
		});
		NSMutableArray result = new NSMutableArray();
		// Cuts the merged list to max entries; a max of zero or less keeps every entry. Example:
		// max 3, runs at 10:00 and 08:00, changes at 09:00 and 07:00 gives 10:00, 09:00, 08:00.
		for (int i = 0; i < all.size() && (max <= 0 || i < max); i++)
			result.addObject(all.get(i));
		return result;
	}

	private static java.util.Date historyDate(Object entry) {
		// Anything that is not a BatchStatus is cast to BatchModify, so only these two kinds may
		// be passed in; each is read by its own date key.
		java.util.Date date = entry instanceof BatchStatus ? ((BatchStatus) entry).dateFired() : ((BatchModify) entry).dateAdded();
		// Returning the epoch for a missing date keeps compareTo from meeting null and puts such
		// entries last in the newest-first order.
		return date != null ? date : new java.util.Date(0);
	}
}
