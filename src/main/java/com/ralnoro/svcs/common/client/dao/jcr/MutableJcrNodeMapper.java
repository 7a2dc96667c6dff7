package com.ralnoro.svcs.common.client.dao.jcr;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

/**
 * Adds the write direction to JcrNodeMapper: fills a node from an object. Callers save the node
 * themselves.
 */
public interface MutableJcrNodeMapper<T> extends JcrNodeMapper<T> {

	/**
	 * Updates the specified node with attribute information from
	 * the supplied object.
	 * 
	 * @param obj the object from which to draw attribute values.
	 * @param node the jcr node that is to be updated.
	 * @throws RepositoryException if JCR errors occur
	 */
	public void mapToJcrNode(T obj, Node node) throws RepositoryException;
	
}
