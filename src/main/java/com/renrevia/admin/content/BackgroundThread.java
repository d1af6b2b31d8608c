/*
 * Runs one job on a worker thread and then gives the progress page the component to show next. The
 * constructor takes the job (an IRunnableFuture) and a page-flow callback. performAction runs the
 * job and reports any RuntimeException to the callback. It then asks the callback for the return
 * page for that same job, and finally marks the thread done. The error report always comes before
 * getReturnPage, so the callback can use it to choose its page.
 */
package com.renrevia.admin.content;

import com.renrevia.admin.application.CVProgressThread;
import com.renrevia.admin.application.ProgressComponent;
import com.webobjects.appserver.WOComponent;

import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;

/**
 * This class performs actions in the background
 *
 *
 */
public class BackgroundThread<V> extends CVProgressThread
{
    private static Logger logger = Logger.getLogger(BackgroundThread.class);
    
    private IBackgroundJobPageFlow<V> pageFlow;
    
    private IRunnableFuture<V> runnableFuture;
    
    /**
     * Creates the thread; the page flow callback and the job to run are both required.
     */
    public BackgroundThread(String threadName, IBackgroundJobPageFlow<V> pageFlowCallBack, IRunnableFuture<V> runnableFuture)
    {
        super(threadName);
        
        // Both are dereferenced without checks in performAction, so a null is rejected here rather
        // than failing later on the worker thread.
        if( pageFlowCallBack == null || runnableFuture == null )
        {
        	 throw new IllegalArgumentException("ERROR: pageFlow and runnableFuture cannot be null!");
        }
        
        this.pageFlow = pageFlowCallBack;
        this.runnableFuture = runnableFuture;
    }
    
    /**
     * does the actual work
     */
    public void performAction()
    {
    	if( logger.isDebugEnabled() )
    	{
    		logger.debug("START:  performAction: runnableFuture="+this.runnableFuture);
    	}
    	
    	// A RuntimeException from the job is logged and passed to the page flow instead of
    	// propagating, so a return page is still chosen and done is still set.
    	try
    	{
    		this.runnableFuture.run();
    	}
    	catch( RuntimeException ex )
    	{
    		logger.error( "ERROR: RuntimeException while running runnableFuture.", ex );
    		this.pageFlow.setErrorMessage("ERROR: RuntimeException while running runnableFuture.", ex );
    	}
    	
    	// The finally block sets done even when getReturnPage or the cast of the progress
    	// component throws; a null page is only logged, and no return component is set.
    	try
    	{
    		WOComponent currPage = this.pageFlow.getReturnPage( this.runnableFuture );
    		
    		if( currPage != null )
    		{
    			((ProgressComponent)getProgressComponent()).setReturnComponent(currPage);
    		}
    		else
    		{
    			logger.error( "ERROR: pageFlow returned null ReturnPage" );
    		}
    	}
    	finally
    	{
    		// IMPORTANT: set done to true so the ProgressComponent knows the do work, thread no longer needed.
    		super.setDone(true);
    	}
    	
    	if( logger.isDebugEnabled() )
    	{
    		logger.debug("END:  performAction: runnableFuture="+this.runnableFuture);
    	}
    }
    
    public static interface IRunnableFuture<V> extends Runnable
    {
    	public V get() throws ExecutionException ;
    }
    
    public static interface IBackgroundJobPageFlow<V>
    {
    	public WOComponent getReturnPage( IRunnableFuture<V> runnableFuture );
    	
    	public void setErrorMessage( String s, Exception e );
    }
}
