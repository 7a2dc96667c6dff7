/*
 * Variant of the folder-based content object DAO that routes node setup and both mapping
 * directions through the file helpers of the shared content utilities. Each hook calls the file
 * helper for the common fields first, then the matching subclass mapping hook, so subclasses only
 * handle their own properties. Base folder handling, creation and listing are inherited unchanged.
 */
package com.ralnoro.svcs.common.client.dao.jcr;

import com.ralnoro.svcs.common.client.dao.ContentObjectDAO;
import com.ralnoro.svcs.content.framework.client.ContentObject;

import java.util.Calendar;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.version.Version;

public abstract class JcrContentObjectFileDAO<T extends ContentObject> extends JcrContentObjectDAO<T> implements ContentObjectDAO<T> {

	public JcrContentObjectFileDAO(final Class<T> contentClazz, final long objectType, final String objectTypeName, final String jcrTypeName) {
		super(contentClazz, objectType, objectTypeName, jcrTypeName);
	}

	public JcrContentObjectFileDAO(final Class<T> contentClazz, final long objectType, final String objectTypeName, final String jcrTypeName, final boolean versionOnCreate) {
		super(contentClazz, objectType, objectTypeName, jcrTypeName, versionOnCreate);
	}

	@Override
	protected void initNewNode(final Node jcrNode, final Calendar cal, final long objectType) throws RepositoryException {
		// Replaces the inherited initialisation of a new node. It receives the creation timestamp
		// and object type.
		getJcrContentUtils().initNewFile(jcrNode, cal, objectType);
	}

	@Override
	protected void populateContentObjectFromJCRVersion(final T contentObject, final Node node, final Version version) throws RepositoryException {
		// File fields from the version come first, then the subclass's version mapping.
		getJcrContentUtils().populateContentObjectFileFromJCRVersion(contentObject, node, version, getObjectType(), getObjectTypeName());
		mapJcrVersionToContentObject(version, contentObject);
	}

	@Override
	protected void populateContentObjectFromJCRNode(final T contentObject, final Node node) throws RepositoryException {
		// Same two-step order for the current node as for a version.
		getJcrContentUtils().populateContentObjectFileFromJCRNode(contentObject, node, getObjectType(), getObjectTypeName());
		mapJcrNodeToContentObject(node, contentObject);
	}

	@Override
	protected void populateJCRNodeFromContentObject(final Node pNode, final T contentObject) throws RepositoryException {
		// Writing runs the other way, object to node. Common file properties are set before the
		// subclass writes its own, so a property written by both ends up with the subclass value.
		getJcrContentUtils().populateJCRNodeFromContentObjectFile(pNode, contentObject);
		mapContentObjectToJcrNode(contentObject, pNode);
	}
}
