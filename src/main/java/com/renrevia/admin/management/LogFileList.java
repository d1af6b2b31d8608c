package com.renrevia.admin.management;

import com.renrevia.admin.Application;
import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.model.Site;
import com.renrevia.services.download.ZipFileDownload;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.foundation.NSArray;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Date;

import org.apache.commons.io.FileUtils;

/**
 * Page used to display a list of log files and select log file to view
 */

public class LogFileList extends AdminHoverListPage implements IFile {
    public File file = null;
    public NSArray fileList = null;
    public String ParentDirectory = "";
    public String CurrentDirectory = "";
    public String ParentDirectoryName = "";
    public NSArray DirList = null;

    //Pagination data members
    //This int represents the batch index
    public int batchIndex = 1;
    
    /** Zip file download page for the selected log file */
	private ZipFileDownload zipFileDownload = null;
    
    public LogFileList(WOContext aContext) {
        super(aContext);
        
        // traverseDirectory must run before the null check below: with file still null it lists
        // the logs directory and assigns that directory to file.
        fileList = traverseDirectory(file);
        setWODisplayGroup();
        if (file != null) {
            DirList = listDirs(getParentDirectory());
        }
    }

    /**
     * Pages hold 20 entries. The batch index is applied only when a listing exists, so callers set
     * batchIndex before calling this.
     */
    public void setWODisplayGroup() {
        if (dataDisplayGroup == null) {
            dataDisplayGroup = new WODisplayGroup();
        }
        
        dataDisplayGroup.setNumberOfObjectsPerBatch(20);
        
        if (fileList != null) {
            dataDisplayGroup.setObjectArray(fileList);
            dataDisplayGroup.setCurrentBatchIndex(batchIndex);
        }
    }

    /**
     * Copies the selected file into the session temp directory and returns a
     * zip download page for it.
     */
    public WOComponent downloadPage() {
    	// A download page is built on every call: the page deletes its copy of the file once it has
    	// sent it, so a page built by an earlier call has nothing left to send.
    		try {
    			final File tempDir = cvSession().sessionTempDirectory();
				// The download gets the copy in the session temp directory, not the log file
				// itself.
				FileUtils.copyFileToDirectory(file, tempDir);
				final File logFile = new File(tempDir, file.getName());
				zipFileDownload = pageWithName(ZipFileDownload.class);
				zipFileDownload.setFile(logFile);
				zipFileDownload.setDoCleanUp(true);
			} catch (IOException ioe) {
				logger.error(ioe, ioe);
				return this; //TODO: need to provide feedback
			}
    	return zipFileDownload;
    }
    
    public boolean NotDirectory() {
        return !file.isDirectory();
    }

    public boolean NotASystemDirectory() {
        // True whenever "logs" appears anywhere in the parent path, e.g. "/opt/app/logs/site".
        if (ParentDirectory.indexOf("logs") > -1) {
            return true;
        } else {
            return false;
        }
    }

    public NSArray listDirs (String curDir) {
        NSArray NSdirs = null;
        
        // A limit of -1 keeps empty parts, and split never yields null elements. "/a/b" gives ["",
        // "a", "b"] and then "/", "//a", "//a/b". At least one element always comes back, so the
        // result is never null.
        String [] dirs = curDir.split("\\/", -1);
        String [] tempDirs = new String[dirs.length];
        
        for ( int i=0; i < dirs.length; i++ ) {
            String realPath = "";
            
            for ( int j=0; j<=i; j++ ) {
                if (dirs[j] != null)
                    realPath += "/" + dirs[j];
            }
            
            tempDirs[i] = realPath;
        }
        
        if (tempDirs.length > 0) {
            NSdirs = new NSArray(tempDirs);
        }
        return NSdirs;
    }
    
    /**
     * @return  the file name
     */
    @Override
    public String getName() {
        return file.getName();
    }

    /**
     *  Get file size in linux/unix style
     *
     * @return  formatted file size (K)
     */
    @Override
    public String getFileSize() {
        // Rounds up to whole kilobytes: 0 bytes gives "0 KB", 1 byte gives "1 KB", 1025 bytes
        // gives "2 KB".
        return "" + (int) Math.ceil(file.length() / 1024.0) + " KB";
    }

    /**
     *  Get last modified date in java.util.Date toString format
     *
     * @return  the last modified date as a string
     */
    @Override
    public String getLastModified() {
        // Date.toString renders in the JVM default time zone.
        return "" + new Date(file.lastModified());
    }

    public String getParentDirectoryName () {
        String PDName = "";
        if (ParentDirectory != null) {
            try {
                // Returns the text after the last '/'. With no '/' lastIndexOf is -1, so the whole
                // string is returned; a trailing '/' yields "".
                PDName = ParentDirectory.substring(ParentDirectory.lastIndexOf('/')+1, ParentDirectory.length());
            }
            catch (Exception e) {
                logger.error(e, e);
            }
        }
        return PDName;
    }

