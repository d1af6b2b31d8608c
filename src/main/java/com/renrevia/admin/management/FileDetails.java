package com.renrevia.admin.management;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.services.download.ZipFileDownload;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Vector;

import org.apache.commons.io.FileUtils;

public class FileDetails extends AdminBasePage implements IFile, INavigationForm {

	public File file;
	private final int MaxNumOfLines = 500; // Max number of lines to read.
	public String requestedNumberOfLinesText = "3";
	
	public String ParentDirectory = "";
	public String ParentDirectoryName = "";
	
	
	private String succeedingLinesText = "3";
	public String SearchText = "";
	
	public NSArray DirList = null;
	public boolean DownloadFlag = false;
	
	public String[] choicesArray = {super.getLocalizedResource("LOGFILE_CHOICE_ONE"), super.getLocalizedResource("LOGFILE_CHOICE_TWO")};
	public NSArray choices = new NSArray(choicesArray);
	
	boolean Target_Found = false;
	boolean displayNumofLines = true;
	
	// This is the binding for the choice of reading the file from the top or bottom
	public String selectedChoice = super.getLocalizedResource("LOGFILE_CHOICE_TWO");
		
	public FileDetails(WOContext context) {
		super(context);
	}

	public boolean getdisplayNumofLines(){
		return displayNumofLines;
	}
	
	
	public WOComponent processForm(String actionChoice) {

		WOComponent nextPage = null;
		
		if (actionChoice != null){
			if(actionChoice.trim().toUpperCase().equals("GETLINES")) {
				nextPage = getLinesFromFile();
			}
			else if(actionChoice.trim().toUpperCase().equals("SEARCH")) {
				nextPage = search();
			}
			else if(actionChoice.trim().toUpperCase().equals("ZIP")) {
				nextPage = downloadPage();
			}
			else if(actionChoice.trim().toUpperCase().equals("DONE")){
				nextPage = GoToParentDirectory();
			}
		}
		return nextPage;
	}
	
	public void setSucceedingLinesText(String n){
		try{
			int p = Integer.parseInt(n);
			succeedingLinesText = "" + p;
		}
		catch(Exception e){		// In case someone put a non integer value!!
			succeedingLinesText = "3";
		}
	}
	
	public String getSucceedingLinesText(){
		return succeedingLinesText;
	}
	
	public void setRequestedNumberOfLinesText(String n){
		try{
			int p = Integer.parseInt(n);
			requestedNumberOfLinesText = "" + p;
		}
		catch(Exception e){
			requestedNumberOfLinesText = "3";
		}
	}
	
	public String getRequestedNumberOfLinesText(){
		return requestedNumberOfLinesText;
	}
	
	/*
	 * Searches the file for the specified text (ignoring case) and returns the first line
	 * it is in along with up to the next k lines after it.
	 * Returns the localized no-match message if the text is not found.
	 */
	public String find(String Target, int Succeeding){
		
		String line = "";
		String linesToReturn = super.getLocalizedResource("NO_MATCH_FOUND");
		int startOffset = 0;
		int LastLines = 0;
		int comparison_length = Target.length();
		RandomAccessFile f = null;
		
		try{
			f = new RandomAccessFile(file, "r");
			
			while ((line = f.readLine()) != null) { //read each line
				startOffset = 0;
				Target_Found = false;
				
				while( startOffset < (line.length() - comparison_length + 1) ){
					if( !line.regionMatches(true, startOffset, Target, 0, comparison_length) ){
						startOffset += 1;
						continue;
					}
					// Target is found on this line
					linesToReturn = line;
					// Add up to the next k lines
					while( LastLines < Succeeding && (line = f.readLine()) != null){
						linesToReturn += "\n" + line;
						LastLines += 1;
					}
					Target_Found = true;
					break;
				}
				if(Target_Found){
					break;
				}
			}
		    
		}
		catch(Exception e){
		    logger.error(e,e);
		}
		
		finally{
			if (f != null) {
				try { f.close(); } catch (IOException e) { logger.error(e,e); }
			}
		}
		
		return linesToReturn;
	}
	
	public boolean NotASystemDirectory(){
		
		if(ParentDirectory.indexOf("logs") > -1)
			return true;
		else
			return false;
	}
	
	public void setParentDirectory(String newParentDirectory) {
		ParentDirectory = newParentDirectory;
	}
	
	public String getParentDirectory() {
		return ParentDirectory;
	}
	
	
	public WOComponent GoToParentDirectory(){
		WOComponent nextPage = pageWithName("LogFileList");
		String tempCDName = "";

		try{			
			// For sub-directories
			if(getParentDirectory() != null){
				tempCDName = new File(getParentDirectory()).getName();
				((LogFileList)nextPage).file = new File(getParentDirectory());
				((LogFileList)nextPage).fileList = ((LogFileList)nextPage).traverseDirectory(new File(getParentDirectory()));
				((LogFileList)nextPage).setWODisplayGroup();
				((LogFileList)nextPage).ParentDirectory = new File(getParentDirectory()).getParent();
				((LogFileList)nextPage).CurrentDirectory = tempCDName.substring(tempCDName.lastIndexOf('/')+1, tempCDName.length());
				((LogFileList)nextPage).DirList = listDirs(new File(getParentDirectory()).getParent());
			}
			// For second level directories
			else{
				((LogFileList)nextPage).file = file;
				((LogFileList)nextPage).fileList = ((LogFileList)nextPage).traverseDirectory(file.getParentFile());
				((LogFileList)nextPage).batchIndex = batchIndex;
				((LogFileList)nextPage).setWODisplayGroup();
				((LogFileList)nextPage).DirList = listDirs(file.getParentFile().getParent());
			}
					
		}
		catch(Exception e){
		    logger.error(e,e);
		}
		return nextPage;
	}
	
	
	public String getShortName(){
		if (file != null)
			return file.getName();
		else
			return null;
	}
	
