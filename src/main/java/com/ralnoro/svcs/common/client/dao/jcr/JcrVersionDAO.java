/*
 * Wraps a JCR content repository's versioning API for objects found by ObjectIdentity: check-out,
 * check-in, cancel, enabling versioning, listing versions, and adding, finding and removing
 * version labels. Each public method runs one JcrCallback through getTemplate().execute, and all
 * node access happens inside that callback's session. Because doInJcr may throw only IOException
 * and RepositoryException, most callbacks return the checked exception they want raised and the
 * caller throws it afterwards. Read methods instead throw the private NotVersionedException inside
 * the callback, catch it around execute and rethrow it as a VersioningException. Checkout
 * ownership is kept in user and date properties on the node, written by checkOut and cleared by
 * checkIn.
 */
package com.ralnoro.svcs.common.client.dao.jcr;

import com.ralnoro.svcs.common.client.dao.VersionDAO;
import com.ralnoro.svcs.commons.ObjectIdentity;
import com.ralnoro.svcs.content.commons.springextensions.jcr.JcrCallback;
import com.ralnoro.svcs.content.framework.client.ObjectNotFoundException;
import com.ralnoro.svcs.content.objecttype.client.ObjectTypeService;
import com.ralnoro.svcs.content.versioning.client.CheckoutStatus;
import com.ralnoro.svcs.content.versioning.client.Version;
import com.ralnoro.svcs.content.versioning.client.VersioningException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.VersionException;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;

import org.apache.jackrabbit.util.SpecialNameChars;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Repository;

/**
 * Registered under the name "jcrVersionDao", so injection by that name picks this JCR-backed
 * VersionDAO.
 */
@Repository("jcrVersionDao")
public class JcrVersionDAO extends BaseJCRDAO  implements VersionDAO {
	
	/**
	 * Used only in getVersionFromJCRNode to turn the stored numeric object type into its type
	 * name. It must be injected before any version is read.
	 */
	private ObjectTypeService objectTypeService;
	
	@Autowired
	public void setObjectTypeService(ObjectTypeService objectTypeService) {
		this.objectTypeService = objectTypeService;
	}
	
	/**
	 * Returns quietly when the object is not checked out, so calling it twice has no further
	 * effect. Only a missing node raises an exception.
	 */
	public void cancelCheckOut(final ObjectIdentity objId) throws ObjectNotFoundException {
		// The callback returns the exception rather than throwing it, because doInJcr cannot
		// declare ObjectNotFoundException; a null result means success.
		ObjectNotFoundException e = getTemplate().execute(new JcrCallback<ObjectNotFoundException>() {
			@Override
			public ObjectNotFoundException doInJcr(Session session) throws IOException, RepositoryException {
				Node node = getNodeByObjectIdentity(objId, session);
				if (node==null) {
					return new ObjectNotFoundException("Object not found: " + objId, objId.getId());
				}
				
				if (!isCheckedOut(node)) {
					return null; 
				}

				// Restore the base version, discarding changes made since checkout
				node.restore(node.getBaseVersion(), true);
				node.save();
				
				return null;
			}
		});
		if (e!=null) {
			throw e;
		}
	}
	

	
	/**
	 * Takes the name from the Spring Security context, so it needs an Authentication in place on
	 * the calling thread.
	 */
	private String getCurrentUserId() {
		return SecurityContextHolder.getContext().getAuthentication().getName();		
	}
	
	/**
	 * A node with no recorded holder gives null from getCheckedOutBy, and equals(null) is false,
	 * so it counts as not held by the current user.
	 */
	private boolean isCheckedOutByCurrentUser(Node node) throws RepositoryException {
		String checkedOutBy = getCheckedOutBy(node);
		String currUser = getCurrentUserId();
		return currUser.equals(checkedOutBy);
	}
	
	/**
	 * Turns the exception a callback returned back into the checked type the public method
	 * declares. Null means success, and any other type is wrapped in RuntimeException.
	 */
	private void throwException(Exception e) throws ObjectNotFoundException, VersioningException {
		if (null == e) {
			return;
		}
		if (e instanceof ObjectNotFoundException) {
			throw (ObjectNotFoundException) e;
		}
		if (e instanceof VersioningException) {
			throw (VersioningException) e;
		}
		throw new RuntimeException(e);
	}

