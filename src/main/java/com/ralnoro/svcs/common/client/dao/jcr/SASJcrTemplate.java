/*
 * Wraps a JcrTemplate so that each public operation builds one callback object, hands it to
 * jcrTemplate.execute, and turns its result into a return value or a domain exception. Callbacks
 * receive a JCR Session and use the shared jcrUtils helper to look up nodes by path (optionally
 * filtered by object type) or by ObjectIdentity. They then map nodes or versions through a
 * JcrNodeMapper or MutableJcrNodeMapper. Lookups return null for a missing node, and the outer
 * methods decide whether null becomes an exception. Writes call session.save inside the callback,
 * and update and rename unlock the node they fetched in a finally block.
 */
package com.ralnoro.svcs.common.client.dao.jcr;

import com.ralnoro.svcs.commons.Identifiable;
import com.ralnoro.svcs.commons.ObjectIdentity;
import com.ralnoro.svcs.content.commons.springextensions.jcr.JcrCallback;
import com.ralnoro.svcs.content.commons.springextensions.jcr.JcrTemplate;
import com.ralnoro.svcs.content.framework.client.ContainerNotEmptyException;
import com.ralnoro.svcs.content.framework.client.ObjectExistsException;
import com.ralnoro.svcs.content.framework.client.ObjectModifiedException;
import com.ralnoro.svcs.content.framework.client.ObjectNotFoundException;
import com.ralnoro.svcs.content.framework.client.ValidationException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.UnsupportedRepositoryOperationException;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;

import org.apache.jackrabbit.util.SpecialNameChars;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Repository;

@Repository("sasJcrTemplate")
public class SASJcrTemplate {
	/**
	 * Injected through the autowired setter and used by every public method, so it must be set
	 * before any call.
	 */
	private JcrTemplate jcrTemplate;
	/**
	 * A default instance exists from construction; setJcrContentUtils replaces it, and all inner
	 * callbacks read this field when they run rather than when they are built.
	 */
	private JcrContentUtils jcrUtils = new JcrContentUtils();

	@Autowired
	public void setJcrTemplate(JcrTemplate jcrTemplate) {
		this.jcrTemplate = jcrTemplate;
	}

	public void setJcrContentUtils(JcrContentUtils jcrContentUtils) {
		this.jcrUtils = jcrContentUtils;
	}
	
	/**
	 * Returns null when no node matches the identity; otherwise maps either the live node or a
	 * base version, as decided by getCorrectVersion.
	 */
	public <T extends Identifiable> T findById(final ObjectIdentity objectId, final JcrNodeMapper<T> mapper) {
		return jcrTemplate.execute(new FindByIdCallback<T>(objectId, mapper));
	}

	/**
	 * Returns null when either the node or the named version is missing; both cases go through
	 * getVersion.
	 */
	public <T extends Identifiable> T findVersionById(final ObjectIdentity id, 
			final String versionName, final JcrNodeMapper<T> mapper) {
		return jcrTemplate.execute(new FindVersionByIdCallback<T>(id, versionName, mapper));
	}
	
	/**
	 * Returns null for a missing node, and otherwise a list that leaves out the root version,
	 * possibly empty.
	 */
	public <T extends Identifiable> List<T> findAllVersionsById(final ObjectIdentity id, final JcrNodeMapper<T> mapper) {
		return jcrTemplate.execute(new FindAllVersionsByIdCallback<T>(id, mapper));
	}
	
	/**
	 * Passes recurse=true, so a node with children is removed together with its subtree; a false
	 * callback result (node not found) becomes ObjectNotFoundException, so this method returns
	 * true or throws.
	 */
	public boolean deleteById(final ObjectIdentity objectId) throws ObjectNotFoundException {
		if (!jcrTemplate.execute(new DeleteByIdCallback(objectId, true))) {
			throw new ObjectNotFoundException("Object not found for delete: " + objectId, objectId.getId());
		}
		return true;
	}

