package com.ralnoro.svcs.common.client.dao.jcr;

import java.io.IOException;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.version.Version;

/**
 * Interface for mapping from a JCR node to an object.
 * 
 * @param <T> the object to map to.
 *
 */
public interface JcrNodeMapper<T> {
	
	/**
	 * Map from a node to an object.
	 * @param node the node to map from
	 * @return the object
	 * @throws RepositoryException
	 * @throws IOException
	 */
	T mapFromJcrNode(Node node) throws RepositoryException, IOException;
	
	/**
	 * Map from a specific version of a node to an object.
	 * @param node the node whose version is mapped
	 * @param version the version from the version history
	 * @return the object
	 * @throws RepositoryException
	 * @throws IOException
	 */
	T mapFromJcrVersion(Node node, Version version) throws RepositoryException, IOException;
}
