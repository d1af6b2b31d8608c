package com.renrevia.admin.design;

import com.renrevia.foundation.exceptions.CVSystemException;
import com.renrevia.model.Locale;
import com.renrevia.model.XMLSchemaAttribute;
import com.renrevia.services.application.CVSecurityProvider;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.TreeNodeData;
import com.renrevia.services.wrappers.ContentChannelWrapper;
import com.renrevia.services.wrappers.SchemaAttrWrapperHelper;
import com.renrevia.services.wrappers.SchemaAttributeWrapper;
import com.renrevia.services.wrappers.SiteWrapper;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * Holds tree node data for the SchemaWrapper class.
 */
public class SchemaAttributeTreeNodeData extends TreeNodeData
{
    /**
     * Child count seen when the cached child nodes were last built; childNodes() rebuilds them
     * only when the current count differs from this.
     */
    private int oldNumChildren;
    private int childCount;
    // We keep track of the index of this node's child wrapper in the parent's array.
    private int _indexForChild = 0;
    // this is the edit context from which all the editing objects are created
    public EOEditingContext editingContext = null;
    // this is the wrapper that this tree node data wraps
    private SchemaAttributeWrapper wrapper = null;
    /**
     * The first two constructors set this to the node's own wrapper. The child constructor leaves
     * it null until childNodes() passes the parent's root down.
     */
    private SchemaAttributeWrapper rootAttributeWrapper = null;
    // this is the locale we're using to show the view
    public Locale locale = null;
   
    // Where we store names of various types    
    private String _attributeName = null;
    private String _dataTypeDisplayName = null;
    // When debugging
    private static final String _className = "SchemaAttributeTreeNodeData";
    
	// Holds a ref to the current session.    
	private CVSession _session;
    // Hold access to nested channel
    private boolean _canDelete = false;
    private boolean _canModify = false;
    /**
     * Once true, canEditSchema() returns _canModify as it stands and no longer checks permissions.
     */
    private boolean _hasAlreadyModify = false;
    
    private ContentChannelWrapper _channelWrapper = null; 
    
    
    /**
     * Constructor.
     * 
     * @param localeValue The locale we use for lookup codes.
     * @param attributeWrapper The SchemaAttributeWrapper wrapped by this tree node data.
     * @param componentName The name of the context component for this tree node data.
     * @param session The application CVSession.
     */
    public SchemaAttributeTreeNodeData (Locale localeValue, SchemaAttributeWrapper attributeWrapper, String componentName, CVSession session)
    {
        super(attributeWrapper.wrappedAttribute());
        this.wrapper = attributeWrapper;
        rootAttributeWrapper = attributeWrapper;
        this.compName = componentName;
        this._session = session;            
        this.editingContext = session.defaultEditingContext();
        this.locale = localeValue;
        setUseRTL(session.isLanguageRTL());
    }
    
    /**
     * Constructor.
     * 
     * @param localeValue The locale.
     * @param attributeWrapper The wrapper for the attribute for the node data.
     * @param componentName The context for the component name of this node.
     * @param session The CVSession for the application.
     * @param  channelWrapper The channel wrapper if applicable. 
     */
    public SchemaAttributeTreeNodeData (Locale localeValue, SchemaAttributeWrapper attributeWrapper, String componentName, CVSession session, ContentChannelWrapper channelWrapper)
    {
        super(attributeWrapper.wrappedAttribute());
        this.wrapper = attributeWrapper;
        rootAttributeWrapper = attributeWrapper;
        this.compName = componentName;
        this._session = session;            
        this.editingContext = session.defaultEditingContext();
        this.locale = localeValue;
        this._channelWrapper = channelWrapper;
        setUseRTL(session.isLanguageRTL());
    }
        
