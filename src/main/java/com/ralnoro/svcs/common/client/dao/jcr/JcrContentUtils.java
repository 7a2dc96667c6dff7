/*
 * Translates between JCR repository nodes and the content-framework component, object and node
 * types, and keeps their checkout and version metadata in sas-prefixed node properties. Nodes are
 * found by path or by UUID identity, and both lookups compare the stored sas:objectType with the
 * one the caller expects. The update lookup also checks checkout ownership and an optimistic
 * internal-version counter, then locks the node. Writers stamp the modified time and user and bump
 * that counter; readers copy the properties back, reading from the base version's frozen node when
 * another user holds the checkout. The current user comes from the Spring Security context, so
 * most methods need an authenticated context on the calling thread.
 */
package com.ralnoro.svcs.common.client.dao.jcr;

import com.ralnoro.svcs.commons.ObjectIdentity;
import com.ralnoro.svcs.content.framework.client.ContentComponent;
import com.ralnoro.svcs.content.framework.client.ContentNode;
import com.ralnoro.svcs.content.framework.client.ContentObject;
import com.ralnoro.svcs.content.framework.client.InvalidNameException;
import com.ralnoro.svcs.content.framework.client.InvalidParentException;
import com.ralnoro.svcs.content.framework.client.ValidationException;
import com.ralnoro.svcs.content.versioning.client.CheckoutStatus;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.jcr.ValueFormatException;
import javax.jcr.version.Version;
import javax.jcr.version.VersionException;
import javax.jcr.version.VersionHistory;
import javax.xml.namespace.QName;

import org.apache.jackrabbit.spi.commons.conversion.IllegalNameException;
import org.apache.jackrabbit.spi.commons.conversion.NameParser;
import org.apache.jackrabbit.util.SpecialNameChars;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.core.context.SecurityContextHolder;

public class JcrContentUtils {
	private static final Logger log = LogManager.getLogger(JcrContentUtils.class);

	/**
	 * Only the backslash is rejected outright by validateName; the full array is attached to every
	 * InvalidNameException so callers can report which characters are not allowed.
	 */
	public static final char INVALID_CHARACTER_BACKSLASH = '\\';
	public static final char[] INVALID_CHARACTERS = new char[] { '\\', '/', ':' };

	/**
	 * Metadata property names. cullAttributeMap compares incoming attribute keys against several
	 * of these exact prefix:local strings, and the populate methods read and write them.
	 */
	public static final String PROPERTY_CHECKED_OUT_BY = "sas:checkedOutBy";
	public static final String PROPERTY_CHECKED_OUT_DATE = "sas:checkedOutDate";
	public static final String PROPERTY_CREATED_BY = "sas:createdBy";
	public static final String PROPERTY_MODIFIED_BY = "sas:modifiedBy";
	public static final String PROPERTY_OBJECT_TYPE = "sas:objectType";
	public static final String PROPERTY_LAST_MODIFIED = "sas:lastModified";
	public static final String PROPERTY_CREATED = "sas:created";
	public static final String PROPERTY_DESCRIPTION = "sas:description";
	public static final String PROPERTY_INTERNAL_VERSION = "sas:internalVersion";
	public static final String PROPERTY_CHECKIN_COMMENT = "sas:checkinComment";

	public static final String MIXIN_SAS_CONTENT = "mix:sasContent";
	public static final String MIXIN_PROPERTIES = "mix:properties";

	/**
	 * Returns null instead of throwing when no item exists at the path. The path is encoded with
	 * SpecialNameChars both for the existence check and for the lookup, so callers pass decoded
	 * names.
	 */
	public Node getNodeByPath(final String path, Session session) throws RepositoryException, PathNotFoundException {
		// Nonexistent paths are common, so return null instead of throwing.
		if (!session.itemExists(SpecialNameChars.encode(path))) {
			return null;
		}

		// The leading slash is stripped because Node.getNode takes a path relative to the root,
		// e.g. "/a/b" becomes "a/b", while "/" becomes "" and resolves to the root node itself.
		String relPath = getRelPath(path);
		Node node = null;
		if (relPath.length() == 0) {
			node = session.getRootNode();
		} else {
			node = session.getRootNode().getNode(SpecialNameChars.encode(relPath));
		}
		return node;
	}

