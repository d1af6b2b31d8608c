/*
 * Builds the parameter object for a stored bulk update request. The request's numeric type is
 * mapped to an action, and the stored XML is parsed by the parameter class for that action. Any
 * exception from mapping or parsing is logged with the request's GUID, and the method then returns
 * null. It also returns null for an action that no case covers, so callers must check for null.
 */
package com.renrevia.services.batchjobs.bulkupdate;

import com.renrevia.model.BulkUpdateRequest;
import com.renrevia.services.batchjobs.BulkUpdateAction;
import com.renrevia.services.content.bulkchangeparameters.BulkChangeCategoriesParameters;
import com.renrevia.services.content.bulkchangeparameters.BulkChangeDateParameters;
import com.renrevia.services.content.bulkchangeparameters.BulkChangeOwnerParameters;
import com.renrevia.services.content.bulkchangeparameters.BulkChangeViewsParameters;
import com.renrevia.services.content.bulkchangeparameters.BulkDeleteParameters;
import com.renrevia.services.content.bulkchangeparameters.BulkPublishParameters;
import com.renrevia.services.content.bulkchangeparameters.BulkTranslateParameters;
import com.renrevia.services.content.bulkchangeparameters.BulkUnpublishParameters;
import com.renrevia.services.content.bulkchangeparameters.IBulkChangeParameters;

import org.apache.log4j.Logger;

/**
 * Reads the stored parameters of bulk update requests.
 */
public class BulkUpdateHelper
{
	private static Logger logger = Logger.getLogger(BulkUpdateHelper.class);

	/**
	 * @return the parameters stored with the request, of the class that matches its action; null
	 *         (after logging) if the stored XML cannot be read
	 */
	public static IBulkChangeParameters getParametersForRequest(BulkUpdateRequest request)
	{
		String xml = request.parameterXML();
		try
		{
			// A null action from getEnum makes the switch throw inside the try, so it is logged
			// and gives null like a parse failure.
			switch (BulkUpdateAction.getEnum(request.requestTypeNum().intValue()))
			{
			case DELETE: return BulkDeleteParameters.fromXML(xml);
			case PUBLISH: return BulkPublishParameters.fromXML(xml);
			case UNPUBLISH: return BulkUnpublishParameters.fromXML(xml);
			case TRANSLATE: return BulkTranslateParameters.fromXML(xml);
			case CHANGEOWNER: return BulkChangeOwnerParameters.fromXML(xml);
			// The start date and end date actions fall through to the same parameter class.
			case CHANGESTARTDATE:
			case CHANGEENDDATE: return BulkChangeDateParameters.fromXML(xml);
			case CHANGECATEGORIES: return BulkChangeCategoriesParameters.fromXML(xml);
			case CHANGEVIEWS: return BulkChangeViewsParameters.fromXML(xml);
			}
		}
		catch (Exception e)
		{
			logger.error("Parameters of bulk update request " + request.guid() + " cannot be read", e);
		}
		// Reached after a logged failure, or when the action matches no case.
		return null;
	}
}