    /**
     * Constructor.
     * 
     * @param localeValue The locale for the lookupcodes using this node data.
     * @param attributeWrapper The wrapper for the attribute for the node data.
     * @param parentAttributeNodeData Parent of this node data (to be wrapped).
     * @param componentName Context of the component the data is in.
     * @param session Current CVSession.
     * @param childIndexValue Index of the child node data in the parent's arry.
     */
    public SchemaAttributeTreeNodeData (Locale localeValue, SchemaAttributeWrapper attributeWrapper,
            SchemaAttributeTreeNodeData parentAttributeNodeData,
            String componentName, CVSession session,
            int childIndexValue)
    {
        // The root wrapper and channel wrapper are not set here. childNodes() sets both right
        // after building each child.
        super(attributeWrapper.wrappedAttribute());
        this.wrapper = attributeWrapper;
        this.parent = parentAttributeNodeData;
        this.compName = componentName;
        this._session = session;            
        this.editingContext = session.defaultEditingContext();
        this.locale = localeValue;
        this._indexForChild = childIndexValue;  
        setUseRTL(session.isLanguageRTL());
    }

    /**
     * Getter for wrapped attribute value.
     * 
     * @return Value.
     */
    public XMLSchemaAttribute wrappedAttribute()
    {
        return wrapper.wrappedAttribute();
    }

    /**
     * Return the schema attribute wrapper wrapped by this node.
     * 
     * @return The wrapped SchemaAttributeWrapper.
     */
    public SchemaAttributeWrapper wrapper()
    {
        return wrapper;
    }
	  
	public ContentChannelWrapper channelWrapper() {
		return _channelWrapper;
	}

	/**
     * Return the schema attribute wrapper for this node.
     * 
     * @return The schema attribute wrapper for this node.
     */
    public SchemaAttributeWrapper schemaAttributeWrapperForNode()
    {
        return wrapper;
    }

    /**
     * Accessor for the rootAttribute value.
     * 
     * @return Value of rootAttribute
     */
    public SchemaAttributeWrapper rootAttributeWrapper()
    {
        return rootAttributeWrapper;
    }

    /**
     * Set the value of the root attribute.
     * 
     * @param value New value.
     */
    public void setRootAttributeWrapper(SchemaAttributeWrapper value)
    {
        rootAttributeWrapper = value;
    }
	
	/**
	 * Presets the permission. Passing alreadySet as true makes canEditSchema() keep this value
	 * instead of computing its own.
	 */
	public void setCanModify(boolean value, boolean alreadySet){
		_canModify = value;
		_hasAlreadyModify = alreadySet; 
	}
		
	/**
	 * The root attribute can never be deleted. This is recomputed on every call, but
	 * canEditSchema() itself is cached.
	 */
	public boolean canDeleteAttribute(){               
		_canDelete = canEditSchema() && !wrapper.wrappingRootAttribute();
		return _canDelete;
	}
    
	/**
	 * The permission name depends on the schema owner's type. If the owner is neither a site nor a
	 * content channel, _canModify keeps its preset value, which is false by default.
	 */
	public boolean canEditSchema(){
		 
		// Computed once; the parent owner can preset the value through setCanModify
    	if(!_hasAlreadyModify){
    	    if(rootAttributeWrapper != null
    	        && rootAttributeWrapper.ownerWrapper() != null
    	        && rootAttributeWrapper.ownerWrapper().schemaOwnerWrapper() != null
    	        && rootAttributeWrapper.ownerWrapper().schemaOwnerWrapper() instanceof SiteWrapper                        
    	        ){  
    	    
    	    	_canModify = CVSecurityProvider.authorize(_session,
    	                "SchemaAttributeTreeNodeData", "canModifySite");
    	    }else if(rootAttributeWrapper != null
    	        && rootAttributeWrapper.ownerWrapper() != null
    	        && rootAttributeWrapper.ownerWrapper().schemaOwnerWrapper() != null
    	        && rootAttributeWrapper.ownerWrapper().schemaOwnerWrapper() instanceof ContentChannelWrapper   
    	        ){
    	    	_canModify = CVSecurityProvider.authorize(_session,
    	                "SchemaAttributeTreeNodeData", "canModifyContentChannels");
    	    }
    	    
    	    // Read-only attributes can only be modified by a superuser
    	    if(_canModify 
    		   && wrapper.readOnly()
    	       && !_session.isSuperUser()){
    	        _canModify = false;
    	    }    
    		// Set even when neither owner branch matched, so the first answer sticks for the life
    		// of this node.
    		_hasAlreadyModify = true;
    	}
		return _canModify;
	}

    
	/**
     * getter for string description
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("SchemaAttributeTreeNodeData {");
        sb.append("SchemaAttributeWrapper Name =" + displayString() + ";\n");
        sb.append("int indexForChild =" + indexForChild() + ";\n");
        sb.append("}");
        return sb.toString();
    }

	/**
	 * @param value
	 */
	public void setIndexForChild(final int value) {
		this._indexForChild = value;
	}