	/**
	 * Long.equals also returns false when the node has no sas:objectType property, so an untyped
	 * node yields null rather than an exception.
	 */
	public Node getNodeByPath(final String path, long objectType, Session session) throws RepositoryException, PathNotFoundException {
		Node node = getNodeByPath(path, session);
		if (node != null && Long.valueOf(objectType).equals(getLongProperty(node, PROPERTY_OBJECT_TYPE))) {
			return node;
		}
		return null;
	}

	/**
	 * Returns the name of the base version, the one the working copy was last checked in from or
	 * checked out of, or null when the node is not versionable. A frozen node is first resolved to
	 * its live node.
	 */
	public String getLatestCheckedInVersion(Node node) throws RepositoryException {
		Node versionableNode = getVersionableNode(node);
		if (!versionableNode.isNodeType("mix:versionable")) {
			return null;
		}

		return versionableNode.getBaseVersion().getName();

	}

	public String getCheckedOutBy(Node node) throws RepositoryException {
		Node versionableNode = getVersionableNode(node);

		return getStringProperty(versionableNode, PROPERTY_CHECKED_OUT_BY);
	}

	public Date getCheckedOutDate(Node node) throws RepositoryException {
		Node versionableNode = getVersionableNode(node);

		return getDateProperty(versionableNode, PROPERTY_CHECKED_OUT_DATE);
	}

	public void setCheckedOutBy(Node node, String userid) throws RepositoryException {
		node.setProperty(PROPERTY_CHECKED_OUT_BY, userid);
	}

	public void setCheckedOutDate(Node node, Calendar date) throws RepositoryException {
		node.setProperty(PROPERTY_CHECKED_OUT_DATE, date);
	}

	/**
	 * Has no effect on a node that is already versionable. With checkin true the node is saved
	 * before checkin, because JCR refuses to check in a node that has unsaved changes. Otherwise
	 * it stays checked out and the current user and time are recorded as the checkout owner.
	 */
	public void enableVersioning(Node node, boolean checkin) throws RepositoryException {
		if (!node.isNodeType("mix:versionable")) {
			node.addMixin("mix:versionable");
			if (checkin) {
				node.save();
				node.checkin();
			} else {
				setCheckedOutBy(node, getCurrentUserId());
				setCheckedOutDate(node, Calendar.getInstance());
				node.save();
			}
		}

	}

	/**
	 * Returns null both for a non-versionable node and for a name that is not in the node's
	 * version history.
	 */
	public Version getJcrVersion(Node node, final String versionName) throws RepositoryException {
		if (!node.isNodeType("mix:versionable")) {
			return null;
		}
		VersionHistory vh = node.getVersionHistory();
		try {
			return vh.getVersion(versionName);
		} catch (VersionException e) {
			log.debug("Version not found: " + versionName + " - returning null", e);
			return null;
		}
	}

	/**
	 * The id is parsed as a UUID first, so a malformed id such as "abc" returns null without
	 * reaching the repository. A missing node or a stored type that differs from
	 * id.getObjectType() also returns null.
	 */
	public Node getNodeByObjectIdentity(ObjectIdentity id, Session session) throws RepositoryException {
		Node ret;

		// validate id as a uuid
		try {
			UUID.fromString(id.getId());
		} catch (IllegalArgumentException e) {
			log.debug("Bad UUID passed in: " + id.getId());
			return null;
		}

		try {
			ret = session.getNodeByUUID(id.getId());
		} catch (ItemNotFoundException e) {
			return null;
		}
		// validate its proper object type
		if (id.getObjectType() != getLongProperty(ret, PROPERTY_OBJECT_TYPE)) {
			return null;
		}
		return ret;
	}

	private String getCurrentUserId() {
		return SecurityContextHolder.getContext().getAuthentication().getName();
	}