	/**
	 * With recurse=false the callback throws ContainerNotEmptyException before removing anything
	 * if the node has child nodes.
	 */
	public boolean deleteContainerById(ObjectIdentity objectId, boolean recurse) throws ObjectNotFoundException, ContainerNotEmptyException {
		if (!jcrTemplate.execute(new DeleteByIdCallback(objectId, recurse))) {
			throw new ObjectNotFoundException("Object not found for delete: " + objectId, objectId.getId());
		}
		return true;
	}
	
	/**
	 * Same contract as deleteById, but the lookup is by path and must also match objectType; a
	 * node of another type counts as not found.
	 */
	public boolean deleteByPath(String path, long objectType) throws ObjectNotFoundException {
		if (!jcrTemplate.execute(new DeleteByPathCallback(path, objectType, true))) {
			throw new ObjectNotFoundException("Object not found for delete: " + path, path);
		}
		return true;
	}

	/**
	 * Combines the path-and-type lookup with the recurse rule of deleteContainerById.
	 */
	public boolean deleteContainerByPath(String path, long objectType, boolean recurse) throws ObjectNotFoundException, ContainerNotEmptyException {
		if (!jcrTemplate.execute(new DeleteByPathCallback(path, objectType, recurse))) {
			throw new ObjectNotFoundException("Object not found for delete: " + path, path);
		}
		return true;
	}

	/**
	 * @throws ObjectModifiedException if the versions don't match
	 */
	public <T extends Identifiable> T update(final T object, final long incomingInternalVersion, final MutableJcrNodeMapper<T> mapper) 
			throws ObjectNotFoundException, ObjectModifiedException {
		T ret;
		try {
			// A JcrContentUtils.InternalModifiedException escaping the callback is turned into
			// ObjectModifiedException, and a null result (no node for the identity) into
			// ObjectNotFoundException.
			ret = jcrTemplate.execute(new UpdateCallback<T>(object, incomingInternalVersion, mapper));
		} catch (JcrContentUtils.InternalModifiedException e) {
			throw new ObjectModifiedException("Object has been modified since it was retrieved.", object.getId());
		}
		if (null == ret) {
			throw new ObjectNotFoundException("Object node found for update: " + object, object.getId());
		}
		return ret;
	}

	/**
	 * @throws ObjectNotFoundException if node is not in system
	 * @throws ObjectModifiedException if the versions don't match
	 */
	public <T extends Identifiable> T rename(final T contentObject, 
			final long incomingInternalVersion, final String newName, final JcrNodeMapper<T> mapper) throws ObjectNotFoundException, 
			ValidationException, ObjectModifiedException {
		// The name is validated before any repository work, so an invalid name throws
		// ValidationException without opening the callback.
		jcrUtils.validateName(newName);
		T ret;
		try {
			ret = jcrTemplate.execute(new RenameCallback<T>(contentObject, incomingInternalVersion, newName, mapper));
		} catch (JcrContentUtils.InternalModifiedException e) {
			throw new ObjectModifiedException("Can't rename object: " + contentObject + " - Object has been modified externally.", contentObject.getId());
		}
		if (null == ret) {
			throw new ObjectNotFoundException("Object not found to rename: " + contentObject.getId(), contentObject.getId());
		}
		return ret;
	}

	/**
	 * @throws ObjectExistsException if an object with the name already exists under the parent path
	 * @throws ValidationException if the name is invalid
	 */
	public <T extends Identifiable> T create(final String parentPath, final T object, final String name, final String jcrTypeName, 
			final boolean versioned, final MutableJcrNodeMapper<T> mapper) throws ObjectExistsException,
			ValidationException {
		// Validation runs before the callback; a null callback result means a child with the
		// encoded name already exists under parentPath.
		jcrUtils.validateName(name);
		// A missing parent path is not turned into null here: CreateByPathCallback throws a
		// RuntimeException, so it never surfaces as ObjectExistsException.
		T ret = jcrTemplate.execute(new CreateByPathCallback<T>(parentPath, object, name, jcrTypeName, versioned, mapper));
		if (ret == null) {
			throw new ObjectExistsException("Content object already exists: " + name, name);
		}
		return ret;
	}
	