    /**
     * retrieve the file list from the given directory, or the logs directory if none is given
     * @param currentFile the directory to list, or null for the logs directory
     * @return the visible files of the directory, or null if it cannot be listed
     */
    public NSArray traverseDirectory(File currentFile) {
        File dir = null;
        NSArray nsFiles = null;
        File children[] = null;
        final FilenameFilter FILENAMEFILTER = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Hides entries whose names start with "." or "_".
                return !name.startsWith(".") && !name.startsWith("_");
            }
        };

        if (currentFile == null) {
            // A null argument means the logs directory, which also becomes this page's file.
            file = dir = Application.appInstance().logsDirectory();
        }
        else {
            dir = currentFile;
        }
        // Only a superuser or admin on the "system" site sees every entry. The next test reads
        // file, not dir, so file must already be set.
        if(cvSession().activeSite().referenceKey().equalsIgnoreCase("system") &&
        		cvSession().isSuperUserOrAdmin()) {
            children = dir.listFiles(FILENAMEFILTER);
        }
        else if(file.getParentFile().equals(Application.appInstance().applicationHomeDir())) {
        	children = dir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					// The active site is read again for each entry. Names match
					// case-insensitively.
					final Site s = cvSession().activeSite();
					return !name.startsWith(".") && !name.startsWith("_") &&
						(name.equalsIgnoreCase(s.referenceKey()) ||
								name.equalsIgnoreCase("IMADMIN"));
				}
        	});
        }
        else {
        	children = dir.listFiles(FILENAMEFILTER);
        }
        // listFiles returns null when dir is not a readable directory. The directory fields then
        // keep their old values and null is returned.
        if (children != null) {
            ParentDirectory = dir.getParent();
            CurrentDirectory = dir.getName();
            nsFiles = new NSArray(children);
        }
        return nsFiles;
    }

    public void setParentDirectory(String newParentDirectory) {
        this.ParentDirectory = newParentDirectory;
    }
    
    public String getParentDirectory() {
        return this.ParentDirectory;
    }

    /**
     * The new page's constructor has already listed the logs directory. Every field is overwritten
     * here with the parent's listing, and DirList is built from the grandparent path.
     */
    public WOComponent GoToParentDirectory() {
        WOComponent nextPage = null;
        nextPage = pageWithName("LogFileList");
        ((LogFileList) nextPage).file = new File(this.getParentDirectory());
        ((LogFileList) nextPage).ParentDirectory = new File(this.getParentDirectory()).getParent();
        ((LogFileList) nextPage).CurrentDirectory = this.getParentDirectory();
        ((LogFileList) nextPage).fileList = ((LogFileList) nextPage).traverseDirectory(new File(this.getParentDirectory()));
        ((LogFileList) nextPage).setWODisplayGroup();
        ((LogFileList) nextPage).DirList = listDirs(new File(this.getParentDirectory()).getParent());
        return nextPage;
    }

    public WOComponent getFileDetail() {
        WOComponent nextPage = null;

        // The current batch index is passed on, so the details page can lead back to the same list
        // page.
        if ((file != null) && (file.isFile())) {
            nextPage = pageWithName("FileDetails");
            ((FileDetails) nextPage).file = file;

            try {

                ((FileDetails) nextPage).DirList = ((FileDetails) nextPage).listDirs(file.getParent());
                ((FileDetails) nextPage).FileTextArea = ((FileDetails) nextPage).getFileInfo(100);
                ((FileDetails) nextPage).requestedNumberOfLinesText = ((FileDetails) nextPage).requestedNumberOfLinesText;
                ((FileDetails) nextPage).setParentDirectory(ParentDirectory);
                ((FileDetails) nextPage).batchIndex = dataDisplayGroup.currentBatchIndex();
            }
            catch (Exception e) {
                logger.error(e, e);
            }
        } else if ((file != null) && (file.isDirectory())) {
            // traverseDirectory runs on this page, so it also overwrites this page's
            // ParentDirectory and CurrentDirectory. Returns null when file is null or neither a
            // file nor a directory.
            nextPage = pageWithName("LogFileList");
            ((LogFileList) nextPage).file = file;
            ((LogFileList) nextPage).ParentDirectory = file.getParent();
            ((LogFileList) nextPage).CurrentDirectory = file.getName();
            ((LogFileList) nextPage).fileList = traverseDirectory(file);
            ((LogFileList) nextPage).setWODisplayGroup();
            ((LogFileList) nextPage).DirList = listDirs(file.getParent());
        }
        return nextPage;
    }

}