	/**
	 * Only the user recorded by checkOut may check in, and a node that is not checked out is
	 * rejected. The comment is stored on the node before check-in, so it ends up in the new
	 * version's frozen node, where getVersionFromJCRNode reads it.
	 */
	public void checkIn(final ObjectIdentity objId, final String checkinComment)
			throws ObjectNotFoundException, VersioningException {
		Exception e = getTemplate().execute(new JcrCallback<Exception>() {
			@Override
			public Exception doInJcr(Session session) throws IOException, RepositoryException {
				Node node = getNodeByObjectIdentity(objId, session);
				if (node==null) {
					return new ObjectNotFoundException("Object not found: " + objId, objId.getId());
				}
				
				if (!isCheckedOut(node)) {
					return new VersioningException("Can't check in object.  Object is not checked out - " + objId); 
				}
				if (!isCheckedOutByCurrentUser(node)) {
					return new VersioningException("Can't check in object because it is checked out by another user - " + objId); 
				}
				
				// The holder and date are cleared before the snapshot, so stored versions never
				// record an active checkout.
				setCheckedOutBy(node, null);
				setCheckedOutDate(node, null);
				node.setProperty("sas:checkinComment", checkinComment);
				// Saving must come before checkin(): JCR will not check in a node with unsaved
				// changes, and a checked-in node is read-only afterwards.
				node.save();
				
				node.checkin();
				return null;
			}
		});
		throwException(e);
	}

	/**
	 * Any versioned node can be checked out here; the current user and the current time are
	 * recorded as its holder.
	 */
	public void checkOut(final ObjectIdentity objId)
			throws ObjectNotFoundException, VersioningException {
		Exception e = getTemplate().execute(new JcrCallback<Exception>() {
			@Override
			public Exception doInJcr(Session session) throws IOException, RepositoryException {
				Node node = getNodeByObjectIdentity(objId, session);
				if (node==null) {
					return new ObjectNotFoundException("Object not found: " + objId, objId.getId());
				}
				if (!isVersioned(node)) {
					return new VersioningException("Can't check out object.  Object is not versioned: " + objId); 
				}

				// checkout() must run first, because the properties below cannot be set while a
				// versionable node is checked in.
				node.checkout();
				setCheckedOutBy(node, getCurrentUserId());
				setCheckedOutDate(node, Calendar.getInstance());
				node.save();
				return null;
			}
		});
		throwException(e);
	}

	/**
	 * Hands off to enableVersioning with true; apart from a missing node, it raises no exception.
	 */
	public void version(final ObjectIdentity objId) throws ObjectNotFoundException {
		ObjectNotFoundException e = getTemplate().execute(new JcrCallback<ObjectNotFoundException>() {
			@Override
			public ObjectNotFoundException doInJcr(Session session) throws IOException, RepositoryException {
				Node node = getNodeByObjectIdentity(objId, session);
				if (node==null) {
					return new ObjectNotFoundException("Object not found: " + objId, objId.getId());
				}
				
				enableVersioning(node, true);
				
				return null;
			}
		});
		if (e!=null) {
			throw e;
		}
	}
	
	/**
	 * Unchecked, so it can leave doInJcr; it is always caught in the enclosing method and turned
	 * into a VersioningException.
	 */
	private class NotVersionedException extends RuntimeException {}

