/*
 * Spring service that finds content nodes in a JCR repository, by path or by object identity, and
 * turns them into NavigationNode values. Each public lookup first resolves the ObjectType, then
 * runs a callback through the injected JcrTemplate. The callback checks that the repository has
 * the expected namespace, fetches the node with inherited helpers and builds the result with
 * getNavigationNodeFromJcrNode. An unknown type, an unconfigured repository or a missing node each
 * give null rather than an exception. Spring Security checks read permission on the identity
 * before the call, or on the returned node after it.
 */
package com.ralnoro.svcs.common.client.dao.jcr;

import com.ralnoro.framework.annotation.services.Content;
import com.ralnoro.svcs.commons.ObjectIdentity;
import com.ralnoro.svcs.content.commons.springextensions.jcr.JcrCallback;
import com.ralnoro.svcs.content.commons.springextensions.jcr.JcrTemplate;
import com.ralnoro.svcs.content.framework.client.ContentNode;
import com.ralnoro.svcs.content.navigation.client.ContainerNode;
import com.ralnoro.svcs.content.navigation.client.NavigationNode;
import com.ralnoro.svcs.content.navigation.spi.NodeNavigationService;
import com.ralnoro.svcs.content.objecttype.client.ObjectType;
import com.ralnoro.svcs.content.objecttype.client.ObjectTypeService;

import java.io.IOException;

import javax.jcr.NamespaceException;
import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.util.SpecialNameChars;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PostAuthorize;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;

