/*
 * Abstract DAO base for content objects stored as direct children of one configured folder. The
 * base path is kept without a leading slash, so getBaseFolder can resolve it relative to the
 * session's root node. Create puts the slash back to give the template an absolute parent path.
 * findAll walks the folder's children inside a template session callback and maps only those whose
 * sas:objectType matches this DAO's type. setBasePath needs to run before create or findAll, since
 * both read the stored path.
 */
package com.ralnoro.svcs.common.client.dao.jcr;

import com.ralnoro.svcs.common.client.dao.ContentObjectDAO;
import com.ralnoro.svcs.content.commons.springextensions.jcr.JcrCallback;
import com.ralnoro.svcs.content.framework.client.ContentObject;
import com.ralnoro.svcs.content.framework.client.ObjectExistsException;
import com.ralnoro.svcs.content.framework.client.ValidationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class JcrContentObjectDAO<T extends ContentObject> extends BaseContentJCRDAO<T> implements ContentObjectDAO<T> {

	private static final Logger log = LogManager.getLogger(JcrContentObjectDAO.class);

	private String basePath;
	private boolean versionOnCreate = false;

	public JcrContentObjectDAO(final Class<T> contentClazz, final long objectType, final String objectTypeName, final String jcrTypeName) {
		super(contentClazz, objectType, objectTypeName, jcrTypeName);
	}

	public JcrContentObjectDAO(final Class<T> contentClazz, final long objectType, final String objectTypeName, final String jcrTypeName, final boolean versionOnCreate) {
		super(contentClazz, objectType, objectTypeName, jcrTypeName);
		this.versionOnCreate = versionOnCreate;
	}

	public void setBasePath(final String basePath) {
		// Strips at most one leading slash: "/reports/items" becomes "reports/items", "reports"
		// stays as is, and "//a" becomes "/a".
		this.basePath = basePath.startsWith("/") ? basePath.substring(1) : basePath;
	}

	protected String getBasePath() {
		return basePath;
	}

	private String getAbsoluteBasePath() {
		// Rebuilds the absolute form, for example "reports/items" gives "/reports/items".
		return "/" + getBasePath();
	}

	protected Node getBaseFolder(final Session session) throws RepositoryException {
		// Root.getNode takes a relative path, which is why setBasePath drops the leading slash.
		return session.getRootNode().getNode(basePath);
	}

	public T create(final T object) throws ObjectExistsException {
		try {
			return getSASJcrTemplate().create(getAbsoluteBasePath(), object, object.getName(), getJcrTypeName(), versionOnCreate, getCreateMapper());
		} catch (ValidationException e) {
			log.error("Validation exception", e);
			throw new RuntimeException("Validation exception: " + e.getMessage());
		}
	}

	@Override
	public List<T> findAll() {
		// The callback runs in a session supplied by the template, and findAll returns the
		// callback's result.
		return getTemplate().execute(new JcrCallback<List<T>>() {
			@Override
			public List<T> doInJcr(final Session session) throws IOException, RepositoryException {
				Node parentNode = getBaseFolder(session);

				List<T> ret = new ArrayList<>();
				NodeIterator kids = parentNode.getNodes();
				while (kids.hasNext()) {
					Node kid = kids.nextNode();

					// Children of other object types in the same folder are skipped. A child
					// without this property makes getProperty throw a RepositoryException, which
					// ends the whole listing.
					if (kid.getProperty("sas:objectType").getLong() == getObjectType()) {
						ret.add(getMapper().mapFromJcrNode(kid));
					}
				}

				// Empty when the folder has no child of this type.
				return ret;
			}
		});
	}

}
