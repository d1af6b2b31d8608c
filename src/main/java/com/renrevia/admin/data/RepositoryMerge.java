/*
 * Builds an admin page that previews an import merge and then starts it in the background.
 * readPreviousFiles must run first: it reads a mergestop file from the merge directory to get the
 * data file names and change counts for each type, stores them in mdp, and then builds the summary
 * rows in mergeArr and contentArr through populateMergeArray. An optional checkfile.txt lists
 * foreign-key checks that are run against the data files and whose results are only logged.
 * doneAction later hands mdp, both arrays, the repository name and the key to a MergeDataThread
 * behind a progress page, or returns to the management home page when nothing is to be merged.
 */
package com.renrevia.admin.data;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.admin.application.CVProgressThread;
import com.renrevia.admin.application.ProgressComponent;
import com.renrevia.foundation.data.CountHolder;
import com.renrevia.foundation.data.DeltaHolder;
import com.renrevia.foundation.data.MergeDataParser;
import com.renrevia.foundation.data.MergeObject;
import com.renrevia.foundation.data.TableRecordBean;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.DeltaObjectInputStream;
import com.renrevia.foundation.utilities.FileUtils;
import com.renrevia.foundation.utilities.ThreadPool;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Collection;

import org.apache.log4j.Logger;

/**
 Merge page component
 */

public class RepositoryMerge extends AdminHoverListPage implements INavigationForm
{
	// Class Level variables
	private static final Logger logger = Logger.getLogger(RepositoryMerge.class);

	// Instance Variables
	private NSMutableArray mergeArr = new NSMutableArray(); // categories, usergroups
	// etc
	private MergeObject currMergeObj = null;
	/**
	 * Holds one row per distinct content channel name among new content deltas, each with a new
	 * count of 1; populateMergeArray fills it.
	 */
	private NSMutableArray contentArr = new NSMutableArray(); // array of mergeobjects
	private MergeObject currContentObj = null;
	/**
	 * Holds the file names and counts read from the mergestop file; it is set by
	 * readPreviousFiles, which must have run before any other method that reads it.
	 */
	private MergeDataParser mdp = null;
	private String repName = "";
	private String repRefKey = "";
	/**
	 * Starts true and is replaced by the parser's answer at the end of populateMergeArray;
	 * doneAction uses it to choose between starting the merge thread and cancelling.
	 */
	public boolean anythingToMerge = true;

	public RepositoryMerge(WOContext context) 
	{
		super(context);
	}

