package com.renrevia.admin.application;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.services.wrappers.EOBaseWrapper;

/** Interface representing a page which use the EOBaseWrapper to facilitate editing the wrapped object */
public interface IWrappedBasePage {

    /** used to initialize in a consistent way the pageWrapper so it can do its work.
     * 
      */
    public void useWrapper(EOBaseWrapper wrapper) throws CVDatabaseException;


}