	/**
	 * Guards an update. A versioned node must be checked out by the current user. The caller's
	 * internal version must equal the stored one, or be -1 when none is stored; otherwise
	 * InternalModifiedException is thrown. On success the node is locked with a shallow,
	 * session-scoped lock. Returns null when no node of that identity exists.
	 */
	public Node getNodeForUpdateByObjectIdentity(final ObjectIdentity objectId, long incomingInternalVersion, Session session) throws RepositoryException,
			InternalModifiedException {
		Node ret = getNodeByObjectIdentity(objectId, session);
		if (ret == null) {
			return null;
		}
		try {
			if (ret.isNodeType("mix:versionable")) {
				if (!ret.isCheckedOut()) {
					// A checked-in versionable node cannot be changed, so this fails early with an
					// unchecked exception instead of a repository error raised later during the
					// write.
					throw new RuntimeException("Object is versioned and must be checked out to be updated - " + ret);
				}
				String checkedOutBy = getCheckedOutBy(ret);
				if (!getCurrentUserId().equals(checkedOutBy)) {
					throw new RuntimeException("Object can't be updated because it is checked out by another user - " + ret);
				}
			}
			// version validation
			Long internalVersion = getLongProperty(ret, PROPERTY_INTERNAL_VERSION);
			if (null == internalVersion) {
				if (incomingInternalVersion != -1) {
					throw new InternalModifiedException();
				}
			} else if (incomingInternalVersion != internalVersion) {
				throw new InternalModifiedException();
			}

			// A shallow lock covers only this node, not its children. Because it is
			// session-scoped, it is released when the session ends. The node must carry
			// mix:lockable, which initNewNode adds.
			ret.lock(false, true);
			return ret;
		} catch (ItemNotFoundException e) {
			return null;
		}
	}

	// PROPERTY GETTERS
	public String getStringProperty(Node node, String propName) throws RepositoryException {
		if (node.hasProperty(propName)) {
			return node.getProperty(propName).getString();
		} else {
			return null;
		}
	}

	public Long getLongProperty(Node node, String propName) throws RepositoryException {
		if (node.hasProperty(propName)) {
			return node.getProperty(propName).getLong();
		} else {
			return null;
		}
	}

	public Date getDateProperty(Node node, String propName) throws RepositoryException {
		if (node.hasProperty(propName)) {
			return node.getProperty(propName).getDate().getTime();
		} else {
			return null;
		}
	}

	/**
	 * The list getters use Property.getValues, which JCR only allows on multi-valued properties;
	 * on a single-valued one it throws ValueFormatException. An absent property gives null, not an
	 * empty list.
	 */
	public List<String> getStringListProperty(Node node, String propName) throws RepositoryException {
		if (node.hasProperty(propName)) {
			Value[] vals = node.getProperty(propName).getValues();
			List<String> list = new ArrayList<String>(vals.length);
			for (int i = 0; i < vals.length; i++) {
				list.add(vals[i].getString());
			}
			return list;
		} else {
			return null;
		}
	}

	public List<Date> getDateListProperty(Node node, String propName) throws RepositoryException {
		if (node.hasProperty(propName)) {
			Value[] vals = node.getProperty(propName).getValues();
			List<Date> list = new ArrayList<Date>(vals.length);
			for (int i = 0; i < vals.length; i++) {
				list.add(vals[i].getDate().getTime());
			}
			return list;
		} else {
			return null;
		}
	}

	public List<Long> getLongListProperty(Node node, String propName) throws RepositoryException {
		if (node.hasProperty(propName)) {
			Value[] vals = node.getProperty(propName).getValues();
			List<Long> list = new ArrayList<Long>(vals.length);
			for (int i = 0; i < vals.length; i++) {
				list.add(vals[i].getLong());
			}
			return list;
		} else {
			return null;
		}
	}

	// PROPERTY SETTERS
	public void setStringListProperty(Node node, String propName, List<String> propValues) throws RepositoryException {
		// A null list removes the property, since setting a null Value[] deletes it in JCR. An
		// empty list stores an empty multi-valued property instead.
		if (propValues == null) {
			node.setProperty(propName, (Value[]) null);
			return;
		}
		ValueFactory factory = node.getSession().getValueFactory();
		List<Value> values = new ArrayList<Value>(propValues.size());
		for (String propValue : propValues) {
			values.add(factory.createValue(propValue));
		}
		node.setProperty(propName, values.toArray(new Value[] {}));

	}