	/**
	 * Requires mergeDirectory to contain at least one file matching mergestop_.*; if several
	 * match, the first one yielded by the collection's iterator is used. Throws
	 * IllegalArgumentException when none exist, and lets IOException or ClassNotFoundException
	 * from the object stream propagate to the caller.
	 */
	public void readPreviousFiles(File mergeDirectory, String refkey, String repname) throws IOException,
			ClassNotFoundException
	{
		this.mdp = new MergeDataParser(mergeDirectory);
		this.repRefKey = refkey;
		this.repName = repname;

		Collection<File> mergestopFiles = FileUtils.getFilesInDirectoryUsingPattern(mergeDirectory, "mergestop_.*");
		File mergestopFile = null;
		if (mergestopFiles.size() > 0)
		{
			mergestopFile = mergestopFiles.iterator().next();
		}
		else
		{
			throw new IllegalArgumentException("Invalid merge directory: no mergestop file.");
		}

		FileInputStream fis = null;
		ObjectInputStream ois = null;
		BufferedInputStream bis = null;
		try
		{
			// The stream layout is fixed: 21 key=value strings for the data and deletion file
			// names, followed by 11 CountHolder objects, all read in exactly the order below.
			fis = new FileInputStream(mergestopFile);
			bis = new BufferedInputStream(fis);
			// Limits deserialization to String and CountHolder; any other class named in the
			// stream fails with InvalidClassException before it is resolved.
			ois = new ObjectInputStream(bis)
			{
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
				{
					String name = desc.getName();
					if (!name.equals(String.class.getName()) && !name.equals(CountHolder.class.getName()))
					{
						throw new InvalidClassException(name, "Unexpected class in mergestop file");
					}
					return super.resolveClass(desc);
				}
			};
			// parse file
			mdp.setCategoriesFileName(((String) ois.readObject()).split("[=\n]")[1]);
			// Splitting on '=' or newline keeps the part after the first separator. For example,
			// "cat=abc\n" becomes ["cat","abc"] and yields abc. A string with neither separator
			// has one element and throws ArrayIndexOutOfBoundsException.
			mdp.setDelcategoriesFileName(((String) ois.readObject()).split("[=\n]")[1]);
			mdp.setUsergroupsFileName(((String) ois.readObject()).split("[=\n]")[1]);
			mdp.setDelusergroupsFileName(((String) ois.readObject()).split("[=\n]")[1]);
			mdp.setForumsFileName(((String) ois.readObject()).split("[=\n]")[1]);
			mdp.setDelforumsFileName(((String) ois.readObject()).split("[=\n]")[1]);
			mdp.setWorkflowsFileName(((String) ois.readObject()).split("[=\n]")[1]);
			mdp.setDelworkflowsFileName(((String) ois.readObject()).split("[=\n]")[1]);
			mdp.setUsersFileName(((String) ois.readObject()).split("[=\n]")[1]);
			mdp.setDelusersFileName(((String) ois.readObject()).split("[=\n]")[1]);
			mdp.setChannelsFileName(((String) ois.readObject()).split("[=\n]")[1]);
			mdp.setDelchannelsFileName(((String) ois.readObject()).split("[=\n]")[1]);
			mdp.setRolesFileName(((String) ois.readObject()).split("[=\n]")[1]);
			mdp.setDelrolesFileName(((String) ois.readObject()).split("[=\n]")[1]);
			mdp.setViewsFileName(((String) ois.readObject()).split("[=\n]")[1]);
			mdp.setDelviewsFileName(((String) ois.readObject()).split("[=\n]")[1]);
			mdp.setTasksFileName(((String) ois.readObject()).split("[=\n]")[1]);
			mdp.setDeltasksFileName(((String) ois.readObject()).split("[=\n]")[1]);
			mdp.setDataformsFileName(((String) ois.readObject()).split("[=\n]")[1]);
			mdp.setDeldataformsFileName(((String) ois.readObject()).split("[=\n]")[1]);
			mdp.setContentsFileName(((String) ois.readObject()).split("[=\n]")[1]);
			// The counts follow the names in the same category order; the cast throws
			// ClassCastException if the stream holds a String at this position.
			mdp.setCategoriesCnt((CountHolder) ois.readObject());
			mdp.setUserGroupsCnt((CountHolder) ois.readObject());
			mdp.setForumsCnt((CountHolder) ois.readObject());
			mdp.setWorkflowsCnt((CountHolder) ois.readObject());
			mdp.setUsersCnt((CountHolder) ois.readObject());
			mdp.setChannelsCnt((CountHolder) ois.readObject());
			mdp.setRolesCnt((CountHolder) ois.readObject());
			mdp.setViewsCnt((CountHolder) ois.readObject());
			mdp.setTasksCnt((CountHolder) ois.readObject());
			mdp.setDataFormsCnt((CountHolder) ois.readObject());
			mdp.setContentCnt((CountHolder) ois.readObject());
		}
		finally
		{
			// Close failures are only logged, so they cannot replace an exception already thrown
			// by the reading block.
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException ioe)
				{
					logger.error("Unable to close input stream on file: " + mergestopFile.getAbsolutePath());
				}
			}
		}

		// Runs only after all 32 objects have been read, because the rows it builds come from the
		// counts just set.
		this.populateMergeArray();

		//check the checkfile
		File checkFile = new File(mergeDirectory, "checkfile.txt");
		// The check file is optional, and each non-empty line describes one foreign-key check. Any
		// exception while reading or checking is logged rather than thrown, so a bad check file
		// does not stop the merge preview.
		if (checkFile.exists())
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("checkFile = " + checkFile.getAbsolutePath());
			}
			BufferedReader in = null;
			try
			{
				in = new BufferedReader(new FileReader(checkFile));
				String line;

				while ((line = in.readLine()) != null)
				{
					if (logger.isDebugEnabled())
					{
						logger.debug("checkfile contains: " + line);
					}
					if (line != null && line.length() != 0)
					{
						this.parseCheckfile(line);
					}
				}

			}
			catch (FileNotFoundException e)
			{
				logger.error(e, e);
			}
			catch (Exception e)
			{
				logger.error(e, e);
			}
			finally
			{
				if (in != null)
				{
					try
					{
						in.close();
					}
					catch (IOException ioe)
					{
						logger.error("Unable to close reader on file: " + checkFile.getAbsolutePath());
					}
				}
			}
		}
	}

	/**
	 * Maps a check-file type code to the base name of its data file by putting the trimmed code in
	 * front of the name read from the mergestop file. For example, "ug" with usergroup name "123"
	 * gives "ug123", to which examineFile adds .txt. Matching ignores case, but the prefix keeps
	 * the caller's case. A null code gives "" and an unrecognized code gives "unknown".
	 */
	private String getFileNameForType(String type)
	{
		String ret = "";
		if (type != null)
		{
			// trim already removes trailing newlines; the replace also removes any newline inside
			// the code.
			type = type.trim().replace("\n", "");
			if (type.equalsIgnoreCase("cat"))
			{
				ret = type + mdp.getCategoriesFileName();
			}
			else if (type.equalsIgnoreCase("cat"))
			{
				ret = type + mdp.getCategoriesFileName();
			}
			else if (type.equalsIgnoreCase("catdel"))
			{
				ret = type + mdp.getDelcategoriesFileName();
			}
			else if (type.equalsIgnoreCase("ug"))
			{
				ret = type + mdp.getUsergroupsFileName();
			}
			else if (type.equalsIgnoreCase("ugdel"))
			{
				ret = type + mdp.getDelusergroupsFileName();
			}
			else if (type.equalsIgnoreCase("forum"))
			{
				ret = type + mdp.getForumsFileName();
			}
			else if (type.equalsIgnoreCase("forumdel"))
			{
				ret = type + mdp.getDelforumsFileName();
			}
			else if (type.equalsIgnoreCase("wf"))
			{
				ret = type + mdp.getWorkflowsFileName();
			}
			else if (type.equalsIgnoreCase("wfdel"))
			{
				ret = type + mdp.getDelworkflowsFileName();
			}
			else if (type.equalsIgnoreCase("user"))
			{
				ret = type + mdp.getUsersFileName();
			}
			else if (type.equalsIgnoreCase("userdel"))
			{
				ret = type + mdp.getDelusersFileName();
			}
			else if (type.equalsIgnoreCase("chan"))
			{
				ret = type + mdp.getChannelsFileName();
			}
			else if (type.equalsIgnoreCase("chandel"))
			{
				ret = type + mdp.getDelchannelsFileName();
			}
			else if (type.equalsIgnoreCase("ro"))
			{
				ret = type + mdp.getRolesFileName();
			}
			else if (type.equalsIgnoreCase("rodel"))
			{
				ret = type + mdp.getDelrolesFileName();
			}
			else if (type.equalsIgnoreCase("vi"))
			{
				ret = type + mdp.getViewsFileName();
			}
			else if (type.equalsIgnoreCase("videl"))
			{
				ret = type + mdp.getDelviewsFileName();
			}
			else if (type.equalsIgnoreCase("task"))
			{
				ret = type + mdp.getTasksFileName();
			}
			else if (type.equalsIgnoreCase("taskdel"))
			{
				ret = type + mdp.getDeltasksFileName();
			}
			else if (type.equalsIgnoreCase("data"))
			{
				ret = type + mdp.getDataformsFileName();
			}
			else if (type.equalsIgnoreCase("datadel"))
			{
				ret = type + mdp.getDeldataformsFileName();
			}
			else if (type.equalsIgnoreCase("cont"))
			{
				ret = type + mdp.getContentsFileName();
			}
			else
			{
				ret = "unknown";
			}
		}
		return ret;
	}

	/**
	 * Expects exactly five comma-separated fields: file type, source table, source column,
	 * destination table and destination column. A line with two to four fields, or more than five,
	 * is logged at info level and skipped; a line with no comma is skipped without a message.
	 */
	private void parseCheckfile(String checkfile)
	{
		String[] args = checkfile.split(",");
		if (args.length == 5)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Split checkfile " + args);
			}
			String filename = this.getFileNameForType(args[0]);
			String srcTable = args[1];
			String srcCol = args[2];
			String destTable = args[3];
			String destCol = args[4];
			if (logger.isDebugEnabled())
			{
				logger.debug(" filename " + filename + " " + srcTable + " " + srcCol + " " + destTable + " " + destCol);
			}
			this.examineFile(filename, srcTable, srcCol, destTable, destCol);
		}
		else if (args.length > 1)
		{
			logger.info("Arguments for checkfile incorrect. Must be 5 args, comma-separated [filetype, srcTable, srcColumn, destTable, destColumn] :"
					+ checkfile);
		}
	}

	/**
	 * Reads every delta record from the data file. It collects source-column values from rows of
	 * the source table and destination-column values from rows of the destination table, then
	 * counts how many source values appear among the destination values. The results go only to
	 * the debug log, nothing is returned or stored, and I/O and class-loading errors are logged,
	 * not thrown.
	 */
	private void examineFile(String filename, String srct, String srcc, String destT, String destC)
	{
		// For an unrecognized type this looks for unknown.txt; if that file is missing, the result
		// is a logged FileNotFoundException.
		File fileToExamine = new File(mdp.getMergeDirectory(), filename.replace("\n", "") + ".txt");
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		DeltaObjectInputStream ois = null;
		try
		{
			fis = new FileInputStream(fileToExamine);
			bis = new BufferedInputStream(fis);
			ois = new DeltaObjectInputStream(bis);
			NSMutableArray srcids = new NSMutableArray();
			NSMutableArray recids = new NSMutableArray();
			if (logger.isDebugEnabled())
			{
				logger.debug("EXAMINING _ " + filename);
			}
			while (!ois.isFinished())
			{
				DeltaHolder dh = ois.readRecord();
				if (dh != null)
				{
					if (logger.isDebugEnabled())
					{
						logger.debug("Delta Holder= " + dh.getRecords().count());
					}
					NSArray nsa = dh.getRecords();
					for (int j = 0; j < nsa.count(); j++)
					{
						TableRecordBean trb = (TableRecordBean) nsa.objectAtIndex(j);
						if (logger.isDebugEnabled())
						{
							logger.debug(" ---- " + trb.getTableName() + " , " + trb.getColumnValue("RECORDID"));
						}

						// Because of the else, a row whose table matches srct is never also
						// collected as a destination row; when the source and destination tables
						// are the same, only source values are gathered.
						if (trb.getTableName().equals(srct))
						{
							srcids.addObject(trb.getColumnValue(srcc));
						}
						else if (trb.getTableName().equals(destT))
						{
							recids.addObject(trb.getColumnValue(destC));
						}
					}
				}
			}
			int count = 0;
			// Matching uses containsObject, so each source occurrence counts separately. For
			// example, source values [a, b, a] against destination values [a] give a count of 2,
			// and b is logged as missing.
			for (int i = 0; i < srcids.count(); i++)
			{
				String srcId = (String) srcids.objectAtIndex(i);
				if (recids.containsObject(srcId))
				{
					count = count + 1;
				}
				else
				{
					if (logger.isDebugEnabled())
					{
						logger.debug("Error! FK not found  " + srcId + " for table " + srct);
					}
				}
			}
			if (logger.isDebugEnabled())
			{
				logger.debug(" " + count + " records matched foreign key\n" + "Finished examining");
			}
		}
		catch (IOException ioe)
		{
			logger.error(ioe, ioe);
		}
		catch (ClassNotFoundException cnfe)
		{
			logger.error(cnfe, cnfe);
		}
		finally
		{
			// close the input stream
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException ioe)
				{
					logger.error("Unable to close stream on file: " + fileToExamine.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Builds one summary row per object type in the fixed display order below, taking modified,
	 * new and deleted counts from the matching CountHolder. It then scans the contents file to add
	 * content rows for each channel. The users row takes its deleted count as 0 rather than from
	 * its holder.
	 */
	private void populateMergeArray()
	{
		MergeObject mo = new MergeObject(this.getLocalizedResource("SITE_WIDE_CATEGORIES_LABEL"));
		mo.setImod(mdp.getCategoriesCnt().getChanged());
		mo.setInew(mdp.getCategoriesCnt().getNeww());
		mo.setIdel(mdp.getCategoriesCnt().getDeleted());
		mergeArr.addObject(mo);

		mo = new MergeObject(this.getLocalizedResource("CONTENTREVIEW_USERGROUPS"));
		mo.setImod(mdp.getUserGroupsCnt().getChanged());
		mo.setInew(mdp.getUserGroupsCnt().getNeww());
		mo.setIdel(mdp.getUserGroupsCnt().getDeleted());
		mergeArr.addObject(mo);

		mo = new MergeObject(this.getLocalizedResource("SITE_WIDE_VIEWS_LABEL"));
		mo.setImod(mdp.getViewsCnt().getChanged());
		mo.setInew(mdp.getViewsCnt().getNeww());
		mo.setIdel(mdp.getViewsCnt().getDeleted());
		mergeArr.addObject(mo);

		mo = new MergeObject(this.getLocalizedResource("WORKFLOWS"));
		mo.setImod(mdp.getWorkflowsCnt().getChanged());
		mo.setInew(mdp.getWorkflowsCnt().getNeww());
		mo.setIdel(mdp.getWorkflowsCnt().getDeleted());
		mergeArr.addObject(mo);

		mo = new MergeObject(this.getLocalizedResource("APPLICATIONHOME_PROPERTIES_CONTENT_CHANNELS"));
		mo.setImod(mdp.getChannelsCnt().getChanged());
		mo.setInew(mdp.getChannelsCnt().getNeww());
		mo.setIdel(mdp.getChannelsCnt().getDeleted());
		mergeArr.addObject(mo);

		mo = new MergeObject(this.getLocalizedResource("IMPORTMERGE_FORUMS"));
		mo.setImod(mdp.getForumsCnt().getChanged());
		mo.setInew(mdp.getForumsCnt().getNeww());
		mo.setIdel(mdp.getForumsCnt().getDeleted());
		mergeArr.addObject(mo);

		mo = new MergeObject(this.getLocalizedResource("IMPORTMERGE_DATAFORMS"));
		mo.setImod(mdp.getDataFormsCnt().getChanged());
		mo.setInew(mdp.getDataFormsCnt().getNeww());
		mo.setIdel(mdp.getDataFormsCnt().getDeleted());
		mergeArr.addObject(mo);

		mo = new MergeObject(this.getLocalizedResource("IMPORTMERGE_ROLES"));
		mo.setImod(mdp.getRolesCnt().getChanged());
		mo.setInew(mdp.getRolesCnt().getNeww());
		mo.setIdel(mdp.getRolesCnt().getDeleted());
		mergeArr.addObject(mo);

		mo = new MergeObject(this.getLocalizedResource("SITE_WIDE_USER_LABEL"));
		mo.setImod(mdp.getUsersCnt().getChanged());
		mo.setInew(mdp.getUsersCnt().getNeww());
		mo.setIdel(0);
		mergeArr.addObject(mo);

		mo = new MergeObject(this.getLocalizedResource("NOTIFICATION_TEMPLATES"));
		mo.setImod(mdp.getTasksCnt().getChanged());
		mo.setInew(mdp.getTasksCnt().getNeww());
		mo.setIdel(mdp.getTasksCnt().getDeleted());
		mergeArr.addObject(mo);

		// content from all channels being imported
		if (mdp.getContentsFileName().length() > 0)
		{
			// Content rows are built only when the mergestop file named a contents file; like the
			// other data files, the name gets a "cont" prefix and a .txt suffix.
			File contentsFile = new File(mdp.getMergeDirectory(), "cont" + mdp.getContentsFileName() + ".txt");

			FileInputStream fis = null;
			BufferedInputStream bis = null;
			DeltaObjectInputStream ois = null;

			try
			{
				fis = new FileInputStream(contentsFile);
				bis = new BufferedInputStream(fis);
				ois = new DeltaObjectInputStream(bis);

				DeltaHolder dh;

				while (!ois.isFinished())
				{
					dh = ois.readRecord();
					boolean found = false;

					// Null records, records marked to ignore and changes to existing content are
					// skipped before incNumContent, so the parser's content count covers only new
					// items.
					if (dh == null || dh.isIgnoreThis() || !dh.isNewDelta())
					{
						continue;
					}
					mdp.incNumContent();

					// Content without a channel name is grouped under one localized
					// system-channels row.
					if (dh.getContentChannelName() != null && !dh.getContentChannelName().equalsIgnoreCase(""))
					{
						mo = new MergeObject(dh.getContentChannelName());
					}
					else
					{
						mo = new MergeObject(super.getLocalizedResource("CONTENT_FROM_SYSTEM_CHANNELS"));
					}
					if (logger.isDebugEnabled())
					{
						logger.debug("Content channel name = " + dh.getContentChannelName());
					}

					// Rows are deduplicated by case-insensitive channel name with a linear scan.
					// For example, two items in "News" and one in "news" give a single row, whose
					// new count stays 1 and is not raised for the repeats.
					for (int idx = 0; idx < contentArr.count() && !found; idx++)
					{
						MergeObject m = (MergeObject) contentArr.objectAtIndex(idx);
						if (logger.isDebugEnabled())
						{
							logger.debug("Merge Object " + idx + " name " + m.getObjName());
						}
						if (m.getObjName().equalsIgnoreCase(mo.getObjName()))
						{
							found = true;
						}
					}
					if (!found)
					{
						mo.setInew(1);
						contentArr.addObject(mo);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// A missing contents file is not treated as an error here; it is only
				// debug-logged, and no content rows are added.
				if (logger.isDebugEnabled())
				{
					logger.debug("Couldn't find contents file: " + contentsFile.getAbsolutePath(), fnfe);
				}
			}
			catch (IOException ioe)
			{
				logger.error(ioe, ioe);
			}
			catch (ClassNotFoundException cnfe)
			{
				logger.error("Class not found", cnfe);
			}
			finally
			{
				if (ois != null)
				{
					try
					{
						ois.close();
					}
					catch (IOException e)
					{
						logger.error("Closinng input stream on file: " + contentsFile.getAbsolutePath(), e);
					}
				}
			}
		}
		// Evaluated after the content scan has updated the parser's content count.
		anythingToMerge = mdp.anythingToMerge();
	}

	// buttons
	public WOComponent cancelAction()
	{
		// Returns to the management home page without merging; doneAction also falls back to this
		// when there is nothing to merge.
		return this.pageWithName("ManagementHome");
	}

	/**
	 * Starts the merge in the background and returns the progress page at once. The thread
	 * receives the SMTP settings and admin address, both row arrays, the parser, and the
	 * repository name and key, and is given an import summary page as its next page and the
	 * detailed error page for failures.
	 */
	public WOComponent doneAction()
	{
		WOComponent ret = (ProgressComponent) this.pageWithName("ProgressComponent");

		if (anythingToMerge)
		{
			MergeDataThreadResourceWrapper mw=new MergeDataThreadResourceWrapper(
					this.cvSession().smtpServer(),
					this.cvSession().useSmtpAuthentication(),
					this.cvSession().smtpUserName(),
					this.cvSession().smtpPassword(),
					this.cvSession().getConfigParameter("ADMIN_EMAIL")
			);
			CVProgressThread thread = new MergeDataThread(mergeArr, contentArr, "", false, mdp, this.repName,
					this.repRefKey, this.activeLocale().guid(),mw);
			ExportSummary donePage = (ExportSummary) this.pageWithName("ExportSummary");
			donePage.setIsImport(true);
			// The thread is given its next, progress and error pages before ThreadPool.execute,
			// since it may start running as soon as it is submitted.
			thread.setNextPageComponent(donePage);
			thread.setProgressComponent(ret);
			thread.setErrorPage(this.getErrorPage());
			((ProgressComponent) ret).useThread(thread);
			((ProgressComponent) ret).setWrapperPage("ClearWrapper");
			((ProgressComponent) ret).setReturnComponent(this.pageWithName("ManagementHome"));
			((ProgressComponent) ret).setPageTitle(super.getLocalizedResource("IMPORTDATA_PAGE_TITLE"));
			ThreadPool.execute(thread);
		}
		else
		{
			ret = this.cancelAction();
		}
		return ret;
	}

	/**
	 * Dispatches a navigation choice by case-insensitive name to doneAction or cancelAction; a
	 * null or unrecognized choice returns null.
	 */
	public WOComponent processForm(String actionChoice)
	{
		WOComponent ret = null;
		if (actionChoice != null)
		{
			if (actionChoice.equalsIgnoreCase("doneAction"))
			{
				ret = this.doneAction();
			}
			else if (actionChoice.equalsIgnoreCase("cancelAction"))
			{
				ret = this.cancelAction();
			}
		}
		return ret;
	}

	// Getters and setters
	public NSMutableArray getMergeArr()
	{
		// Returns the live array, so callers see the rows built by populateMergeArray, and any
		// change they make also reaches the merge thread.
		return mergeArr;
	}

	public NSMutableArray getContentArr()
	{
		return contentArr;
	}

	public MergeObject getCurrMergeObj()
	{
		return currMergeObj;
	}

	public void setCurrMergeObj(MergeObject currMergeObj)
	{
		this.currMergeObj = currMergeObj;
	}

	public MergeObject getCurrContentObj()
	{
		return currContentObj;
	}

	public void setCurrContentObj(MergeObject currContentObj)
	{
		this.currContentObj = currContentObj;
	}

	// Detailed error page
	public WOComponent getErrorPage()
	{
		// Builds a new detailed error page that links back to this component, with a localized
		// back link, title and message; doneAction passes it to the thread before starting it.
		return super.detailedErrorPage(this, super.getLocalizedResource("REPOSITORYMERGE_ERROR_BACK_LINK"),
				super.getLocalizedResource("REPOSITORYMERGE_IO_ERROR_TITLE"), super
						.getLocalizedResource("IMPORTDATA_ERROR_MESSAGE"));
	}

}