	/**
	 * @param parent the id of the parent object - it must be a jcr folder
	 */
	public <T extends Identifiable> T create(final ObjectIdentity parent, final T object, 
			final String name, final String jcrTypeName, final boolean versioned, final MutableJcrNodeMapper<T> mapper) 
			throws ObjectNotFoundException, ObjectExistsException, ValidationException {
		jcrUtils.validateName(name);
		// Validation of the name and the container both happen before the parent type check and
		// before the repository is touched.
		jcrUtils.validateContainer(name, object.getObjectType(), parent);
		// 79 is the folder object type
		if (79L != parent.getObjectType()) {
			throw new ObjectNotFoundException("Parent folder not found: " + parent.getId(), parent.getId());
		}
		// The type check above only compares the identity's declared type; if no node exists for
		// that identity, CreateByIdCallback throws a RuntimeException instead.
		T ret = jcrTemplate.execute(new CreateByIdCallback<T>(parent, object, name, jcrTypeName, versioned, mapper));
		if (ret == null) {
			throw new ObjectExistsException("Content object already exists: " + name, name);
		}
		return ret;
	}
	
	/**
	 * Doesn't return actual node type
	 * returns same type and not other ones (ex, file will never be returned when looking for structured data type)
	 */
	public <T extends Identifiable> T findByPath(final String path, final long objectType, final JcrNodeMapper<T> mapper) {
		// The objectType filter is applied by jcrUtils.getNodeByPath, so a node at the path with a
		// different type yields null.
		return jcrTemplate.execute(new FindByPathCallback<T>(path, objectType, mapper));
	}
	
	public <T extends Identifiable> T findVersionByPath(final String path, final long objectType, final String versionName, final JcrNodeMapper<T> mapper) {
		return jcrTemplate.execute(new FindVersionByPathCallback<T>(path, versionName, objectType, mapper));
	}
	
	public <T extends Identifiable> List<T> findAllVersionsByPath(final String path, final long objectType, final JcrNodeMapper<T> mapper) {
		return jcrTemplate.execute(new FindAllVersionsByPathCallback<T>(path, objectType, mapper));
	}
	
	/**
	 * returns the contents in the jcr:data property of the node's jcr:content child
	 */
    public InputStream findFileContentsByPath(final String path) {
	    // Uses the untyped getNodeByPath overload, so any node at the path is accepted regardless
	    // of sas:objectType.
	    return jcrTemplate.execute(new JcrCallback<InputStream>() {
	        @Override
	        public InputStream doInJcr(Session session) throws IOException, RepositoryException {
	            try {
	                Node node = jcrUtils.getNodeByPath(path, session);
	                if (null == node) {
	                    return null;
	                }
	                // The node might have a jcr:content child node that would have the jcr:data property
	                Node cNode = node.getNode("jcr:content");
	                // getNode throws PathNotFoundException when jcr:content is absent; that case,
	                // a missing node and a missing jcr:data property all return null.
	                if (! cNode.hasProperty("jcr:data")) {
	                    return null;
	                }
	                return cNode.getProperty("jcr:data").getStream();
	            } catch (PathNotFoundException e) {
	                return null;
	            }
	    	}
	    });
    }
    
	/**
	 * parentObjectType filters the parent lookup and objectType filters the children; a parent of
	 * the wrong type gives null rather than an empty list.
	 */
	public <T extends Identifiable> List<T> getChildrenOfTypeByPath(final String path, final long parentObjectType, final long objectType, final JcrNodeMapper<T> mapper) {
		return jcrTemplate.execute(new GetChildrenOfTypeByPathCallback<T>(path, parentObjectType, objectType, mapper));
	}
	