	public void setLongListProperty(Node node, String propName, List<Long> propValues) throws RepositoryException {
		if (propValues == null) {
			node.setProperty(propName, (Value[]) null);
			return;
		}
		ValueFactory factory = node.getSession().getValueFactory();
		List<Value> values = new ArrayList<Value>(propValues.size());
		for (long propValue : propValues) {
			values.add(factory.createValue(propValue));
		}
		node.setProperty(propName, values.toArray(new Value[] {}));

	}

	public void setDateListProperty(Node node, String propName, List<Date> propValues) throws RepositoryException {
		if (propValues == null) {
			node.setProperty(propName, (Value[]) null);
			return;
		}
		ValueFactory factory = node.getSession().getValueFactory();
		List<Value> values = new ArrayList<Value>(propValues.size());
		for (Date propValue : propValues) {
			// A new Calendar is created for each element, because reusing one instance would make
			// every Value point to the date set last.
			Calendar cal = Calendar.getInstance();
			cal.setTime(propValue);
			values.add(factory.createValue(cal));
		}
		node.setProperty(propName, values.toArray(new Value[] {}));

	}

	/**
	 * Version snapshots are nt:frozenNode copies, and checkout properties and state live on the
	 * original node, so jcr:frozenUuid is followed to the live node. Any other node is returned
	 * unchanged.
	 */
	private Node getVersionableNode(Node node) throws RepositoryException, ItemNotFoundException, ValueFormatException, PathNotFoundException {
		Node versionableNode = node;
		if ("nt:frozenNode".equals(node.getPrimaryNodeType().getName())) {
			// a frozen version node: resolve the node it was frozen from
			versionableNode = node.getSession().getNodeByUUID(getStringProperty(node, "jcr:frozenUuid"));
		}
		return versionableNode;
	}

	/**
	 * A node that is not versionable, or is checked in, reports not checked out with null user and
	 * date, even if stale checkout properties remain on it.
	 */
	public CheckoutStatus getCheckoutStatus(Node node) throws RepositoryException {
		CheckoutStatus ret = new CheckoutStatus();

		Node versionableNode = getVersionableNode(node);
		if (versionableNode.isNodeType("mix:versionable") && versionableNode.isCheckedOut()) {
			ret.setCheckedOut(true);
			ret.setCheckedOutBy(getCheckedOutBy(versionableNode));
			ret.setCheckedOutDate(getCheckedOutDate(versionableNode));
		} else {
			ret.setCheckedOut(false);
			ret.setCheckedOutBy(null);
			ret.setCheckedOutDate(null);
		}
		return ret;
	}

	private String getRelPath(String absolutePath) {
		return absolutePath.startsWith("/") ? absolutePath.substring(1) : absolutePath;
	}

	public boolean isVersioned(Node n) throws RepositoryException {
		return n.isNodeType("mix:versionable");
	}

	/**
	 * mix:referenceable gives the node the UUID that getNodeByObjectIdentity looks up, and
	 * mix:lockable makes the lock in getNodeForUpdateByObjectIdentity possible. The same Calendar
	 * is used for created and last-modified, so they are equal on a new node. No internal version
	 * is written, so the node reads as -1.
	 */
	public void initNewNode(Node jcrNode, Calendar cal, long objectType) throws RepositoryException {
		jcrNode.addMixin("mix:referenceable");
		jcrNode.addMixin("mix:lockable");

		// System stuff - update on all objects
		jcrNode.setProperty(PROPERTY_LAST_MODIFIED, cal);
		jcrNode.setProperty(PROPERTY_CREATED, cal);
		jcrNode.setProperty(PROPERTY_CREATED_BY, getCurrentUserId());
		jcrNode.setProperty(PROPERTY_MODIFIED_BY, getCurrentUserId());
		jcrNode.setProperty(PROPERTY_OBJECT_TYPE, objectType);
	}