@Service
@Content(objectTypes={"ContentDocument"})
public class JcrNodeNavigationService extends BaseJCRDAO implements
		NodeNavigationService {
	
	// Only the timing messages in getNavigationNodeFromJcrNode go here, at debug level.
	private final static Logger perfLogger = LogManager.getLogger("perf.com.sas.svcs.common.client.dao.jcr.NodeNavigationService");

	private ObjectTypeService objectTypeService;
	
	private JcrTemplate template;

	@Autowired
	public void setObjectTypeService(ObjectTypeService objectTypeService) {
		this.objectTypeService = objectTypeService;
	}

	protected ObjectTypeService getObjectTypeService() {
		return objectTypeService;
	}

	@Override
	@Autowired
	public void setTemplate(JcrTemplate template) {
		this.template = template;
	}
	
	@Override
	protected JcrTemplate getTemplate() {
		return template;
	}
	
	// getNamespaceURI throws NamespaceException when the prefix is not registered, which is taken
	// to mean the repository is not set up. Any other RepositoryException still propagates.
	protected boolean isServerConfigured(Session session) throws RepositoryException {
		try{
			session.getNamespaceURI("sas");
			return true;
		}catch(NamespaceException ne){
			return false;
		}
	}

	protected NavigationNode getNavigationNodeFromJcrNode(Node node, String path, ObjectType type,
			Session session) throws RepositoryException {
		
		long start = System.currentTimeMillis();
		ContentNode contentObject = new ContentNode();
		
		long pstart = System.currentTimeMillis();
		PropertyIterator piter = node.getProperties();
		// Walking every property instead of fetching each by name means absent properties simply
		// leave their fields unset. A stored object type that differs from the requested type
		// stops the mapping, but a node with no type property passes.
		while (piter.hasNext()) {
			Property property = piter.nextProperty();
			
			String propertyName = property.getName();
			if(propertyName.equals("sas:created")){
				contentObject.setCreationDate(property.getDate().getTime());
			}else if(propertyName.equals("sas:lastModified")){
				contentObject.setModifiedDate(property.getDate().getTime());
			}else if(propertyName.equals("sas:createdBy")){
				contentObject.setCreatedBy(property.getString());
			}else if(propertyName.equals("sas:modifiedBy")){
				contentObject.setModifiedBy(property.getString());
			}else if(propertyName.equals("sas:description")){
				contentObject.setDescription(property.getString());
			}else if(propertyName.equals("sas:objectType") && property.getLong() != type.getId()){
				throw new RuntimeException("Fetched object doesn't match configured object type for object: " + node.getPath());
			}

		}
		
	    // The type id and name come from the requested ObjectType, not from the node.
	    contentObject.setInternalVersion(-1L);
		contentObject.setObjectType(type.getId());
		contentObject.setObjectTypeName(type.getName());
		// Name and path are decoded to reverse Jackrabbit's escaping of special characters.
		// getUUID needs a referenceable node.
		contentObject.setName(SpecialNameChars.decode(node.getName()));
		contentObject.setId(node.getUUID());
		contentObject.setPath(SpecialNameChars.decode(node.getPath()));
		
		long pend = System.currentTimeMillis();
		perfLogger.debug("Setting content object properties took " + (pend-pstart) + " milliseconds.");
		// Measured from the first start, so this figure includes the property loop timed above.
		long end = System.currentTimeMillis();
		perfLogger.debug("Making content object took: " + (end-start) + " milliseconds.");
		
		start = System.currentTimeMillis();
		NavigationNode navigationNode;
		// The type's container flag selects ContainerNode, so callers can tell folders apart by
		// class.
		if(type.isContainer()){
			navigationNode = new ContainerNode();
		}else{
			navigationNode = new NavigationNode();
		}
		navigationNode.setContentObject(contentObject);
		
		// This is the path the caller supplied, not the decoded node path.
		navigationNode.setNavigationPath(path);
		Node parentNode = node.getParent();
		if(parentNode != null){
			String parentPath = parentNode.getPath();
			// A parent at the repository root gets a fixed identity. Any other parent must carry
			// the object type property, or getProperty throws.
			if("/".equals(parentPath)){
				navigationNode.setParentId(new ObjectIdentity(29L, "ROOT_FOLDER_ID"));
			}else{
				String parentId = parentNode.getUUID();
				long parentObjectType = parentNode.getProperty("sas:objectType").getLong();
				navigationNode.setParentId(new ObjectIdentity(parentObjectType, parentId));
			}
		}
		end = System.currentTimeMillis();
		perfLogger.debug("Making Navigation Node took: " + (end-start) + " millseconds.");
		
		return navigationNode;
	}

	/**
	 * 
	 * @param path
	 *            path of the node
	 * @param objectType
	 *            object type of the node
	 * @return navigation node, or null if not found
	 */
	@PostAuthorize("hasPermission(returnObject, 'read')")
	public NavigationNode getObjectByPath(final String path, final long objectType) {

		// The root path is answered with null without opening a session.
		if ("/".equals(path)) {
			return null;
		}
		
		final ObjectType type = objectTypeService.getTypeById(objectType);
		if (type == null) {
			return null;
		}
		
		return getTemplate().execute(new JcrCallback<NavigationNode>() {
			@Override
			public NavigationNode doInJcr(Session session) throws IOException, RepositoryException {
				
				if (!isServerConfigured(session)) {
					return null;
				}

				// A null from the inherited lookup means nothing is stored at that path.
				Node node = getNodeByPath(path, session);
				
				if (node == null) {
					return null;
				}
				
				return getNavigationNodeFromJcrNode(node, path, type, session);
				
			}
		});
		
	}

	/**
	 * 
	 * @param objectIdentity
	 *            identity of the node
	 * @return navigation node, or null if not found
	 */
	@PreAuthorize("hasPermission(#objectIdentity, 'read')")
	public NavigationNode getObjectById(final ObjectIdentity objectIdentity) {

		// Unlike getObjectByPath, this has no root check, because the identity alone picks the
		// node.
		final ObjectType type = objectTypeService.getTypeById(objectIdentity.getObjectType());
		if (type == null) {
			return null;
		}
		
		return getTemplate().execute(new JcrCallback<NavigationNode>() {
			@Override
			public NavigationNode doInJcr(Session session) throws IOException, RepositoryException {
				
				if (!isServerConfigured(session)) {
					return null;
				}

				Node node = getNodeByObjectIdentity(objectIdentity, session);
				
				if (node == null) {
					return null;
				}
				
				// With no caller path available, the node's own undecoded path is used as the
				// navigation path.
				return getNavigationNodeFromJcrNode(node, node.getPath(), type, session);
				
			}
		});
	}

}