	/**
	 * The parent is found by identity with no type filter, and then only its direct children with
	 * the given objectType are mapped.
	 */
	public <T extends Identifiable> List<T> getChildrenOfTypeById(final ObjectIdentity id, final long objectType, final JcrNodeMapper<T> mapper) {
		return jcrTemplate.execute(new GetChildrenOfTypeByIdCallback<T>(id, objectType, mapper));
	}
	

	/**
	 * This method is universal to all of this classes version requests because JCR works the same way for all versionable node types
	 */
	protected <T extends Identifiable> T getVersion(Node node, final String versionName, JcrNodeMapper<T> mapper) 
			throws RepositoryException, UnsupportedRepositoryOperationException, IOException {
		// Returns null when jcrUtils finds no version with that name; the mapper receives both the
		// live node and the version.
		Version version = jcrUtils.getJcrVersion(node, versionName);
		if (version == null) {
			return null;
		}
		
		return mapper.mapFromJcrVersion(node, version);
	}
	
	private String getCurrentUserId() {
		// Reads the name of the Authentication in the current security context, so it must run
		// where an Authentication is set, or getName is called on null.
		return SecurityContextHolder.getContext().getAuthentication().getName();
	}

	/**
	 * Get the jcr version correct for this user: users see the base version if the node is checked
	 * out and they are not the user who checked it out
	 */
	private Version getCorrectVersion(Node node) throws RepositoryException, UnsupportedRepositoryOperationException {
		// Returns null, meaning the caller maps the live node, unless the node is versioned,
		// checked out, and checked out by someone other than the current user.
		Version version = null;
		if (jcrUtils.isVersioned(node) && node.isCheckedOut()) {
			String checkedOutBy = jcrUtils.getCheckedOutBy(node);
			String currentUser = getCurrentUserId();
			// Example: if user A has the node checked out and user B reads it, B gets the base
			// version and does not see A's in-progress changes; A gets null and so sees the live
			// node.
			if (! currentUser.equals(checkedOutBy)) {
				version = node.getBaseVersion();
			}
		}
		return version;
	}
	
	private <T extends Identifiable> List<T> getAllVersions(Node node, JcrNodeMapper<T> mapper) throws UnsupportedRepositoryOperationException, RepositoryException, IOException {
		// Reads the node's whole version history, so the node must be versionable or JCR throws
		// UnsupportedRepositoryOperationException.
		VersionHistory vh = node.getVersionHistory();
		VersionIterator vIter = vh.getAllVersions();
		List<T> ret = new ArrayList<T>();
		while (vIter.hasNext()) {
			Version version = vIter.nextVersion();
			// jcr:rootVersion is the empty version JCR creates with every history, so it is left
			// out. Example: a history of root, 1.0 and 1.1 yields two mapped entries, in the
			// iterator's order.
			if (! version.getName().equals("jcr:rootVersion")) {
				ret.add(mapper.mapFromJcrVersion(node, version));
			}
		}
		return ret;
	}
	
	private <T extends Identifiable> List<T> getChildrenOfType(Node parentNode, JcrNodeMapper<T> mapper, long objectType) 
			throws RepositoryException, IOException {
    	List<T> ret = new ArrayList<T>();
		// Walks only direct children, not descendants; the result may be empty but is never null.
		NodeIterator kids = parentNode.getNodes();
		while (kids.hasNext()) {
			Node kid = kids.nextNode();
			Long fetchedObjectType = jcrUtils.getLongProperty(kid, "sas:objectType");
			// Children with no sas:objectType property are skipped; the long argument is boxed so
			// Long.equals compares values. For example, a stored 79 matches a requested 79L.
			if (fetchedObjectType != null && fetchedObjectType.equals(objectType)) {
				ret.add(mapper.mapFromJcrNode(kid));
			}
		}
		return ret;
	}
	