	/**
	 * The generic initialisation runs before the file-specific one, so both sets of mixins and
	 * properties are present.
	 */
	public void initNewFile(Node jcrNode, Calendar cal, long objectType) throws RepositoryException {
		initNewNode(jcrNode, cal, objectType);
		JcrFileHelper.initNewNode(jcrNode, cal, objectType);
	}

	// setters
	public void populateJCRNodeFromContentComponent(Node node, ContentComponent contentComponent) throws RepositoryException {
		// The caller's own modified date is ignored; the stored value is always the current time.
		Calendar cal = Calendar.getInstance();
		// system stuff
		node.setProperty(PROPERTY_LAST_MODIFIED, cal);
		node.setProperty(PROPERTY_MODIFIED_BY, getCurrentUserId());

		// common properties
		node.setProperty(PROPERTY_DESCRIPTION, contentComponent.getDescription());
		// The stored version is one more than the version the caller read, e.g. 4 becomes 5. A
		// client that still holds 4 is then rejected by the update check.
		node.setProperty(PROPERTY_INTERNAL_VERSION, contentComponent.getInternalVersion() + 1);
	}

	public void populateJCRNodeFromContentObject(Node node, ContentObject contentObject) throws RepositoryException {
		populateJCRNodeFromContentComponent(node, contentObject);
	}

	public void populateJCRNodeFromContentNode(Node node, ContentNode contentNode) throws RepositoryException {
		populateJCRNodeFromContentObject(node, contentNode);
	}

	public void populateJCRNodeFromContentNodeFile(Node node, ContentNode contentNode) throws RepositoryException {
		populateJCRNodeFromContentNode(node, contentNode);
		JcrFileHelper.populateJCRNodeFromContentObject(node, contentNode);
	}

	public void populateJCRNodeFromContentObjectFile(Node node, ContentObject contentObject) throws RepositoryException {
		populateJCRNodeFromContentObject(node, contentObject);
		JcrFileHelper.populateJCRNodeFromContentObject(node, contentObject);
	}

	/**
	 * Keys are matched by prefix and local part, not by namespace URI, so a QName with the "sas"
	 * prefix and local part "created" is dropped whatever its URI. A key with an empty prefix
	 * becomes ":local" and is always kept. Only the seven listed names are removed; any other key,
	 * including the checkout properties, passes through.
	 */
	public Map<QName, Object> cullAttributeMap(Map<QName, Object> attrMap) {
		// cull out any of our system managed attributes
		Map<QName, Object> result = new HashMap<QName, Object>();
		for (Map.Entry<QName, Object> nextEntry : attrMap.entrySet()) {
			QName key = nextEntry.getKey();
			String testKey = key.getPrefix() + ":" + key.getLocalPart();
			if (PROPERTY_CREATED.equals(testKey) || PROPERTY_CREATED_BY.equals(testKey) || PROPERTY_DESCRIPTION.equals(testKey)
					|| PROPERTY_INTERNAL_VERSION.equals(testKey) || PROPERTY_LAST_MODIFIED.equals(testKey) || PROPERTY_MODIFIED_BY.equals(testKey)
					|| PROPERTY_OBJECT_TYPE.equals(testKey)) {
				continue;
			}
			result.put(key, nextEntry.getValue());
		}
		return result;

	}

