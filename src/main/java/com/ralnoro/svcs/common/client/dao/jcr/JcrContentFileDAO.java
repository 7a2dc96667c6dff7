/*
 * Specialises the node DAO for file nodes by using the file-specific routines of JcrContentUtils
 * to initialise new nodes and to copy data between content nodes and JCR nodes or versions. None
 * of these overrides calls super, so each replaces the inherited step outright, including the
 * calls to the type-specific mapping hooks made in BaseContentJCRDAO.
 */
package com.ralnoro.svcs.common.client.dao.jcr;

import com.ralnoro.svcs.common.client.dao.ContentNodeDAO;
import com.ralnoro.svcs.content.framework.client.ContentNode;

import java.util.Calendar;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.version.Version;

public abstract class JcrContentFileDAO<T extends ContentNode> extends JcrContentNodeDAO<T> implements ContentNodeDAO<T>
{
    public JcrContentFileDAO(Class<T> contentClazz, long objectType, String objectTypeName, String jcrTypeName) {
        super(contentClazz, objectType, objectTypeName, jcrTypeName);
    }

    /**
     * The extra flag is passed unchanged to the JcrContentNodeDAO constructor.
     */
    public JcrContentFileDAO(Class<T> contentClazz, long objectType, String objectTypeName, String jcrTypeName,
                             boolean versionOnCreate)
    {
        super(contentClazz, objectType, objectTypeName, jcrTypeName, versionOnCreate);
    }


    /**
     * Both createNewObject and CreateMapper reach this override, since both call initNewNode.
     */
    @Override
    protected void initNewNode(Node jcrNode, Calendar cal, long objectType) throws RepositoryException {
        getJcrContentUtils().initNewFile(jcrNode, cal, objectType);
    }

    @Override
    protected void populateContentObjectFromJCRVersion(T contentNode, Node node, Version version)
              throws RepositoryException
    {
        getJcrContentUtils().populateContentNodeFileFromJCRVersion(contentNode, node, version, getObjectType(), getObjectTypeName());
    }

    @Override
    protected void populateContentObjectFromJCRNode(T contentNode, Node node)
              throws RepositoryException
    {
        getJcrContentUtils().populateContentNodeFileFromJCRNode(contentNode, node, getObjectType(), getObjectTypeName());
    }

    @Override
    protected void populateJCRNodeFromContentObject(Node node, T contentNode)
              throws RepositoryException
    {
        getJcrContentUtils().populateJCRNodeFromContentNodeFile(node, contentNode);
    }
}