	/**
	 * Doesn't return actual node type
	 * returns same type and not other ones (ex, files will not be returned if structured data type is passed in)
	 */
	protected final class FindByPathCallback<T> implements JcrCallback<T> {
		private final String path;
		private final long objectType;
		private final JcrNodeMapper<T> mapper;

		protected FindByPathCallback(String path, long objectType, JcrNodeMapper<T> mapper) {
			this.path = path;
			this.objectType = objectType;
			this.mapper = mapper;
		}

		@Override
		public T doInJcr(Session session) throws IOException, RepositoryException  {
			// The type filter here means that a node of a different type at this path is treated
			// as absent.
			Node node = jcrUtils.getNodeByPath(path, objectType, session);
			if (null == node) {
				return null;
			}
			
			// Same visibility rule as FindByIdCallback: a null version means the caller may see
			// the live node.
			Version version = getCorrectVersion(node);
			return (null == version) ? mapper.mapFromJcrNode(node) : mapper.mapFromJcrVersion(node, version);
		}
	}
	
	protected final class FindVersionByPathCallback<T extends Identifiable> implements JcrCallback<T> {
		private final long objectType;
		private final JcrNodeMapper<T> mapper;
		private final String versionName;
		private final String path;

		protected FindVersionByPathCallback(String path, String versionName, long objectType, JcrNodeMapper<T> mapper) {
			this.objectType = objectType;
			this.mapper = mapper;
			this.versionName = versionName;
			this.path = path;
		}

		@Override
		public T doInJcr(Session session) throws IOException, RepositoryException  {
			// The version is looked up only after the type-filtered node lookup succeeds.
			Node node = jcrUtils.getNodeByPath(this.path, objectType, session);
			
			if (node == null) {
				return null;
			}
			return getVersion(node, versionName, mapper);
		}
	}
	
	protected final class FindAllVersionsByPathCallback<T extends Identifiable> implements JcrCallback<List<T>> {
		private final long objectType;
		private final JcrNodeMapper<T> mapper;
		private final String path;

		protected FindAllVersionsByPathCallback(String path, long objectType, JcrNodeMapper<T> mapper) {
			this.objectType = objectType;
			this.mapper = mapper;
			this.path = path;
		}

		@Override
		public List<T> doInJcr(Session session) throws IOException, RepositoryException  {
			// Returns null, not an empty list, when no node of this type is at the path.
			Node node = jcrUtils.getNodeByPath(this.path, objectType, session);
			
			if (node == null) {
				return null;
			}
			return getAllVersions(node, mapper);
		}
	}
	
	protected final class GetChildrenOfTypeByPathCallback<T extends Identifiable> implements JcrCallback<List<T>> {
		private final long objectType;
		private final long parentObjectType;
		private final JcrNodeMapper<T> mapper;
		private final String path;

		protected GetChildrenOfTypeByPathCallback(String path, long parentObjectType, long objectType, JcrNodeMapper<T> mapper) {
			this.parentObjectType = parentObjectType;
			this.objectType = objectType;
			this.mapper = mapper;
			this.path = path;
		}

		@Override
		public List<T> doInJcr(Session session) throws IOException, RepositoryException  {
    		// The parent must match parentObjectType, and the children are filtered separately by
    		// objectType.
    		Node parentNode = jcrUtils.getNodeByPath(this.path, this.parentObjectType, session);
    		if (null == parentNode) {
    			return null;	// error
    		}
    		return getChildrenOfType(parentNode, this.mapper, this.objectType);
		}
	}
	
	protected final class GetChildrenOfTypeByIdCallback<T extends Identifiable> implements JcrCallback<List<T>> {
		private final long objectType;
		private final JcrNodeMapper<T> mapper;
		private final ObjectIdentity id;