	/**
	 * Unlike getVersionNames, a missing object gives null here instead of ObjectNotFoundException.
	 * The list follows the iteration order of the version history.
	 */
	public List<Version> getAllVersions(final ObjectIdentity objId)
			throws VersioningException {
		try {
			return getTemplate().execute(new JcrCallback<List<Version>>() {
				@Override
				public List<Version> doInJcr(Session session) throws IOException, RepositoryException {
					Node node = getNodeByObjectIdentity(objId, session);
					if (node==null) {
						// Null is passed straight back to the caller as the result.
						return null;
					}
					
					if (!isVersioned(node)) {
						throw new NotVersionedException();
					}
					
					VersionHistory vh = node.getVersionHistory();
					
					VersionIterator vIter = vh.getAllVersions();
					
					List<Version> list = new ArrayList<Version>();
					while (vIter.hasNext()) {
						javax.jcr.version.Version version = vIter.nextVersion();
						// Every JCR version history starts with a jcr:rootVersion that records no
						// checked-in state, so it is left out. A history with only that entry
						// gives an empty list.
						if (!version.getName().equals("jcr:rootVersion")) {
							list.add(getVersionFromJCRNode(node, version));
						}
					}
					
					return list;
				}
			});
		} catch (NotVersionedException e) {
			throw new VersioningException("Can't get versions.  Object is not versioned: " + objId); 
		}
	}

	/**
	 * Same walk as getAllVersions, but it collects only names, so no frozen-node properties or
	 * object-type lookups are needed.
	 */
	public List<String> getVersionNames(final ObjectIdentity objId)
			throws ObjectNotFoundException, VersioningException {
		List<String> ret;
		try {
			ret = getTemplate().execute(new JcrCallback<List<String>>() {
				@Override
				public List<String> doInJcr(Session session) throws IOException, RepositoryException {
					Node node = getNodeByObjectIdentity(objId, session);
					if (null == node) {
						return null;
					}
					
					if (!isVersioned(node)) {
						throw new NotVersionedException();
					}
					
					VersionHistory vh = node.getVersionHistory();
					
					VersionIterator vIter = vh.getAllVersions();
					
					List<String> list = new ArrayList<String>();
					while (vIter.hasNext()) {
						javax.jcr.version.Version version = vIter.nextVersion();
						if (!version.getName().equals("jcr:rootVersion")) {
							list.add(version.getName());
						}
					}
					
					return list;
				}
			});
		} catch (NotVersionedException e) {
			throw new VersioningException("Can't get version names.  Object is not versioned: " + objId); 
		}
		// Null can only come from the missing-node branch, since a found node always yields a
		// list, possibly empty.
		if (ret==null) {
			throw new ObjectNotFoundException("Can't get versions for object.  Object not found - " + objId, objId.getId());
		}
		return ret;
	}

	/**
	 * Adding a label that already points at the named version succeeds with no change. A label on
	 * another version is never moved, because moveLabel is false, and the callback throws a
	 * RuntimeException instead.
	 */
	public void addVersionLabel(final ObjectIdentity objId, final String versionName, final String versionLabel)
			throws ObjectNotFoundException, VersioningException {
		Exception e = getTemplate().execute(new JcrCallback<Exception>() {
			@Override
			public Exception doInJcr(Session session) throws IOException, RepositoryException {
				Node node = getNodeByObjectIdentity(objId, session);
				if (node==null) {
					return new ObjectNotFoundException("Object not found: " + objId, objId.getId());
				}
				
				if (!isVersioned(node)) {
					return new VersioningException("Can't add version label.  Object is not versioned: " + objId); 
				}
				
				VersionHistory vh = node.getVersionHistory();
				
				javax.jcr.version.Version version;
				// getVersion throws VersionException for an unknown name, which is reported as
				// ObjectNotFoundException against the object's id.
				try {
					version = vh.getVersion(versionName);
				} catch (VersionException e) {
					return new ObjectNotFoundException("Version: " + versionName + " not found on object: " + objId, objId.getId());
				}
				
				if (vh.hasVersionLabel(versionLabel)) {
					if (vh.hasVersionLabel(version, versionLabel)) {
						// This version label already exists and points to the same version.  This is okay.
						return null; 
					} else {
						// This version label already exists on a different version.  This is not okay.
						throw new RuntimeException("Version label already exists on this object on another version.");
					}
				}
				
				vh.addVersionLabel(versionName, versionLabel, false);
				return null;
			}
		});
		throwException(e);
	}