	/**
	 * @return int
	 */
	public int indexForChild() {
		return _indexForChild;
	}

	/**
	 * Determines of the edit up and down buttons should be drawn
	 */
	public boolean showUpAndDownButtons() {
		// No buttons for a node without a parent (the tree root) or when the parent reports no
		// children. Calling parent.childNodes() here may rebuild the parent's cached child nodes.
		boolean result = true;
		if(parent == null){
			result = false;
		}else if(parent.childNodes().count() < 1){
			result = false;
		}
		return result;
	}
	
    /**
     * Moves the current node up in the tree by swapping it
     * with the previous node in the children array.
     */
    public void moveUp() throws CVSystemException {
        // Any failure, including a null parent, is wrapped in a CVSystemException. The children
        // array keeps its order; only the index values and sort orders are swapped.
        try {
            SchemaAttributeTreeNodeData brother = null;
            
            //this is a bit sketchy.
            //it might cause problems when adding/removing
            //objects from the parent because the int
            //used here for the index might not match up
            //with the current index in the parent array if
            //the list is edited by the client more than once.
            //hopefully we don't have to deal with the parent
            //array very much though.
            if(indexForChild() > 0){
                //in the middle
                brother = ((SchemaAttributeTreeNodeData)(parent.childNodes().objectAtIndex(indexForChild()-1)));
            }else{
                //at the top
                brother = ((SchemaAttributeTreeNodeData)(parent.childNodes().objectAtIndex(parent.childNodes().count() - 1)));
            }
            
            // Moving up from index 0 wraps to the last child. With 3 children, this takes index 2
            // (sort order 3) and the last child takes index 0 (sort order 1). With a single child,
            // brother is this node and nothing changes.
            int current = indexForChild();
            int previous = brother.indexForChild();
            this.setIndexForChild(previous);
            brother.setIndexForChild(current);
            
            // Sort orders are 1-based (index + 1). The wrapper and the wrapped attribute both get
            // the same value so the two stay in step.
            this.schemaAttributeWrapperForNode().setSortOrder(new Integer(previous+1));
            brother.schemaAttributeWrapperForNode().setSortOrder(new Integer(current+1));

            this.wrappedAttribute().setSortOrder(new Integer(previous+1));
            brother.wrappedAttribute().setSortOrder(new Integer(current+1));
        } catch (Throwable thrownCondition) {
            CVSystemException exception = new CVSystemException(thrownCondition);
            exception.appendLogInfo("SchemaAttributeWrapper.moveUp() Unable to swap order of attributes for schema attribute: "+this);
            throw exception;
        }
    }
    
