/*
 * Admin list page that shows the threaded messages under one topic and leads to the edit and
 * management pages. A caller sets the topic and channel through useContentChannelAndContentText.
 * If no channel was given, talkBackChannel fetches the talkback channel on demand and caches it in
 * _channel. newMessage passes that channel and the topic to a MessageBoardMessageEdit page in edit
 * mode, and processForm sends a cancel action back to MessageBoardManagement.
 */
package com.renrevia.admin.collaboration;

import com.renrevia.admin.application.AdminListPage;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentText;
import com.renrevia.services.application.CVSecurityProvider;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.IThreadedMessage;
import com.renrevia.services.components.IThreadedMessageTree;
import com.renrevia.services.components.TreeLineData;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

/**
* The UI bean for the Built-in/Default Message Board.
* Lists the threaded messages of a topic.
**/
public class MessageBoardMessages extends  com.renrevia.admin.application.AdminListPage implements INavigationForm, IThreadedMessageTree {
	public ContentText topic = null;
    private ContentChannel _channel = null;
    public TreeLineData treeLineData = new TreeLineData();
    private final static String _className = "MessageBoardMessages";

    public MessageBoardMessages(WOContext aContext) {
        super(aContext);
		// Style names the tree rows use for their dark and light lines.
		treeLineData.rowColorDark = "tdnormal";
		treeLineData.rowColorLight = "tdhighlight";
	}
	/**
	 * Both permission checks run on every call, keyed by this class's name plus the method name as
	 * the action.
	 */
	public boolean canAddMessage()	{ return																CVSecurityProvider.authorize((CVSession) (Object)session(), _className, "canAddMessage");	}
	public boolean canDeleteMessage()	{ return															CVSecurityProvider.authorize((CVSession) (Object)session(), _className, "canDeleteMessage");	}


	/**
	 * A null channel here leaves talkBackChannel to fetch the talkback channel itself.
	 */
	public void useContentChannelAndContentText(ContentChannel channel, ContentText parentContentText) {
		this.topic = parentContentText;
        this._channel = channel;
	}
    /**
     * Each call builds a new MessageBoardEdit page; the setter below ignores its value, so this
     * page cannot be replaced.
     */
    public IThreadedMessage editMessagePage(){
        MessageBoardEdit  tempPage = (MessageBoardEdit) pageWithName("MessageBoardEdit");
        IThreadedMessage returnPage = tempPage;
        return returnPage;
    }

	// Keys to stub out the IThreadedMessageTree interface for non discussion board tree listings
    public void setEditMessagePage(IThreadedMessage value){}
    public IThreadedMessageTree thisPage() {
		return this;
	}


	public com.renrevia.model.ContentChannel talkBackChannel() {
  		if (_channel == null) {
			try {
                // On failure the exception is logged and _channel stays null, so null is returned
                // and the next call tries the fetch again.
                _channel = com.renrevia.model.ContentChannel.talkback(cvSession().defaultEditingContext());
			} catch  (Throwable exception) {
				ExceptionLogWriter.logException(exception, "MessageBoardMessages.talkBackChannel() Problem fetching all talkback messages for topic:" + topic);
			}
		}
		return _channel;
	}


    // Initialize the new message request
    public WOComponent newMessage(){
        // The topic is passed unchanged, even when it is null.
        WOComponent nextPage = this.pageWithName("MessageBoardMessageEdit");
        ((MessageBoardMessageEdit)nextPage).setContentChannelAndParent(talkBackChannel(),  topic);
		((MessageBoardMessageEdit)nextPage).newContentText(topic);
        ((MessageBoardMessageEdit)nextPage).useEditMode(true);
        return nextPage;
    }

	// Standard action buttons
    public WOComponent doCancel() {
        WOComponent nextPage = this.pageWithName("MessageBoardManagement");
        return nextPage;
    }

	// standard routine for dispatching on a particular action choice
	public WOComponent processForm(String actionChoice) {
        WOComponent nextPage = null;
		// The match trims and ignores case, so " doCancel " matches; a null or other choice
		// returns null.
		if ((actionChoice != null) && (actionChoice.trim().toUpperCase().equals("DOCANCEL"))) {
	            nextPage = doCancel();
		}
        return nextPage;
	} // end processForm()


} // end MessageBoardMessages