		protected GetChildrenOfTypeByIdCallback(ObjectIdentity id, long objectType, JcrNodeMapper<T> mapper) {
			this.objectType = objectType;
			this.mapper = mapper;
			this.id = id;
		}

		@Override
		public List<T> doInJcr(Session session) throws IOException, RepositoryException  {
			// The parent lookup has no type filter, unlike the by-path variant.
			Node parentNode = jcrUtils.getNodeByObjectIdentity(id, session);
			if (null == parentNode) {
				return null;
			}
    		return getChildrenOfType(parentNode, mapper, objectType);
		}
	}
	
	protected final class FindByIdCallback<T extends Identifiable> implements JcrCallback<T> {
		private final ObjectIdentity objectId;
		private final JcrNodeMapper<T> mapper;

		protected FindByIdCallback(ObjectIdentity objectId, JcrNodeMapper<T> mapper) {
			this.objectId = objectId;
			this.mapper = mapper;
		}

		@Override
		public T doInJcr(Session session) throws IOException, RepositoryException  {
			// Returns null when the identity resolves to no node, which findById passes straight
			// back to its caller.
			Node node = jcrUtils.getNodeByObjectIdentity(objectId, session);
			
			if (node == null) {
				return null;
			}
			
			// Maps the base version for users other than the one who checked the node out, and the
			// live node otherwise.
			Version version = getCorrectVersion(node);
			return (version == null) ? mapper.mapFromJcrNode(node) : mapper.mapFromJcrVersion(node, version);
		}
	}
	
	protected final class FindVersionByIdCallback<T extends Identifiable> implements JcrCallback<T> {
		private final JcrNodeMapper<T> mapper;
		private final String versionName;
		private final ObjectIdentity id;

		protected FindVersionByIdCallback(ObjectIdentity id, String versionName, JcrNodeMapper<T> mapper) {
			this.mapper = mapper;
			this.versionName = versionName;
			this.id = id;
		}

		@Override
		public T doInJcr(Session session) throws IOException, RepositoryException  {
			// Delegates to getVersion, which returns null for an unknown version name.
			Node node = jcrUtils.getNodeByObjectIdentity(id, session);
			
			if (node == null) {
				return null;
			}
			return getVersion(node, versionName, mapper);
		}
	}
	
	protected final class FindAllVersionsByIdCallback<T extends Identifiable> implements JcrCallback<List<T>> {
		private final JcrNodeMapper<T> mapper;
		private final ObjectIdentity id;

		protected FindAllVersionsByIdCallback(ObjectIdentity id, JcrNodeMapper<T> mapper) {
			this.mapper = mapper;
			this.id = id;
		}

		@Override
		public List<T> doInJcr(Session session) throws IOException, RepositoryException  {
			// Returns null for a missing node; the list from getAllVersions never includes the
			// root version.
			Node node = jcrUtils.getNodeByObjectIdentity(id, session);
			
			if (node == null) {
				return null;
			}
			return getAllVersions(node, mapper);
		}
	}

	protected final class DeleteByIdCallback implements JcrCallback<Boolean> {
		private final ObjectIdentity objectId;
		private boolean recurse;

		protected DeleteByIdCallback(ObjectIdentity objectId, boolean recurse) {
			this.objectId = objectId;
			this.recurse = recurse;
		}

		@Override
		public Boolean doInJcr(Session session) throws IOException, RepositoryException  {
			// Returns false for a missing node, which deleteById and deleteContainerById turn into
			// ObjectNotFoundException.
			Node node = jcrUtils.getNodeByObjectIdentity(objectId, session);
			if (node == null) {
				return false;
			}
			// This check runs before remove, so a non-empty container is left untouched when
			// recursion is off.
			if (!recurse && node.hasNodes()){
				throw new ContainerNotEmptyException("Container must be empty to delete it.");
			}
			// remove takes out the whole subtree, and save persists it; without save the removal
			// would stay pending in the session.
			node.remove();
			session.save();
			return true;
		}
	}