    /**
     * Moves the current node down in the tree by swapping it
     * with the next node in the children array.
     */
    public void moveDown() throws CVSystemException {
        // Same rules as moveUp, wrapping the other way: the last child swaps with index 0.
        try {
            SchemaAttributeTreeNodeData brother = null;
            
            //this is a bit sketchy.
            //it might cause problems when adding/removing
            //objects from the parent because the int
            //used here for the index might not match up
            //with the current index in the parent array if
            //the list is edited by the client more than once.
            //hopefully we don't have to deal with the parent
            //array very much though.
            if(indexForChild() == parent.childNodes().count() - 1){
                //at the bottom
                brother = ((SchemaAttributeTreeNodeData)(parent.childNodes().objectAtIndex(0)));
            }else{
                //in the middle
                brother = ((SchemaAttributeTreeNodeData)(parent.childNodes().objectAtIndex(indexForChild()+1)));
            }
            
            // With 3 children, moving down from index 2 swaps with index 0. This node then gets
            // sort order 1 and the other node gets sort order 3.
            int current = indexForChild();
            int next = brother.indexForChild();
            this.setIndexForChild(next);
            brother.setIndexForChild(current);
            
            this.schemaAttributeWrapperForNode().setSortOrder(new Integer(next+1));
            brother.schemaAttributeWrapperForNode().setSortOrder(new Integer(current+1));

            this.wrappedAttribute().setSortOrder(new Integer(next+1));
            brother.wrappedAttribute().setSortOrder(new Integer(current+1));
        } catch (Throwable thrownCondition) {
            CVSystemException exception = new CVSystemException(thrownCondition);
            exception.appendLogInfo("SchemaAttributeWrapper.moveDown() Unable to swap order of attributes for schema attribute: "+this);
            throw exception;
        }
    }
    
    /**
     * Set the cache of children nodes
     * 
     * @param value The array to use for caching the child nodes.
     */
    public void setChildNodes(NSArray value)
    {
        // Replaces the cache. childNodes() keeps any non-null value until the wrapper's child
        // count changes.
        children = value;
    }
    
    /**
     * Retrieves the child tree nodes for this node, built from the sorted children
     * of the wrapped attribute.
     * The logic to determine if the children array needs to have children nodes generated
     * is in this method.
     * 
     * @return Child tree node data for this node.
     */
    public NSArray childNodes()
    {	
        // If the sorted array is null, the existing cache is returned as is, and it may be null.
        NSArray arr = SchemaAttrWrapperHelper.sortedWrappers(wrapper.children());
        if(arr != null){
        	childCount = arr.count();

	        //only create children array if the children array hasn't been create
	        //or the number of children has changed
	        if(children == null || childCount != oldNumChildren){	
	            oldNumChildren = childCount;
	            SchemaAttributeWrapper wrapperToUse = null;
	            NSMutableArray ma = new NSMutableArray();
	            for (int i = 0;i<childCount;i++)
	            {
	               wrapperToUse = (SchemaAttributeWrapper) arr.objectAtIndex(i);
	               // Each child's index is its position in the sorted wrapper array, starting at
	               // 0.
	               SchemaAttributeTreeNodeData childNode = new SchemaAttributeTreeNodeData(locale
	                                                                        , wrapperToUse
	                                                                        , this
	                                                                        , compName
	                                                                        , _session
	                                                                        , i);
					
	                // Read-only children are never editable for non-superusers. This matches the
	                // check canEditSchema() makes on its own wrapper.
	                if(wrapperToUse.readOnly()
	                	&& !_session.isSuperUser()){
	                	childNode.setCanModify(false, _hasAlreadyModify);
	                }else{
	                	// Java evaluates arguments left to right, so canEditSchema() runs first
	                	// and sets _hasAlreadyModify. The child therefore receives true and keeps
	                	// the parent's answer without its own check.
	                	childNode.setCanModify(canEditSchema(), _hasAlreadyModify);
	                }
	     			// Every descendant gets the tree's root wrapper and channel wrapper, so
	     			// permission checks use the root's owner.
	     			childNode.setRootAttributeWrapper(rootAttributeWrapper());
					childNode._channelWrapper = this._channelWrapper;
	               	ma.addObject(childNode);
	            }
	            children = ma;        
	        }  
        }
        return children;
    }

