/*
 * Creates and maintains the jcr:content child of a file node. initNewNode adds an nt:resource
 * child holding empty data, an empty MIME type and the given modification time. The two populate
 * methods later read that child's last-modified date into a ContentObject, or overwrite it with
 * the current time, so they expect the child to exist already.
 */
package com.ralnoro.svcs.common.client.dao.jcr;

import com.ralnoro.svcs.content.framework.client.ContentObject;

import java.io.ByteArrayInputStream;
import java.util.Calendar;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JcrFileHelper {

	private static final Logger log = LogManager
			.getLogger(JcrFileHelper.class);

	public static void initNewNode(Node jcrNode, Calendar cal, long objectType)
			throws RepositoryException {

		// add an empty content node
		Node cNode = jcrNode.addNode("jcr:content",
				"nt:resource");

		// The standard nt:resource type requires jcr:data, so a zero-length stream is stored to
		// give the new node an empty binary.
		ByteArrayInputStream bais = new ByteArrayInputStream(new byte[0]);
		cNode.setProperty("jcr:data", bais);

		cNode.setProperty("jcr:mimeType", "");
		cNode.setProperty("jcr:lastModified", cal);

	}

	public static void populateContentObjectFromJCRNode(
			ContentObject contentObject, Node jcrNode)
			throws RepositoryException {

		// getNode throws if there is no jcr:content child, so this only works on nodes set up like
		// initNewNode does.
		Node cNode = jcrNode.getNode("jcr:content");

		contentObject.setModifiedDate(cNode
				.getProperty("jcr:lastModified").getDate().getTime());
	}

	public static void populateJCRNodeFromContentObject(Node jcrNode,
			ContentObject contentObject) throws RepositoryException {

		Node cNode = jcrNode.getNode("jcr:content");

		// the modified date is always set to the current time
		Calendar cal = Calendar.getInstance();
		cNode.setProperty("jcr:lastModified", cal);

	}

}