	/**
	 * Returns null both when the object is missing and when no version has that name, so callers
	 * cannot tell those cases apart.
	 */
	public Version getVersion(final ObjectIdentity objId, final String versionName) throws VersioningException {
		try {
			return getTemplate().execute(new JcrCallback<Version>() {
				@Override
				public Version doInJcr(Session session) throws IOException, RepositoryException {
					Node node = getNodeByObjectIdentity(objId, session);
					if (null == node) {
						return null;
					}
					if (!isVersioned(node)) {
						throw new NotVersionedException();
					}
					
					VersionHistory vh = node.getVersionHistory();
					
					javax.jcr.version.Version v;
					try {
						v = vh.getVersion(versionName);
						
					} catch (VersionException e) {
						return null;
					}
					
					return getVersionFromJCRNode(node, v );
				}
			});
		} catch (NotVersionedException e) {
			throw new VersioningException("Can't get version.  Object is not versioned: " + objId); 
		}
	}

	public Version getVersionByLabel(final ObjectIdentity objId, final String versionLabel)
			throws VersioningException {
		try {
			return getTemplate().execute(new JcrCallback<Version>() {
				@Override
				public Version doInJcr(Session session) throws IOException, RepositoryException {
					Node node = getNodeByObjectIdentity(objId, session);
					if (node==null) {
						return null;
					}
					
					if (!isVersioned(node)) {
						throw new NotVersionedException();
					}
					
					VersionHistory vh = node.getVersionHistory();
	
					// Checking first makes an unknown label give null instead of the exception
					// getVersionByLabel would raise.
					if (!vh.hasVersionLabel(versionLabel)) {
						return null;
					}
							
					javax.jcr.version.Version v = vh.getVersionByLabel(versionLabel);
					
					return getVersionFromJCRNode(node, v);
				}
			});
		} catch (NotVersionedException e) {
			throw new VersioningException("Can't get version label.  Object is not versioned: " + objId); 
		}
	}
	
	

	/**
	 * Missing objects give null. The labels come back as a fixed-size list backed by the array, so
	 * add and remove on it are unsupported.
	 */
	public List<String> getVersionLabels(final ObjectIdentity objId) throws VersioningException {
		try {
			return getTemplate().execute(new JcrCallback<List<String>>() {
				@Override
				public List<String> doInJcr(Session session) throws IOException, RepositoryException {
					Node node = getNodeByObjectIdentity(objId, session);
					if (null == node) {
						return null;
					}
	
					if (!isVersioned(node)) {
						throw new NotVersionedException();
					}
					
					VersionHistory vh = node.getVersionHistory();
	
					String[] labels = vh.getVersionLabels();		
	
					return Arrays.asList(labels);
				}
			});
		} catch (NotVersionedException e) {
			throw new VersioningException("Can't get version labels.  Object is not versioned: " + objId); 
		}
	}
	
	/**
	 * Removing a label that does not exist is a no-op, not an error.
	 */
	public void removeVersionLabel(final ObjectIdentity objId, final String versionLabel)
			throws ObjectNotFoundException, VersioningException {
		Exception e = getTemplate().execute(new JcrCallback<Exception>() {
			@Override
			public Exception doInJcr(Session session) throws IOException, RepositoryException {
				Node node = getNodeByObjectIdentity(objId, session);
				if (node==null) {
					return new ObjectNotFoundException("Object not found: " + objId, objId.getId());
				}
				
				if (!isVersioned(node)) {
					return new VersioningException("Can't remove version label.  Object is not versioned: " + objId);
				}
				VersionHistory vh = node.getVersionHistory();

				if (!vh.hasVersionLabel(versionLabel)) {
					return null; 
				}
				
				vh.removeVersionLabel(versionLabel);				
				
				
				return null;
			}
		});
		throwException(e);
	}
	
