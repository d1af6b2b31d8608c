package com.renrevia.admin.configuration;

import com.renrevia.foundation.utilities.JobScheduler;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class ContextListener implements ServletContextListener {

    private ServletContext context = null;

    @Override
    public void contextDestroyed(ServletContextEvent evt) {

        // Stops scheduled jobs when the application is undeployed or shut down.
        JobScheduler.stopScheduler();
        this.context=null;

    }


    @Override
    public void contextInitialized(ServletContextEvent evt) {
        this.context = evt.getServletContext();

        String path = this.context.getRealPath("WEB-INF");

        // getRealPath may return null when the container cannot map the path, so two other
        // spellings are tried. If all three return null, WOROOT is not set.
        if(path == null || path.isEmpty())
            path = this.context.getRealPath("/WEB-INF");

        if(path == null || path.isEmpty())
            path = this.context.getRealPath("\\WEB-INF");

        if(path != null)
            System.setProperty("WOROOT", path);
    }
}
