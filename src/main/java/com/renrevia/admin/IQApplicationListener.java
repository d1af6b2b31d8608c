package com.renrevia.admin;

public interface IQApplicationListener {
    
    /**
     * Called when the application starts up.
     * 
     * @see Application
     */
    public void applicationStartup(Application application);
    
    /**
     * Called when the application shuts down.
     * 
     * @see Application
     */
    public void applicationShutdown(Application application);

}