    /**
     * @return TreeNodeData
     */
    public TreeNodeData getParentNode() {
        return parent;
    }
    
    /**
     * Return the display name for the data type.
     * 
     * @return The data type name in parentheses, or the complex type text for complex attributes.
     */
    public String dataTypeListDisplayName()
    {
        // Computed once and cached. For a simple type this gives, for example, "(" + data type
        // name + ")". Later locale changes do not refresh it.
        if (_dataTypeDisplayName == null)
        {
            StringBuffer nameBuffer = new StringBuffer();
            nameBuffer.append("(");
            if (wrapper.wrapsSimpleType() == true)
            {
                nameBuffer.append(wrapper.dataTypeName(_session.defaultEditingContext(), _session.activeLocale()));
            }
            else
            {
                nameBuffer.append(_session.getLocalizedResource("SITE_WIDE_COMPLEX_TEXT"));
            }                
            nameBuffer.append(")");
            _dataTypeDisplayName = nameBuffer.toString();
        }
       
        return _dataTypeDisplayName;
    }
    
    /**
     * Find out if this attribute is marked as a master identifier.
     * 
     * @return "M" for master identifier and empty string otherwise.
     */
    public String attributeMasterIdentifier()
    {
        return (wrapper.isMasterIdentifier() == true ? "M" : "");
    }
    
    /**
     * Find out if this attribute is marked as fulltext.
     * 
     * @return "T" for fulltext search only and "" for not fulltext search.
     */
    public String attributeFullText()
    {
        return (wrapper.indexable() == true ? "T" : "");
    }
    
    /**
     * Find out if this attribute is marked as a parametric searchable.
     * 
     * @return "A" for ascii search only and "" for not ascii search.
     */
    public String attributeParametric()
    {
        return (wrapper.isSearchable() == true ? "A" : "");
    }
    
    /**
     * Determine if the attribute is required. Return
     * an asterisk if it is. Otherwise return an empty string.
     * 
     * @return String asterisk or empty string.
     */
    public String required()
    {
        return (wrapper.isRequired() == true ? "*" : "");
    }
    
    /**
     * Return the display name for the wrapper. If it's marked as the root
     * for the schema then add the root indicator to the end of the name.
     * 
     * @return String for the attribute name.
     */
    public String displayString()
    {
        // Cached on first call. The root attribute gets a localized suffix in parentheses after
        // its name.
        if (_attributeName == null)
        {
            StringBuffer nameBuffer = new StringBuffer();
            nameBuffer.append(wrapper.attributeName());
            if (wrapper.wrappingRootAttribute() == true)
            {
                nameBuffer.append(" (");
                nameBuffer.append(_session.getLocalizedResource("SITE_WIDE_ROOT_TEXT"));
                nameBuffer.append(")");
            }
            _attributeName = nameBuffer.toString();
        }
        
        return _attributeName;
    }

    /**
     * This method is intended to fix the sortOrder attribute's of the 
     * childNodes in the event that one or more of the children's sortOrder
     * attribute's got corrupted.
     * 
     * The child nodes are already sorted, so we use the array
     * index to set the sort order.
     * 
     */
    public void reorderCorruptedArray()
    {
    	// Sort orders become 1..n in the order childNodes() returns, so sort orders 1, 3, 3 become
    	// 1, 2, 3. The indexForChild values are left unchanged.
    	NSArray corruptedArrayValues = this.childNodes();
        SchemaAttributeTreeNodeData currentNode;
    	for(int i = 0; i< corruptedArrayValues.count(); i++){
    		currentNode = (SchemaAttributeTreeNodeData)corruptedArrayValues.objectAtIndex(i);
            currentNode.schemaAttributeWrapperForNode().setSortOrder(new Integer(i + 1));
            currentNode.wrappedAttribute().setSortOrder(new Integer(i + 1));
    	}
    }

}