	/**
	 * The status is built from the node by the inherited getCheckoutStatus(Node) overload, called
	 * from inside the callback.
	 */
	public CheckoutStatus getCheckoutStatus(final ObjectIdentity objId)
			throws ObjectNotFoundException, VersioningException {
		CheckoutStatus ret;
		try {
			ret = getTemplate().execute(new JcrCallback<CheckoutStatus>() {
				@Override
				public CheckoutStatus doInJcr(Session session) throws IOException, RepositoryException {
					Node node = getNodeByObjectIdentity(objId, session);
					if (null == node) {
						return null;
					}
					
					if (!isVersioned(node)) {
						throw new NotVersionedException();
					}
					
					return getCheckoutStatus(node);
				}
			});
		} catch (NotVersionedException e) {
			throw new VersioningException("Can't get checkout status.  Object is not versioned: " + objId); 
		}
		// Null here means the node was not found, because a versioned node always returns a status
		// object.
		if (ret==null) {
			throw new ObjectNotFoundException("Can't get versions for object.  Object not found - " + objId, objId.getId());
		}
		return ret;	
	}

	/**
	 * A Boolean rather than a boolean is used so that null can signal a missing node separately
	 * from false.
	 */
	public boolean isVersioned(final ObjectIdentity objId) throws ObjectNotFoundException {
		Boolean ret = getTemplate().execute(new JcrCallback<Boolean>() {
			@Override
			public Boolean doInJcr(Session session) throws IOException, RepositoryException {
				Node node = getNodeByObjectIdentity(objId, session);
				if (null == node) {
					return null;
				}
				return isVersioned(node);
			}
		});
		if (null == ret) {
			throw new ObjectNotFoundException("Object not found: " + objId, objId.getId());
		}
		return ret;
	}
	
	/**
	 * The isVersioned guard is needed because JCR reports non-versionable nodes as checked out.
	 * Without it, cancelCheckOut would try to restore a node that has no base version.
	 */
	private boolean isCheckedOut(Node node) throws RepositoryException {
		return isVersioned(node) && node.isCheckedOut();
	}
	
	/**
	 * Combines three sources: the version's frozen node holds the properties as they were at
	 * check-in, the live node gives the current name and UUID, and the version node gives its own
	 * name and creation time. The frozen node must hold sas:created, sas:lastModified,
	 * sas:createdBy, sas:modifiedBy and sas:objectType, or getProperty fails.
	 */
	private Version getVersionFromJCRNode(Node jcrNode, javax.jcr.version.Version jcrVersion) throws RepositoryException {
		Version ret = new Version();
		Node frozenNode = jcrVersion.getNode("jcr:frozenNode");
				
		// Only the labels that point at this version are read, not every label in the history.
		String[] jcrLabels = jcrVersion.getContainingHistory().getVersionLabels(jcrVersion);
		List<String> labels = Arrays.asList(jcrLabels);
		ret.setVersionLabels(labels);
		
		// Copy information from the frozen node and the jcrNode
		ret.setCreationDate(frozenNode.getProperty("sas:created").getDate().getTime());
		ret.setModifiedDate(frozenNode.getProperty("sas:lastModified").getDate().getTime());
	    ret.setCreatedBy(frozenNode.getProperty("sas:createdBy").getString());
    	ret.setModifiedBy(frozenNode.getProperty("sas:modifiedBy").getString());
    	ret.setDescription(getStringProperty(frozenNode, "sas:description"));
    	// -1 is a fixed value here, since JCR versions carry no internal version number.
    	ret.setInternalVersion(-1L);
    	// Undoes the escaping of special characters in the stored node name to give the display
    	// name.
    	ret.setName(SpecialNameChars.decode(jcrNode.getName()));
    	ret.setId(jcrNode.getUUID());
    	long typeId = frozenNode.getProperty("sas:objectType").getLong();
    	ret.setObjectType(typeId);
    	// One service lookup is made for each version mapped, so listing many versions means that
    	// many type lookups.
    	ret.setObjectTypeName( objectTypeService.getTypeById(typeId).getName() );
		
    	// Copy information from the jcr version node
		ret.setVersionName(jcrVersion.getName());
		ret.setVersionCreationDate(jcrVersion.getCreated().getTime());
		// Read from the frozen node, so each version shows the comment given at its own check-in.
		ret.setCheckinComment(getStringProperty(frozenNode, "sas:checkinComment"));
		
		return ret;
	}

}