	// getters
	private void populatePropertiesFromJCRNode(ContentComponent contentObject, Node node, long objectType, String objectTypeName) throws RepositoryException {
		// common properties
		contentObject.setCreationDate(getDateProperty(node, PROPERTY_CREATED));
		contentObject.setModifiedDate(getDateProperty(node, PROPERTY_LAST_MODIFIED));
		contentObject.setCreatedBy(getStringProperty(node, PROPERTY_CREATED_BY));
		contentObject.setModifiedBy(getStringProperty(node, PROPERTY_MODIFIED_BY));
		contentObject.setDescription(getStringProperty(node, PROPERTY_DESCRIPTION));
		Long internalVersion = getLongProperty(node, PROPERTY_INTERNAL_VERSION);
		// A missing version becomes -1, the value getNodeForUpdateByObjectIdentity expects when
		// nothing is stored.
		contentObject.setInternalVersion(internalVersion != null ? internalVersion : -1);

		// validate it properly
		Long fetchedObjectType = getLongProperty(node, PROPERTY_OBJECT_TYPE);
		// This check runs after the other properties are copied, so on a mismatch the target
		// object is left partly filled before the exception is thrown.
		if (fetchedObjectType == null || objectType != fetchedObjectType) {
			throw new RuntimeException("Fetched object doesn't match configured object type for object: " + node.getPath());
		}

		// general info
		contentObject.setObjectType(objectType);
		contentObject.setObjectTypeName(objectTypeName);
	}

	/**
	 * The id, name and path come from the live node, because a frozen node has its own identity.
	 * All other properties come from the version snapshot.
	 */
	public void populateContentComponentFromJCRVersion(ContentComponent contentComponent, Node node, Version version, long objectType, String objectTypeName)
			throws RepositoryException {

		// pull the frozen node out of the version - we grab the version here so
		// the right values get exposed in the object
		Node frozenNode = version.getNode("jcr:frozenNode");

		// common properties
		contentComponent.setId(node.getUUID());
		contentComponent.setName(SpecialNameChars.decode(node.getName()));
		populatePropertiesFromJCRNode(contentComponent, frozenNode, objectType, objectTypeName);
	}

	public void populateContentObjectFromJCRVersion(ContentObject contentObject, Node node, Version version, long objectType, String objectTypeName)
			throws RepositoryException {
		populateContentComponentFromJCRVersion(contentObject, node, version, objectType, objectTypeName);
	}

	public void populateContentNodeFromJCRVersion(ContentNode contentNode, Node node, Version version, long objectType, String objectTypeName)
			throws RepositoryException {
		populateContentObjectFromJCRVersion(contentNode, node, version, objectType, objectTypeName);
		contentNode.setPath(SpecialNameChars.decode(node.getPath()));
	}

	public void populateContentComponentFromJCRNode(ContentComponent contentComponent, Node node, long objectType, String objectTypeName)
			throws RepositoryException {

		contentComponent.setName(SpecialNameChars.decode(node.getName()));
		contentComponent.setId(node.getUUID());

		// pull the frozen node out of the version - we grab the version here so
		// the
		// right values get exposed
		Node sourceNode = node;
		// Another user's in-progress edits stay hidden: when the node is checked out by someone
		// else, readers see the last checked-in snapshot. The owner, or anyone reading a
		// checked-in or unversioned node, sees the live node.
		if (isVersioned(node) && node.isCheckedOut()) {
			// This read expects sas:checkedOutBy to be present on a checked-out versioned node;
			// enableVersioning and setCheckedOutBy write it.
			String checkedOutBy = node.getProperty(PROPERTY_CHECKED_OUT_BY).getString();
			String currentUser = getCurrentUserId();
			if (!currentUser.equals(checkedOutBy)) { // otherwise we'll expose a
														// "frozen node"
														// instead of the
														// "actual" node
				Version version = node.getBaseVersion();
				sourceNode = version.getNode("jcr:frozenNode");
			}
		}

		// common properties
		populatePropertiesFromJCRNode(contentComponent, sourceNode, objectType, objectTypeName);
	}

	public void populateContentObjectFromJCRNode(ContentObject contentObject, Node node, long objectType, String objectTypeName) throws RepositoryException {
		populateContentComponentFromJCRNode(contentObject, node, objectType, objectTypeName);
	}

	public void populateContentNodeFromJCRNode(ContentNode contentNode, Node node, long objectType, String objectTypeName) throws RepositoryException {
		populateContentObjectFromJCRNode(contentNode, node, objectType, objectTypeName);
		contentNode.setPath(SpecialNameChars.decode(node.getPath()));
	}