	protected final class DeleteByPathCallback implements JcrCallback<Boolean> {
		private final String path;
		private final long objectType;
		private final boolean recurse;

		protected DeleteByPathCallback(String path, long objectType, boolean recurse) {
			this.path = path;
			this.objectType = objectType;
			this.recurse = recurse;
		}

		@Override
		public Boolean doInJcr(Session session) throws IOException, RepositoryException  {
			// The type filter means a node of a different type at the path is reported as not
			// found rather than deleted.
			Node node = jcrUtils.getNodeByPath(this.path, this.objectType, session);
			if (node == null) {
				return false;
			}
			// Same emptiness rule as DeleteByIdCallback, checked before removal.
			if (!recurse && node.hasNodes()){
				throw new ContainerNotEmptyException("Container must be empty to delete it.");
			}
			node.remove();
			session.save();
			return true;
		}
	}
	
	/**
	 * Creates the passed object
	 * 
	 * @param <T>
	 */
	protected abstract class CreateCallback<T extends Identifiable> implements JcrCallback<T> {
        /**
         * The raw name is kept; it is encoded with SpecialNameChars only when the node is checked
         * for or added.
         */
        private final String name;
        private final T object;
        private final String jcrTypeName;
        private final boolean versioned;
        private final MutableJcrNodeMapper<T> mapper;
        
        protected CreateCallback(T object, String name, String jcrTypeName, boolean versioned, MutableJcrNodeMapper<T> mapper) {
            this.name = name;
            this.object = object;
            this.jcrTypeName = jcrTypeName;
            this.versioned = versioned;
            this.mapper = mapper;
        }
        
        /**
         * Subclasses resolve the parent by identity or by path and throw a RuntimeException when
         * it does not exist, so doInJcr never receives null.
         */
        protected abstract Node getParentNode(Session session) throws RepositoryException;
		
		// @return null if the named object is already taken (folder, node, etc)
        @Override
		public T doInJcr(Session session) throws IOException, RepositoryException {
			Node parentNode = getParentNode(session);
			
			// The existence check uses the same encoded form that addNode uses, so a name is
			// compared exactly as it would be stored.
			if (parentNode.hasNode(SpecialNameChars.encode(name))) {
				return null;
			}
			
			// The node is created with the requested JCR primary type and then filled by the
			// mutable mapper before anything is saved.
			Node jcrNode = parentNode.addNode(
					SpecialNameChars.encode(name),
					jcrTypeName);
			mapper.mapToJcrNode(object, jcrNode);
			// A versioned node is saved once before enableVersioning, so that call works on a
			// persisted node; the second save then persists any versioning changes.
			if (versioned) {
				session.save();
				jcrUtils.enableVersioning(jcrNode, false);
			}
			session.save();
			// Re-reads the saved node by UUID so the mapper sees its persisted state, including
			// any properties the repository set on save.
			Node node = session.getNodeByUUID(jcrNode.getUUID());
			return mapper.mapFromJcrNode(node);
		}
	}

	protected final class CreateByIdCallback<T extends Identifiable> extends CreateCallback<T> {
		private ObjectIdentity parentId;

		protected CreateByIdCallback(ObjectIdentity parentId, T object, String name, String jcrTypeName, boolean versioned, MutableJcrNodeMapper<T> mapper) {
			super(object, name, jcrTypeName, versioned, mapper);
			this.parentId = parentId;
		}

        @Override
        protected Node getParentNode(Session session) throws RepositoryException {
        	// Resolves the parent by ObjectIdentity; failure is a RuntimeException, not
        	// ObjectNotFoundException.
        	Node ret = jcrUtils.getNodeByObjectIdentity(parentId, session);
        	if (ret == null) {
        		throw new RuntimeException("Parent not found: " + parentId);
        	}
        	return ret;
        }
	}
	
	protected final class CreateByPathCallback<T extends Identifiable> extends CreateCallback<T> {
		private String parentPath;