	private ZipFileDownload zipFileDownload = null;
	
	public WOComponent downloadPage(){
		// A download page is built on every call: the page deletes its copy of the file once it
		// has sent it.
			try{
				File tempDir = cvSession().sessionTempDirectory();
				FileUtils.copyFileToDirectory(file, tempDir);
				File logFile = new File(tempDir, file.getName());
				zipFileDownload = pageWithName(ZipFileDownload.class);
				zipFileDownload.setFile(logFile);
				zipFileDownload.setDoCleanUp(true);
			}
			catch(IOException ioe){
			    logger.error(ioe,ioe);
				return this;
			}
		return zipFileDownload;
	}
	
	public String getParentDirectoryName(){
		String PDName = "";
		
		if (ParentDirectory != null){
			try{
				PDName = ParentDirectory.substring(ParentDirectory.lastIndexOf('/')+1, ParentDirectory.length());
			}
			catch(Exception e){
			    logger.error(e,e);
			}
		}
		
		return PDName;
	}
	
	public WOComponent search(){
		if(Integer.parseInt(succeedingLinesText) > MaxNumOfLines){
			succeedingLinesText = "" + MaxNumOfLines;
		}
		else if(Integer.parseInt(succeedingLinesText) < 0){
			succeedingLinesText = "3";
		}
		
		if( SearchText != null){
			try{
				setFileTextArea(find(SearchText, Integer.parseInt(succeedingLinesText)));
			}
			catch(Exception e){
			    logger.error(e,e);
			}
		}
			
		return null;
	}
	
	public WOComponent getLinesFromFile(){
				
		if(Integer.parseInt(requestedNumberOfLinesText) > MaxNumOfLines){
			requestedNumberOfLinesText = "" + MaxNumOfLines;
		}
		else if(Integer.parseInt(requestedNumberOfLinesText) < 1){
			requestedNumberOfLinesText = "0";
		}
		
		try{
			setFileTextArea(getFileInfo(Integer.parseInt(requestedNumberOfLinesText)));
		}
		catch(Exception e){
		    logger.error(e,e);
		}
		
		return null;
	}
	
	
	public NSArray listDirs(String curDir) {
		NSArray NSdirs = null;
		
		String[] dirs = curDir.split("\\/", -1);
		
		String[] tempDirs = new String[dirs.length];
		
		for (int i = 0; i < dirs.length; i++) {		
			String realPath = "";
			for(int j = 0; j <= i; j++)
				if ((dirs[j] != null))
					realPath += ("/"+dirs[j]);
					
			tempDirs[i] = realPath;
		}
		if (tempDirs.length > 0)	
			NSdirs = new NSArray(tempDirs);

		return NSdirs;
	}
	
	
	public String getFileInfo(int LinesToRead) {
		String output = "";
		Vector LinesToOutput = new Vector();
		boolean readingFromTop = false;
		int LinesRead = 0;
		BufferedReader br = null;
		
		if (selectedChoice.compareToIgnoreCase(super.getLocalizedResource("LOGFILE_CHOICE_ONE")) == 0)
			readingFromTop = true;
		else 
			readingFromTop = false;
		
		// If the user specifies an invalid file or directory.
		if (file == null)
			return null;
		
		// Only read regular files that are not empty.
		if (file.isFile() && file.length() > 0) {
			
			String line = "";
			
			try{
				// Read through the file whose name has been provided.	
				br = new BufferedReader(new FileReader(file));
				while((line = br.readLine()) != null) {
					LinesToOutput.addElement(line);
					LinesRead += 1;
					
					// If we are reading from the bottom, whenever the total number of lines we have read so far is
					// REQUESTED plus what we have read so far, remove the oldest line and add the next one so that
					// when we display it, we'll be displaying the LATEST REQUESTED number of lines!
					if (LinesRead > LinesToRead)
						LinesToOutput.remove(0);
					
					// Stop reading whenever the number of lines we have read so far is equal to or more than the number
					// of requested lines if we are reading from the top.
					if (readingFromTop && LinesRead >= LinesToRead)
						break;
				}
				// Display only the latest number of lines if we are reading from the bottom
				for(int i = 0; i < LinesToOutput.size(); i++)
					output += "" + LinesToOutput.get(i) + "\n";
				
			}// end of try
			
			catch(Exception e){
			    logger.error(e,e);
			}
		}
		if (br != null) {
			try { br.close(); } catch (IOException e) { logger.error(e,e); }
		}
		return output;
	}
	

	public String FileTextArea = "";
	
	
	public String getFileTextArea(){
		return FileTextArea;
	}
	
	public void setFileTextArea(String newFileTextArea){
		FileTextArea = newFileTextArea; 
	}
	
	
	public int batchIndex = 0;
	
	@Override
	public String getName(){
		return this.file.getName();
	}
	
	
	public String getShortVersionName(){
		String tempName = this.file.getName();
		
		if(tempName != null){
			if(tempName.length() > 33){
				tempName = tempName.substring(0, 30).concat("...");
			}
		}
		
		return tempName;
	}
	
	@Override
	public String getFileSize(){
		return "" + (int) (file.length()/1024) + " KB";
	}
	
	@Override
	public String getLastModified(){
		return "" + new Date(file.lastModified());
	}

}