	public void populateContentNodeFileFromJCRNode(ContentNode contentNode, Node node, long objectType, String objectTypeName) throws RepositoryException {
		populateContentNodeFromJCRNode(contentNode, node, objectType, objectTypeName);
		JcrFileHelper.populateContentObjectFromJCRNode(contentNode, node);
	}

	public void populateContentNodeFileFromJCRVersion(ContentNode contentNode, Node node, Version version, long objectType, String objectTypeName)
			throws RepositoryException {
		populateContentNodeFromJCRVersion(contentNode, node, version, objectType, objectTypeName);
		// The file data is read from the frozen snapshot, so the contents match the requested
		// version and not the live node.
		JcrFileHelper.populateContentObjectFromJCRNode(contentNode, version.getNode("jcr:frozenNode"));
	}

	public void populateContentObjectFileFromJCRNode(ContentObject contentObject, Node node, long objectType, String objectTypeName) throws RepositoryException {
		populateContentObjectFromJCRNode(contentObject, node, objectType, objectTypeName);
		JcrFileHelper.populateContentObjectFromJCRNode(contentObject, node);
	}

	public void populateContentObjectFileFromJCRVersion(ContentObject contentObject, Node node, Version version, long objectType, String objectTypeName)
			throws RepositoryException {
		populateContentObjectFromJCRVersion(contentObject, node, version, objectType, objectTypeName);
		JcrFileHelper.populateContentObjectFromJCRNode(contentObject, version.getNode("jcr:frozenNode"));
	}

	/**
	 * The node must already have a jcr:content child, or getNode throws PathNotFoundException. A
	 * null mime type or stream leaves the existing value as it is, so either one can be updated
	 * alone.
	 */
	public void setFileContents(Node node, InputStream contents, String mimeType) throws RepositoryException {
		Node cNode = node.getNode("jcr:content");
		if (mimeType != null) {
			cNode.setProperty("jcr:mimeType", mimeType);
		}
		if (contents != null) {
			cNode.setProperty("jcr:data", contents);
		}
	}

	/**
	 * Unchecked, so callers of getNodeForUpdateByObjectIdentity are not forced to catch it even
	 * though it is declared.
	 */
	public static class InternalModifiedException extends RuntimeException {
	}

	/**
	 * Determine if a proposed new item name is a valid name. This is based on
	 * content-framework rules (which are not totally in sync with JCR). 1)
	 * Conversion using SpecialNameChars must succeed transparently 2) "\" is
	 * disallowed explicitly
	 * 
	 * @param name
	 * @return true if name is valid
	 * @throws ValidationException
	 *             if the item is not valid
	 */
	public boolean validateName(String name) throws ValidationException {
		try {
			// The name is prefixed and checked as the local part of a qualified name, after
			// encoding, so only names that SpecialNameChars can represent are accepted. The
			// parser's message is passed on in the InvalidNameException.
			NameParser.checkFormat(SpecialNameChars.encode("prefix:" + name));
		} catch (IllegalNameException ex) {
			InvalidNameException e = new InvalidNameException(ex.getLocalizedMessage(), name);
			e.setIllegalChars(INVALID_CHARACTERS);
			throw e;
		}
		// A backslash is rejected even when the encoded form passed the format check.
		if (name.indexOf(INVALID_CHARACTER_BACKSLASH) > -1) {
			InvalidNameException e = new InvalidNameException("Name may not contain '" + INVALID_CHARACTER_BACKSLASH + "'", name);
			e.setIllegalChars(INVALID_CHARACTERS);
			throw e;
		}
		return true;
	}

	/**
	 * Determine if an item can be created in the specified parent
	 * 
	 * @param name
	 * @param objectType
	 * @param parent
	 * @return true if the child can be created in the parent
	 * @throws InvalidParentException
	 *             if the item cannot be created in the specified parent.
	 */
	public boolean validateContainer(String name, long objectType, ObjectIdentity parent) throws ValidationException {
		// Only a parent whose object type equals 79 is accepted. The child's own type is not
		// checked here and is only carried into the exception with the name and the parent's type.
		if (parent.getObjectType() != 79L) {
			throw new InvalidParentException(name, objectType, parent.getObjectType());
		}
		return true;
	}
}
