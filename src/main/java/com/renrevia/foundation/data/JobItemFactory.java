package com.renrevia.foundation.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The batch jobs the program offers, from the resource batchjobs.properties
 * ("<job name>=<kind>,<job class>" lines, kind immutable, hybrid or mutable). Each call gives
 * new items, which the caller may change.
 */
public class JobItemFactory {

	public static final String JOBS_RESOURCE = "batchjobs.properties";

	private JobItemFactory() {
	}

	private static List<JobItem> jobsOfKind(String kind) {
		List<JobItem> jobs = new ArrayList<JobItem>();
		InputStream in = JobItemFactory.class.getClassLoader().getResourceAsStream(JOBS_RESOURCE);
		if (in == null) {
			throw new IllegalStateException("The resource " + JOBS_RESOURCE + " is missing");
		}
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			try {
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					line = line.trim();
					int equals = line.indexOf('=');
					if (line.length() == 0 || line.startsWith("#") || equals < 0) {
						continue;
					}
					String[] value = line.substring(equals + 1).split(",");
					if (value.length == 2 && value[0].trim().equalsIgnoreCase(kind)) {
						jobs.add(new JobItem(line.substring(0, equals).trim(), value[1].trim()));
					}
				}
			}
			finally {
				reader.close();
			}
		}
		catch (IOException e) {
			throw new IllegalStateException("Unable to read " + JOBS_RESOURCE, e);
		}
		return jobs;
	}

	/** Jobs made for every repository at start; they cannot be made by hand. */
	public static List<JobItem> getImmutableJobs() {
		return jobsOfKind("immutable");
	}

	/** Jobs made by hand, at most one per repository. */
	public static List<JobItem> getHyrbidJobs() {
		return jobsOfKind("hybrid");
	}

	/** Jobs made by hand, any number. */
	public static List<JobItem> getMutableJobs() {
		return jobsOfKind("mutable");
	}

	/** True when the job class is one of the immutable jobs. */
	public static boolean isImmutableJob(String className) {
		for (JobItem job : getImmutableJobs()) {
			if (job.getClassName().equals(className)) {
				return true;
			}
		}
		return false;
	}
}
