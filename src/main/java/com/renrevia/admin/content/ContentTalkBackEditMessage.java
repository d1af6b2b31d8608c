/*
 * Edit page for one talkback message. Callers fill in the channel, parent content text, text to
 * edit and ContentWrapper through setters before the page is used. canModifyMessage asks
 * CVSecurityProvider whether the session may perform the "canModifyMessage" action under this
 * class's name. previousPage builds a new ContentTalkBackMessages list from the stored channel and
 * the wrapper's content text. It therefore needs setWrapper to have been called first, or it
 * throws a NullPointerException.
 */
package com.renrevia.admin.content;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentText;
import com.renrevia.services.application.CVSecurityProvider;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.IThreadedMessage;
import com.renrevia.services.components.IThreadedMessageTree;
import com.renrevia.services.wrappers.ContentWrapper;
import com.webobjects.appserver.WOContext;

/**
 * Page for editing a talkback message.
 */
public class ContentTalkBackEditMessage extends AdminBasePage implements IThreadedMessage
{

    // Attributes

    private ContentChannel _channel = null;
    /**
     * Set either alone or together with the channel through setContentChannelAndParent.
     */
    private ContentText _parentContentText = null;
    /**
     * Reached through two setters, setContentTextToBeEdited and setContentText, which both assign
     * this same field.
     */
    private ContentText _contentTextToBeEdited = null;
    /**
     * Read only by previousPage. It supplies both the content text and the wrapper handed to the
     * list page.
     */
    private ContentWrapper _wrapper = null;

    /**
     * Used as the class key in the security lookup, so renaming it changes which permission entry
     * is checked.
     */
    private static final String _className = "ContentTalkBackEditMessage";

    public ContentTalkBackEditMessage(WOContext context)
    {
        super(context);
    }

    /**
     * Sets the channel and the parent content text in one call.
     */
    public void setContentChannelAndParent(ContentChannel channel, ContentText parentContentText)
    {
        _channel = channel;
        _parentContentText = parentContentText;
    }

    /**
     * Whether the current user may modify the message.
     */
    public boolean canModifyMessage()
    {
        // The session is cast to CVSession, so this page only works inside that session type.
        return CVSecurityProvider.authorize(((CVSession) session()), _className, "canModifyMessage");
    }

    public ContentChannel channel()
    {
        return _channel;
    }

    public void setContentChannel(ContentChannel value)
    {
        _channel = value;
    }

    public void setWrapper(ContentWrapper value)
    {
        _wrapper = value;
    }

    public void setParentContentText(ContentText value)
    {
        _parentContentText = value;
    }

    public ContentText parentContentText()
    {
        return _parentContentText;
    }

    public void setContentTextToBeEdited(ContentText value)
    {
        _contentTextToBeEdited = value;
    }
    
    public ContentText contentTextToBeEdited()
    {
        return _contentTextToBeEdited;
    }
    
    /**
     * Same effect as setContentTextToBeEdited. Either setter replaces the text that the other one
     * set.
     */
    public void setContentText(ContentText contentTextToBeEdited)
    {
        _contentTextToBeEdited = contentTextToBeEdited;
    }

    /**
     * Builds the message list page for the wrapped content.
     */
    public IThreadedMessageTree previousPage()
    {
        // A new list page is built on every call, so nothing is cached between calls.
        ContentTalkBackMessages treePage = (ContentTalkBackMessages) pageWithName("ContentTalkBackMessages");
        // The list is keyed by the wrapper's content text, not by _parentContentText. The two can
        // differ if the setters were given different items.
        treePage.useContentChannelAndContentText(_channel, _wrapper.contentText());
        // Passing the wrapper lets the list page's cancel action return to the review page of that
        // wrapped content.
        treePage.useWrapper(_wrapper);
        IThreadedMessageTree returnPage = (IThreadedMessageTree) treePage;
        return returnPage;
    }
    /** (non-Javadoc)
     * @see com.renrevia.services.components.IThreadedMessage#setPreviousPage(com.renrevia.services.components.IThreadedMessageTree)
     */
    public void setPreviousPage(IThreadedMessageTree value) {

    }
    
}