		protected CreateByPathCallback(String parentPath, T object, String name, String jcrTypeName, boolean versioned, MutableJcrNodeMapper<T> mapper) {
			super(object, name, jcrTypeName, versioned, mapper);
			this.parentPath = parentPath;
		}

        @Override
        protected Node getParentNode(Session session) throws RepositoryException {
        	// Uses the untyped path lookup, so any node at parentPath can be the parent.
        	Node ret = jcrUtils.getNodeByPath(parentPath, session);
        	if (ret == null) {
        		throw new RuntimeException("Parent path not found: " + parentPath);
        	}
        	return ret;
        }
	}
	
	protected final class RenameCallback<T extends Identifiable> implements JcrCallback<T> {
		private final String newName;
		private final JcrNodeMapper<T> mapper;
    	private final T contentObject;
    	private final long incomingInternalVersion;
    
    	protected RenameCallback(T contentObject, long incomingInternalVersion, String newName, JcrNodeMapper<T> mapper) {
    		this.newName = newName;
    		this.mapper = mapper;
    		this.contentObject = contentObject;
    		this.incomingInternalVersion = incomingInternalVersion;
    	}
    
    	@Override
    	public T doInJcr(Session session) throws IOException, RepositoryException {
    	    // The identity is rebuilt from the content object and used both to lock-fetch the node
    	    // and to find it again after the move.
    	    ObjectIdentity objectId = new ObjectIdentity(contentObject);
    		Node node = null;
    		try {
    			// Receives incomingInternalVersion so jcrUtils can compare it with the stored
    			// version; a mismatch leaves via JcrContentUtils.InternalModifiedException, which
    			// rename converts.
    			node = jcrUtils.getNodeForUpdateByObjectIdentity(objectId, incomingInternalVersion, session);
    			if (null == node) {
    				return null;	// object not found
    			}
    			
    			// Moves the node to a sibling path under the same parent, with the new name
    			// encoded the same way create encodes names.
    			session.move(node.getPath(), node.getParent().getPath() + "/" + SpecialNameChars.encode(newName));
    			session.save();
    			// The node is fetched again by identity because its path changed with the move;
    			// the finally block then unlocks this re-fetched node.
    			node = jcrUtils.getNodeByObjectIdentity(objectId, session);
    			
    			return mapper.mapFromJcrNode(node);
    		} finally {
    			// Unlocks whichever node was last assigned, whether the move and save succeeded or
    			// threw.
    			if (node != null) {
    				node.unlock();
    			}
    		}
    	}
    }

	/**
	 * Updates the passed object
	 */
	protected final class UpdateCallback<T extends Identifiable> implements JcrCallback<T> {
	private final MutableJcrNodeMapper<T> mapper;
    	private final T object;
    	private final long incomingInternalVersion;
    
    	protected UpdateCallback(T object, long incomingInternalVersion, MutableJcrNodeMapper<T> mapper) {
    		this.mapper = mapper;
    		this.object = object;
    		this.incomingInternalVersion = incomingInternalVersion;
    	}
    
    	@Override
    	public T doInJcr(Session session) throws IOException, RepositoryException {
    		// The fetch happens outside the try, so if it throws there is no node to unlock.
    		Node node = jcrUtils.getNodeForUpdateByObjectIdentity(new ObjectIdentity(object), incomingInternalVersion, session);
    		try {
    			if (node == null) {
    				return null;	// object not found
    			}
    			// The object is written into the node and mapped back before save, so the returned
    			// value reflects the node's session state; if save throws, nothing is returned.
    			mapper.mapToJcrNode(object, node);
    			T ret = mapper.mapFromJcrNode(node);
    			session.save();
    			return ret;
    		} finally {
    			// The unlock runs after save on success, and also when mapping or save fails.
    			if (node != null) {
    				node.unlock();
    			}
    		}
    	}
    }

}
