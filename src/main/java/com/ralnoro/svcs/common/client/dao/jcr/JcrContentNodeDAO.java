/*
 * Abstract data-access base for content nodes kept in a JCR repository beneath a parent given by
 * the caller. Create stamps this DAO's object type on the object, then hands it to the shared
 * template with the JCR node type, the versionOnCreate flag and the create mapper. Path lookups,
 * for the current node or a named version, use the same template with the read mapper. When a node
 * or version is read, the populate hooks fill the common content-node fields through the shared
 * utilities, then call the subclass mapping hook.
 */
package com.ralnoro.svcs.common.client.dao.jcr;

import com.ralnoro.svcs.common.client.dao.ContentNodeDAO;
import com.ralnoro.svcs.commons.ObjectIdentity;
import com.ralnoro.svcs.content.framework.client.ContentNode;
import com.ralnoro.svcs.content.framework.client.ObjectExistsException;
import com.ralnoro.svcs.content.framework.client.ObjectNotFoundException;
import com.ralnoro.svcs.content.framework.client.ValidationException;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.version.Version;

public abstract class JcrContentNodeDAO<T extends ContentNode> extends BaseContentJCRDAO<T> implements ContentNodeDAO<T> {
	/**
	 * Passed to the template on every create. It stays false unless the five-argument constructor
	 * sets it.
	 */
	private boolean versionOnCreate = false;

	public JcrContentNodeDAO(final Class<T> contentClazz, final long objectType, final String objectTypeName, final String jcrTypeName) {
		super(contentClazz, objectType, objectTypeName, jcrTypeName);
	}

	public JcrContentNodeDAO(final Class<T> contentClazz, final long objectType, final String objectTypeName, final String jcrTypeName, final boolean versionOnCreate) {
		super(contentClazz, objectType, objectTypeName, jcrTypeName);
		this.versionOnCreate = versionOnCreate;
	}

	public T create(final ObjectIdentity parent, final T object) throws ObjectNotFoundException, ObjectExistsException, ValidationException {
		// Overwrites whatever type the caller set, so the stored object carries this DAO's type.
		object.setObjectType(getObjectType());
		// The object's own name becomes the node name under the parent.
		return getSASJcrTemplate().create(parent, object, object.getName(), getJcrTypeName(), versionOnCreate, getCreateMapper());
	}

	public T findByPath(final String path) {
		return getSASJcrTemplate().findByPath(path, getObjectType(), getMapper());
	}
	
	/**
	 * The versionName picks a stored version of the node at path, read through the same mapper as
	 * the current-node lookup.
	 */
	public T findByPath(final String path, final String versionName) {
		return getSASJcrTemplate().findVersionByPath(path, getObjectType(), versionName, getMapper());
	}
	
	@Override
	protected void populateContentObjectFromJCRVersion(final T contentNode, final Node node, final Version version) throws RepositoryException {
		// Common fields are filled first, so the subclass hook on the next line works on an object
		// that already has them.
		getJcrContentUtils().populateContentNodeFromJCRVersion(contentNode, node, version, getObjectType(), getObjectTypeName());
		mapJcrVersionToContentObject(version, contentNode);
	}


	@Override
	protected void populateContentObjectFromJCRNode(final T contentNode, final Node node) throws RepositoryException {
		// Same order as the version path: shared fields from the node first, then the subclass
		// mapping.
		getJcrContentUtils().populateContentNodeFromJCRNode(contentNode, node, getObjectType(), getObjectTypeName());
		mapJcrNodeToContentObject(node, contentNode);
	}
}
